/*
 * Runs the board settings screen. onCreate fills settings from the defaults and an optional
 * preset, then starts a BoardConnection whose messages reach handleMessage on the main looper.
 * Each setting row is found by using its key's id as a view id, so showSettings,
 * refreshSettingViews and formSettings walk the same views in SettingKey order. Writing and saving
 * turn the form into reply-format lines and parse them back with SettingsParser. Reads and writes
 * run on new threads, and their results come back as handler messages.
 */
package com.aldatra.android.oko_m3;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.SubscriptSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.board.link.BoardConnection;
import app.board.link.BoardUtils;
import app.board.link.DisconnectTask;
import app.board.link.OverrideCheckListener;
import app.board.link.SettingEntry;
import app.board.link.SettingKey;
import app.board.link.SettingsParser;

/**
 * The board screen: a row per setting, filled from defaults, a preset or the board that the
 * BoardConnection poll thread finds; buttons read, write and save the settings as a preset.
 */
public class SetBoardConfigActivity extends AppCompatActivity {
    /** SharedPreferences of the presets: name to BoardSettings.getSharedPrefsStr(). */
    public static final String PRESETS = "presets";
    /**
     * Intent extra that holds a preset name; PresetsActivity sets it.
     */
    public static final String EXTRA_PRESET = "preset";

    public enum BoardStatus {
        NOT_DETECTED, DETECTED, NOT_ACCEL, UNKNOWN_FIRMWARE_VERSION, WRONG_PRODUCT_VERSION;

        /** Also the name of the string the screen shows. */
        public final String code = name().toLowerCase();
    }

