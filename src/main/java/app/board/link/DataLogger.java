/*
 * Writes each debug line to the Android log under the BoardConnection tag.
 */
package app.board.link;

import android.util.Log;

/** Debug log of the board link. */
public class DataLogger {
    public void writeln(String line) {
        Log.d("BoardConnection", line);
    }
}
