/*
 * Stores two presets, opens the presets list and picks one, then starts the board screen with the
 * intent that list sent. It checks that the picked preset's values fill the form, then destroys
 * the screen and waits for its connection's thread.
 */
package com.aldatra.android.oko_m3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PresetsActivityTest {
    @Test
    public void pickingPresetOpensBoardScreenWithIt() throws InterruptedException {
        // The activity is only built, not created, to reach its SharedPreferences before any
        // onCreate reads them. setupActivity then creates a screen that lists them.
        PresetsActivity presets = Robolectric.buildActivity(PresetsActivity.class).get();
        BoardSettings field = BoardSettings.getDefaultBoardSettings(null);
        field.impactDetectionLevel = 2200;
        field.lowBatVoltage = 25;
        presets.getSharedPreferences(SetBoardConfigActivity.PRESETS, Context.MODE_PRIVATE).edit()
                .putString("Field", field.getSharedPrefsStr())
                .putString("Bench", BoardSettings.getDefaultBoardSettings(null).getSharedPrefsStr()).apply();
        presets = Robolectric.setupActivity(PresetsActivity.class);

        ListView list = presets.findViewById(R.id.presets_list);
        assertEquals(2, list.getAdapter().getCount());
        // "Bench" sorts before "Field", so item 1 is the Field preset with 2200 and 25.
        assertEquals("Bench", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(presets).getNextStartedActivity();

        ActivityController<SetBoardConfigActivity> controller = Robolectric.buildActivity(SetBoardConfigActivity.class, intent).setup();
        SetBoardConfigActivity board = controller.get();
        assertEquals("2200", SetBoardConfigActivityTest.text(board, R.id.impact_detection_level));
        assertEquals("25", SetBoardConfigActivityTest.text(board, R.id.low_bat_voltage));
        controller.destroy();
        // Waits up to 10 seconds for the poll thread to end after the screen is destroyed.
        board.boardConnection.simpleThread.join(10000);
    }
}
