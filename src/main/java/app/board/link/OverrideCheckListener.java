/*
 * Reacts to the override switch by refreshing the setting views and, for firmware 103 or later,
 * rebuilding the self destruct countdown label. The label's resource name, default value and
 * bounds come from the SettingKey, and a firmware-specific SettingEntry replaces them when one
 * exists. While the override is on, the upper bound becomes 65535. The text is formatted from a
 * string resource looked up by name, and part of it is drawn as subscript.
 */
package app.board.link;

import android.text.SpannableString;
import android.text.style.SubscriptSpan;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.aldatra.android.oko_m3.R;
import com.aldatra.android.oko_m3.SetBoardConfigActivity;

/**
 * Handles the override switch on the board settings screen by redrawing the self destruct
 * countdown label with the range that applies.
 */
public class OverrideCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SetBoardConfigActivity activity;

    public OverrideCheckListener(SetBoardConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
        // The activity's updating flag keeps view changes made during this handler from starting a
        // second pass; it is cleared again at the end whatever branch ran.
        if (!this.activity.updating) {
            this.activity.updating = true;
            // For any other button, only the updating flag is set and cleared again.
            if (compoundButton.getId() == R.id.b_override) {
                TextView textView = this.activity.findViewById(R.id.self_destruct_countdown_label);
                // refreshSettingViews runs before the label is rebuilt, so the text set below is
                // what the label finally shows.
                this.activity.refreshSettingViews();
                if (this.activity.boardConnection != null) {
                    Integer version = this.activity.boardConnection.firmwareVersion;
                    // Boards that report no version, or a version below 103, leave the label as it
                    // was.
                    if (version != null && version.intValue() >= 103) {
                        SettingKey selfDestructCountdownKey = SettingKey.SELF_DESTRUCT_COUNTDOWN;
                        Integer defaultValue = (Integer) selfDestructCountdownKey.defaultValue;
                        // Without a matching entry, the resource name is the key's id followed by
                        // "_optional".
                        String selectedRes = selfDestructCountdownKey.id + "_optional";
                        // A version-specific entry, when one exists, supplies both the label
                        // resource and the default shown in it.
                        SettingEntry selectedElement = BoardUtils.findEntry(this.activity.boardConnection.firmwareVersion, selfDestructCountdownKey);
                        if (selectedElement != null) {
                            selectedRes = selectedElement.resourceName + "_optional";
                            defaultValue = (Integer) selectedElement.value;
                        }
                        Integer min = selfDestructCountdownKey.minValue;
                        Integer max = selfDestructCountdownKey.maxValue;
                        Integer[] minMax = BoardUtils.resolveRange(selfDestructCountdownKey, this.activity.boardConnection);
                        // The range from resolveRange is used only when both bounds are present,
                        // otherwise the key's own bounds stay.
                        if (minMax[0] != null && minMax[1] != null) {
                            min = minMax[0];
                            max = minMax[1];
                        }
                        // With the override on, the label shows 65535 as the upper bound
                        if (newState) {
                            max = 65535;
                        }
                        // The resource format receives the default, min and max in that order. For
                        // example, default 30 and range 1 to 600 with the override on gives 30, 1,
                        // 65535.
                        String fullString = this.activity.getString(BoardUtils.getStringResId(this.activity.context, selectedRes), defaultValue, min, max);
                        SpannableString spannableString = new SpannableString(fullString);
                        // Characters 1 to 3 of the formatted label are drawn as subscript, so the
                        // label string must have at least four characters.
                        spannableString.setSpan(new SubscriptSpan(), 1, 4, 0);
                        textView.setText(spannableString);
                    }
                }
            }
            this.activity.updating = false;
        }
    }
}
