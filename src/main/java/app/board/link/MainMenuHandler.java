/*
 * Inflates the main options menu and maps its two language items to MainActivity.setLanguage with
 * "en" or "uk". Returning true marks the selection as handled, while false for any other item
 * leaves it to the activity's other handlers.
 */
package app.board.link;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuProvider;

import com.aldatra.android.oko_m3.MainActivity;
import com.aldatra.android.oko_m3.R;

/** The main screen's options menu: each item sets the app's language. */
public class MainMenuHandler implements MenuProvider {
    public final MainActivity activity;

    public MainMenuHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.language_en) {
            MainActivity.setLanguage(activity, "en");
        } else if (menuItem.getItemId() == R.id.language_uk) {
            MainActivity.setLanguage(activity, "uk");
        } else {
            return false;
        }
        return true;
    }
}
