/*
 * Tests SettingsParser against reply text built from SettingKey itself, so key formats,
 * BoardSettings fields and the parser are checked together. reply() acts as a board of a given
 * firmware. changed() gives settings that differ from the defaults in a single-value key, a sub
 * command key, a boolean and a narrow-range key. Each test parses that text, damages it, or reads
 * it for another firmware. The last test checks the BoardUtils registry and range lookup for
 * firmware 100 against other versions.
 */
package app.board.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.aldatra.android.oko_m3.BoardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {
    /**
     * The Robolectric application serves as the Context the parser needs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a board of that firmware answers to reading every key it has, from settings. */
    private static String reply(BoardSettings settings, int version) {
        StringBuilder reply = new StringBuilder();
        for (SettingKey key : SettingKey.values()) {
            // Keys newer than the firmware are left out, so firmware 100 gets no
            // PERMIT_SWITCH_EVAL_TIME line, since that key starts at 103.
            if (version >= key.minFirmware) {
                // Lines end in "\r\n", for example "@2000I\r\n" or "@1,99S\r\n".
                reply.append(String.format(key.format, "@", key.getValue(settings))).append("\r\n");
            }
        }
        return reply.toString();
    }

    private static BoardSettings changed() {
        BoardSettings settings = BoardSettings.getDefaultBoardSettings(100);
        settings.impactDetectionLevel = 2000;
        settings.selfDestructCountdown = 99;
        settings.forceArmingState = true;
        // 24 lies inside LOW_BAT_VOLTAGE's range of 23 to 25.
        settings.lowBatVoltage = 24;
        return settings;
    }

    @Test
    public void parsesSingleValueAndSubCommandReplies() {
        BoardSettings parsed = new SettingsParser(context, 100).parseSettings(reply(changed(), 100).getBytes(), false);
        assertEquals(Integer.valueOf(2000), parsed.impactDetectionLevel);
        assertEquals(Integer.valueOf(99), parsed.selfDestructCountdown);
        assertTrue(parsed.forceArmingState);
        assertEquals(Integer.valueOf(24), parsed.lowBatVoltage);
    }

    @Test
    public void booleanIsTrueOnlyAtMaxValue() {
        SettingsParser parser = new SettingsParser(context, 100);
        // B0's range is 1 to 2, so "2" is true and "1" is false. For B1_BYPASS, 7 is not its max
        // of 1, so it parses as false.
        assertTrue(parser.parseSettings("@1,2X\r\n".getBytes(), true).flightDetectedToInitState);
        assertFalse(parser.parseSettings("@1,1X\r\n".getBytes(), true).flightDetectedToInitState);
        assertFalse(parser.parseSettings("@7Y\r\n".getBytes(), true).b1Bypass);
        assertTrue(parser.parseSettings("@1Y\r\n".getBytes(), true).b1Bypass);
    }

    @Test
    public void rejectedRepliesAreLogged() {
        String reply = reply(changed(), 100);
        SettingsParser parser = new SettingsParser(context, 100);
        // Dropping the motor spin 1 line, whose default is 45, leaves a key unanswered. The whole
        // parse then returns null and the log names the key.
        assertNull(parser.parseSettings(reply.replace("@45A\r\n", "").getBytes(), false));
        assertTrue(parser.log.toString().contains("Motor spin 1 detection level was not updated"));

        parser = new SettingsParser(context, 100);
        // A non-numeric value and a line with an unknown key each fail the parse. "@??N" is logged
        // as an unknown command, not as the impact sample size.
        assertNull(parser.parseSettings(reply.replace("@45A", "@4xA").replace("@20N", "@??N").getBytes(), false));
        assertTrue(parser.log.toString().contains("Motor spin 1 detection level: \"4x\" is not a number"));
        assertTrue(parser.log.toString().contains("Unknown command: @??N"));
    }

    @Test
    public void keysOutsideFirmwareTakeTheirDefault() {
        String reply = reply(changed(), 100);
        // At firmware 100 the missing key takes its default of 5. At 103 the same reply lacks a
        // key that firmware has, so the parse returns null.
        assertEquals(Integer.valueOf(5), new SettingsParser(context, 100).parseSettings(reply.getBytes(), false).permitSwitchEvalTime);
        assertNull(new SettingsParser(context, 103).parseSettings(reply.getBytes(), false));
    }

    @Test
    public void presetTextParsesBackToSameSettings() {
        // Preset text parsed with no firmware must render back to identical text.
        String text = changed().getSharedPrefsStr();
        BoardSettings parsed = new SettingsParser(context, null).parseSettings(text.getBytes(), true);
        assertEquals(text, parsed.getSharedPrefsStr());
    }

    @Test
    public void registryHoldsVersion100Entries() {
        // Firmware 100's registry gives a countdown default of 30. Another version, a null
        // version, or a key newer than 100 has no entry.
        assertEquals(30, BoardUtils.findEntry(100, SettingKey.SELF_DESTRUCT_COUNTDOWN).value);
        assertNull(BoardUtils.findEntry(101, SettingKey.SELF_DESTRUCT_COUNTDOWN));
        assertNull(BoardUtils.findEntry(null, SettingKey.SELF_DESTRUCT_COUNTDOWN));
        assertNull(BoardUtils.findEntry(100, SettingKey.PERMIT_SWITCH_EVAL_TIME));

        // The connection is used only as the holder of firmwareVersion for resolveRange, so
        // looping is cleared at once.
        BoardConnection connection = new BoardConnection(context, (UsbManager) context.getSystemService(Context.USB_SERVICE),
                "permission", new BoardConnection.IntPair(0x0403, 0x6001), new Handler(Looper.getMainLooper()));
        connection.looping = false;
        connection.firmwareVersion = 100;
        // With an entry, the range is the registry's 1000 to 7900. Without one, both bounds are
        // null, not the key's own.
        assertArrayEquals(new Integer[]{1000, 7900}, BoardUtils.resolveRange(SettingKey.IMPACT_DETECTION_LEVEL, connection));
        connection.firmwareVersion = 101;
        assertArrayEquals(new Integer[]{null, null}, BoardUtils.resolveRange(SettingKey.IMPACT_DETECTION_LEVEL, connection));
    }
}
