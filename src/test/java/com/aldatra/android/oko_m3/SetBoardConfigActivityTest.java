/*
 * Runs SetBoardConfigActivity under Robolectric against FtdiBoard boards attached to the shadow
 * UsbManager. Their registers are keyed by a setting's read command without the "?". Each test
 * attaches boards, starts the screen, and uses waitFor until a status or field shows the expected
 * text, because the connection works on its own thread and reports through the main looper.
 * finish() destroys the screen, waits for the connection's thread and detaches every board. Some
 * tests call it midway to run several cases in one test.
 */
package com.aldatra.android.oko_m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.board.link.BoardConnection;
import app.board.link.SettingKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import usb.serial.driver.FtdiBoard;

@RunWith(RobolectricTestRunner.class)
public class SetBoardConfigActivityTest {
    private final UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    /**
     * Every attached board, so finish() can detach them all.
     */
    private final List<FtdiBoard> boards = new ArrayList<>();
    /**
     * Set by start(). finish() destroys it only when it is non-null and then clears it.
     */
    private ActivityController<SetBoardConfigActivity> controller;

    /** A board holding the default settings of its firmware. */
    static FtdiBoard board(String serialNumber, int version, int product) {
        FtdiBoard board = new FtdiBoard(serialNumber, version, product);
        BoardSettings defaults = BoardSettings.getDefaultBoardSettings(version);
        for (SettingKey key : SettingKey.values()) {
            if (version >= key.minFirmware) {
                // The register key is the label without "?", for example "1,S" or "I". Booleans
                // are stored as their min or max through getValue.
                board.registers.put(key.label.substring(1), key.getValue(defaults));
            }
        }
        return board;
    }

    private FtdiBoard attach(FtdiBoard board) {
        // Passes true here. The permission test passes false and grants access later through the
        // shadow UsbManager.
        board.attach(usbManager, true);
        boards.add(board);
        return board;
    }

    private SetBoardConfigActivity start() {
        controller = Robolectric.buildActivity(SetBoardConfigActivity.class).setup();
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so handler
        // messages get delivered. It returns without failing on timeout, so every caller asserts
        // afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String text(SetBoardConfigActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SetBoardConfigActivity detected(FtdiBoard board) throws InterruptedException {
        attach(board);
        SetBoardConfigActivity activity = start();
        waitFor(() -> text(activity, R.id.status).equals("Board detected"));
        return activity;
    }

    @After
    public void finish() throws InterruptedException {
        if (controller != null) {
            BoardConnection connection = controller.get().boardConnection;
            controller.destroy();
            connection.simpleThread.join(10000);
            Thread.sleep(1000);
            controller = null;
        }
        for (FtdiBoard board : boards) {
            board.detach(usbManager);
        }
        boards.clear();
    }

    @Test
    public void detectionShowsBoardAndItsSettings() throws InterruptedException {
        FtdiBoard board = board("A1", 123, 3);
        // Overrides three defaults. "9,X" set to 1 is B_OVERRIDE's max, so its switch must show
        // checked.
        board.registers.put("I", 2000);
        board.registers.put("1,S", 99);
        board.registers.put("9,X", 1);
        SetBoardConfigActivity activity = detected(board);
        assertEquals("Board detected", text(activity, R.id.status));
        // Firmware 123 is shown as "1.23" and product 3 as "M3".
        assertEquals("1.23", text(activity, R.id.firmware_version));
        assertEquals("M3", text(activity, R.id.product_version));
        assertEquals("2000", text(activity, R.id.impact_detection_level));
        assertEquals("99", text(activity, R.id.self_destruct_countdown));
        assertTrue(((CompoundButton) activity.findViewById(R.id.b_override)).isChecked());
        assertTrue(activity.findViewById(R.id.read_settings).isEnabled());
    }

