/*
 * Checks MainActivity under Robolectric: its action bar title, that its two buttons start the
 * board screen and the presets list, and that its language menu sets the application locales
 * through AppCompatDelegate.
 */
package com.aldatra.android.oko_m3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTitleAndButtonsOpenScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Board Config 1.0", activity.getSupportActionBar().getTitle().toString());
        activity.findViewById(R.id.configure_board).performClick();
        // getNextStartedActivity returns the recorded intents in order, so each click's intent is
        // checked right after that click.
        assertEquals(SetBoardConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.presets).performClick();
        assertEquals(PresetsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageMenuSetsLocale() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.language_uk);
        assertEquals("uk", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        shadowOf(activity).clickMenuItem(R.id.language_en);
        // toLanguageTags lists every locale, so "en" alone shows that the menu replaces the locale
        // instead of adding one.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }
}
