/*
 * Starts MainActivity and prints its action bar title and the labels of its two buttons, then
 * attaches an FtdiBoard with serial START1, version 123 and product 3. It builds
 * SetBoardConfigActivity, waits until that screen reports the board, and prints the firmware,
 * product and every SettingKey label with its value. It then destroys the activity and detaches
 * the board.
 */
package com.aldatra.android.oko_m3;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.board.link.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import usb.serial.driver.FtdiBoard;

/**
 * Starts the app under Robolectric and prints what its screens show: the main screen, then the
 * board screen with the board stand-in attached. Run by `mvn -q test -Dtest=Start`; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        AppCompatActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Buttons: " + ((Button) main.findViewById(R.id.configure_board)).getText()
                + ", " + ((Button) main.findViewById(R.id.presets)).getText());

        FtdiBoard board = SetBoardConfigActivityTest.board("START1", 123, 3);
        // Passing true adds the device to Robolectric's shadow UsbManager with permission already
        // granted. It also starts the board's thread that answers the app's commands.
        board.attach((UsbManager) main.getSystemService(Context.USB_SERVICE), true);
        ActivityController<SetBoardConfigActivity> controller = Robolectric.buildActivity(SetBoardConfigActivity.class).setup();
        SetBoardConfigActivity screen = controller.get();
        // Blocks until the status label reads exactly "Board detected", so every readout below is
        // taken after detection.
        SetBoardConfigActivityTest.waitFor(() -> SetBoardConfigActivityTest.text(screen, R.id.status).equals("Board detected"));
        System.out.println("Status: " + SetBoardConfigActivityTest.text(screen, R.id.status));
        System.out.println("Firmware: " + SetBoardConfigActivityTest.text(screen, R.id.firmware_version));
        System.out.println("Product: " + SetBoardConfigActivityTest.text(screen, R.id.product_version));
        for (SettingKey key : SettingKey.values()) {
            // Label views are found by name: a key whose id is "x" maps to the view id x_label.
            // getIdentifier gives 0 when no such id exists.
            int label = screen.getResources().getIdentifier(key.id + "_label", "id", screen.getPackageName());
            System.out.println(SetBoardConfigActivityTest.text(screen, label) + " = " + key.getValue(screen.settings));
        }
        controller.destroy();
        // Detaching clears the board's running flag, which ends its serving loop, and removes the
        // device from the shadow UsbManager.
        board.detach((UsbManager) main.getSystemService(Context.USB_SERVICE));
    }
}