    @Test
    public void permissionIsAskedOnceAndGrantOpensBoard() throws InterruptedException {
        SetBoardConfigActivity activity = start();
        int[] requests = {0};
        // Replaces the UsbManager's service with a proxy that counts requestDevicePermission calls
        // and returns null for every call.
        ReflectionHelpers.setField(activity.boardConnection.usbManager, "mService", Proxy.newProxyInstance(
                IUsbManager.class.getClassLoader(), new Class<?>[]{IUsbManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) requests[0]++;
                    return null;
                }));
        FtdiBoard board = board("G1", 123, 3);
        board.attach(usbManager, false);
        boards.add(board);
        // During 3.5 seconds of polling without permission, the connection must ask for it exactly
        // once.
        Thread.sleep(3500);
        assertEquals(1, requests[0]);
        // Granting permission on the shadow lets a later poll open the board.
        shadowOf(usbManager).addOrUpdateUsbDevice(board.device, true);
        waitFor(() -> text(activity, R.id.status).equals("Board detected"));
        assertEquals("Board detected", text(activity, R.id.status));
    }

    private void expectStatus(FtdiBoard board, String status) throws InterruptedException {
        attach(board);
        SetBoardConfigActivity activity = start();
        waitFor(() -> text(activity, R.id.status).equals(status));
        assertEquals(status, text(activity, R.id.status));
        // The read button stays disabled for any status other than detected.
        assertFalse(activity.findViewById(R.id.read_settings).isEnabled());
        // Resets the screen and boards so the next case starts clean.
        finish();
    }

    @Test
    public void otherBoardsAreReportedAsStatus() throws InterruptedException {
        FtdiBoard withoutParser = board("B1", 123, 3);
        withoutParser.hasParser = false;
        expectStatus(withoutParser, "The board does not take commands");
        expectStatus(board("B2", 123, 2), "Wrong product version");
        // A firmware 99 board gets no registers at all, since every key needs at least 100.
        expectStatus(board("B3", 99, 3), "Unknown firmware version");

        FtdiBoard unplugged = board("B4", 123, 3);
        SetBoardConfigActivity activity = detected(unplugged);
        // Unplugging a connected board must bring back "Board not detected" and reset the version
        // to "unknown".
        unplugged.detach(usbManager);
        waitFor(() -> text(activity, R.id.status).equals("Board not detected"));
        assertEquals("Board not detected", text(activity, R.id.status));
        assertEquals("unknown", text(activity, R.id.firmware_version));
    }

    @Test
    public void readShowsBoardValuesAndRejectedReplies() throws InterruptedException {
        FtdiBoard board = board("C1", 100, 3);
        SetBoardConfigActivity activity = detected(board);
        board.registers.put("I", 3000);
        activity.findViewById(R.id.read_settings).performClick();
        waitFor(() -> text(activity, R.id.impact_detection_level).equals("3000"));
        assertEquals("3000", text(activity, R.id.impact_detection_level));

        // Without the "2,X" register, the board answers B2_BYPASS's read with "@???2,X". The parse
        // then fails and names B2 bypass as not updated.
        board.registers.remove("2,X");
        activity.findViewById(R.id.read_settings).performClick();
        waitFor(() -> text(activity, R.id.communication_status).equals("Failed to read the settings"));
        assertEquals("Failed to read the settings", text(activity, R.id.communication_status));
        assertTrue(text(activity, R.id.errors).contains("Unknown command: @???2,X"));
        assertTrue(text(activity, R.id.errors).contains("B2 bypass was not updated"));
    }

    @Test
    public void writeSendsFormToBoard() throws InterruptedException {
        SetBoardConfigActivity offline = start();
        offline.findViewById(R.id.write_settings).performClick();
        waitFor(() -> text(offline, R.id.communication_status).equals("No connection to the board"));
        assertEquals("No connection to the board", text(offline, R.id.communication_status));
        finish();

        FtdiBoard unknownFirmware = board("D0", 99, 3);
        attach(unknownFirmware);
        SetBoardConfigActivity unknown = start();
        waitFor(() -> text(unknown, R.id.status).equals("Unknown firmware version"));
        // Called directly on the test thread: for an unknown firmware, writeSettings returns null.
        assertNull(unknown.boardConnection.writeSettings(unknown.settings));
        finish();

        FtdiBoard board = board("D1", 123, 3);
        SetBoardConfigActivity activity = detected(board);
        ((TextView) activity.findViewById(R.id.impact_detection_level)).setText("2500");
        ((CompoundButton) activity.findViewById(R.id.b1_bypass)).setChecked(true);
        activity.findViewById(R.id.write_settings).performClick();
        // The checked B1 bypass is written as its max of 1 to register "Y".
        waitFor(() -> Integer.valueOf(2500).equals(board.registers.get("I")) && Integer.valueOf(1).equals(board.registers.get("Y")));
        assertEquals(Integer.valueOf(2500), board.registers.get("I"));
        assertEquals(Integer.valueOf(1), board.registers.get("Y"));
    }

    @Test
    public void overrideSwitchRedrawsCountdownRange() throws InterruptedException {
        SetBoardConfigActivity activity = detected(board("E1", 123, 3));
        CompoundButton override = activity.findViewById(R.id.b_override);
        override.setChecked(true);
        // With B override on, the countdown label's upper bound becomes 65535 instead of 300.
        assertEquals("Tsdc, self destruct countdown: default 30, 10 to 65535", text(activity, R.id.self_destruct_countdown_label));
        override.setChecked(false);
        assertEquals("Tsdc, self destruct countdown: default 30, 10 to 300", text(activity, R.id.self_destruct_countdown_label));
    }

    @Test
    public void savePresetStoresFormUnderName() {
        SetBoardConfigActivity activity = start();
        // An empty name only shows the toast, with maxNameLength filled in as 30.
        activity.findViewById(R.id.save_preset).performClick();
        assertEquals("A name has 1 to 30 characters", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.impact_detection_level)).setText("1700");
        ((TextView) activity.findViewById(R.id.preset_name)).setText("Field");
        activity.findViewById(R.id.save_preset).performClick();
        String preset = activity.getSharedPreferences(SetBoardConfigActivity.PRESETS, Context.MODE_PRIVATE).getString("Field", "");
        // The stored text holds the form as reply lines, each ending in "\n".
        assertTrue(preset.contains("@1700I\n"));
        // Only "Field" exists, so the rejected empty name saved nothing.
        assertEquals(1, activity.getSharedPreferences(SetBoardConfigActivity.PRESETS, Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void leavingDisablesParser() throws InterruptedException {
        FtdiBoard board = board("F1", 123, 3);
        detected(board);
        // The board's parser is on while it is connected, and destroying the screen must turn it
        // off.
        assertTrue(board.parserEnabled);
        finish();
        assertFalse(board.parserEnabled);
    }
}