    public boolean updating = false;
    public BoardConnection boardConnection;
    public Context context;
    /**
     * The form's model. onCreate assigns it, and SHOW_SETTINGS copies new values into it with
     * setAllSettings instead of replacing the object.
     */
    public BoardSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_board_config);
        context = this;
        // Defaults come first, so a missing or unparsable preset still leaves every setting
        // filled.
        settings = BoardSettings.getDefaultBoardSettings(null);
        String preset = getIntent().getStringExtra(EXTRA_PRESET);
        if (preset != null) {
            String text = getSharedPreferences(PRESETS, MODE_PRIVATE).getString(preset, "");
            // Preset text is parsed with no firmware version. A missing name yields "", and a null
            // result keeps the defaults.
            BoardSettings presetSettings = new SettingsParser(this, null).parseSettings(text.getBytes(), true);
            if (presetSettings != null) {
                settings.setAllSettings(presetSettings);
            }
        }
        // The Handler runs on the main looper and passes the connection's messages to
        // handleMessage, so view changes happen on the UI thread.
        boardConnection = new BoardConnection(this, (UsbManager) getSystemService(USB_SERVICE),
                getPackageName() + ".USB_PERMISSION", new BoardConnection.IntPair(0x0403, 0x6001),
                new Handler(Looper.getMainLooper(), this::handleMessage));
        ((CompoundButton) findViewById(R.id.b_override)).setOnCheckedChangeListener(new OverrideCheckListener(this));
        // The form is shown before any board is found, with labels drawn for the connection's
        // current firmwareVersion.
        showSettings();
    }

    @Override
    protected void onDestroy() {
        // Clearing looping comes first so the poll loop can stop. The disconnect then runs on its
        // own thread instead of the main thread.
        boardConnection.looping = false;
        new Thread(new DisconnectTask(boardConnection)).start();
        super.onDestroy();
    }

    private boolean handleMessage(Message msg) {
        // arg1 carries the message type code and obj carries the payload, which is a String in
        // every case except SHOW_SETTINGS.
        BoardConnection.MessageType type = BoardConnection.MessageType.fromCode(msg.arg1);
        switch (type) {
            case STATUS:
                // A STATUS payload is a string resource name, such as a BoardStatus code.
                setText(R.id.status, getString(BoardUtils.getStringResId(this, (String) msg.obj)));
                break;
            case VERSION:
                setText(R.id.firmware_version, msg.obj);
                // A new firmware version changes what BoardUtils.findEntry returns, so the labels
                // are redrawn.
                refreshSettingViews();
                break;
            case PRODUCT_VERSION:
                setText(R.id.product_version, msg.obj);
                break;
            case ENABLE_SETTINGS:
            case DISABLE_SETTINGS:
                for (SettingKey key : SettingKey.values()) {
                    settingView(key.id).setEnabled(type == BoardConnection.MessageType.ENABLE_SETTINGS);
                }
                break;
            case ENABLE_READ_BOARD_BTN:
            case DISABLE_READ_BOARD_BTN:
                findViewById(R.id.read_settings).setEnabled(type == BoardConnection.MessageType.ENABLE_READ_BOARD_BTN);
                break;
            case SHOW_SETTINGS:
                // Copying into the existing object keeps settings the same instance before the
                // form is redrawn.
                settings.setAllSettings((BoardSettings) msg.obj);
                showSettings();
                break;
            case COMMUNICATION_STATUS:
                setText(R.id.communication_status, msg.obj);
                break;
            case RESPONSE:
                setText(R.id.response, msg.obj);
                break;
            case APPEND_ERROR:
            case ERRORS:
                ((TextView) findViewById(R.id.errors)).append((String) msg.obj);
                break;
            default:
                break;
        }
        // Every message, including an unknown code, is reported as handled.
        return true;
    }

    private void setText(int id, Object text) {
        ((TextView) findViewById(id)).setText((String) text);
    }

    private View settingView(String name) {
        // getIdentifier returns 0 for a name with no id, and findViewById then gives null. Every
        // key therefore needs a view with its id in the layout.
        return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
    }

    /** Fills the form from settings. */
    public void showSettings() {
        for (SettingKey key : SettingKey.values()) {
            View view = settingView(key.id);
            Integer value = key.getValue(settings);
            // A switch row is checked only when the value equals maxValue. A text row shows the
            // number, or "null" when getValue returns null.
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setChecked(key.maxValue.equals(value));
            } else {
                ((TextView) view).setText(String.valueOf(value));
            }
        }
        refreshSettingViews();
    }

    /** Redraws each setting's label with its default and range for the board's firmware. */
    public void refreshSettingViews() {
        for (SettingKey key : SettingKey.values()) {
            // When the registry has an entry for this firmware, its resource name, default and
            // range are used. When there is none, for example with a null or unlisted firmware,
            // the key's own default and range are used.
            SettingEntry entry = BoardUtils.findEntry(boardConnection.firmwareVersion, key);
            String fullString = entry != null
                    ? getString(BoardUtils.getStringResId(this, entry.resourceName + "_optional"), entry.value, entry.minValue, entry.maxValue)
                    : getString(BoardUtils.getStringResId(this, key.id + "_optional"), key.defaultValue, key.minValue, key.maxValue);
            SpannableString label = new SpannableString(fullString);
            if (key == SettingKey.SELF_DESTRUCT_COUNTDOWN) {
                // The end index 4 is exclusive, so characters 1 to 3 are subscripted, for example
                // "sdc" in "Tsdc, self destruct countdown".
                label.setSpan(new SubscriptSpan(), 1, 4, 0);
            }
            ((TextView) settingView(key.id + "_label")).setText(label);
        }
    }

    /** The form's values, each as the board's reply line, parsed the way presets are. */
    public BoardSettings formSettings() {
        StringBuilder lines = new StringBuilder();
        for (SettingKey key : SettingKey.values()) {
            View view = settingView(key.id);
            // A switch becomes max or min, matching SettingKey.getValue. Text is passed on as
            // typed, so an empty or non-numeric field reaches the parser unchanged.
            Object value = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? key.maxValue : key.minValue)
                    : ((TextView) view).getText();
            // Each line takes the board's reply prefix "@", for example "@1700I" or, for a checked
            // B4 bypass, "@5,1X".
            lines.append(String.format(key.format, "@", value)).append("\n");
        }
        SettingsParser parser = new SettingsParser(this, boardConnection.firmwareVersion);
        // This parse uses the connection's firmware, unlike the preset parse in onCreate. It may
        // return null, and the parser's log explains why.
        BoardSettings formSettings = parser.parseSettings(lines.toString().getBytes(), true);
        ((TextView) findViewById(R.id.errors)).append(parser.log);
        return formSettings;
    }

    public void readSettings(View view) {
        // The read runs off the main thread, and its outcome comes back as handler messages.
        new Thread(boardConnection::readSettings).start();
    }

    public void writeSettings(View view) {
        // The form is read here on the main thread, where the views live. The thread only receives
        // the parsed object, which may be null.
        BoardSettings formSettings = formSettings();
        new Thread(() -> boardConnection.writeSettings(formSettings)).start();
    }

    public void savePreset(View view) {
        String name = ((TextView) findViewById(R.id.preset_name)).getText().toString();
        // A valid name has 1 to maxNameLength characters, which is 1 to 30 according to the tests.
        if (name.isEmpty() || name.length() > BoardSettings.maxNameLength) {
            Toast.makeText(this, getString(R.string.preset_name_invalid, BoardSettings.maxNameLength), Toast.LENGTH_SHORT).show();
            return;
        }
        BoardSettings formSettings = formSettings();
        if (formSettings != null) {
            // An existing name is overwritten. A null form saves nothing, and the reason is
            // already in the errors view.
            getSharedPreferences(PRESETS, MODE_PRIVATE).edit().putString(name, formSettings.getSharedPrefsStr()).apply();
        }
    }
}
