/*
 * Stateless helpers for the board link. They look up per-firmware setting entries in one shared
 * SettingsRegistry, fetch string resources, and convert and grow byte arrays. Arrays are never
 * changed in place: concat, append, appendRow and appendBoxed each return a new, longer array and
 * leave their inputs as they were.
 */
package app.board.link;

import android.content.Context;

import java.util.Arrays;

public class BoardUtils {
    /**
     * Built once per process; findEntry scans its groups in order and returns the first match.
     */
    public static final SettingsRegistry registry = new SettingsRegistry();

    public static String getVersion() {
        return "1.0";
    }

    /** The entry for key in the registry block whose count is the firmware version, or null. */
    public static SettingEntry findEntry(Integer version, SettingKey key) {
        if (version == null) {
            return null;
        }
        for (SettingBlock block : registry.groups) {
            if (block.firmwareVersion == version) {
                for (SettingEntry entry : block.entries) {
                    // Entries are matched by the key's id string, not by the enum constant.
                    if (entry.key.equals(key.id)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /** {min, max} of the key's entry for the connection's firmware, {null, null} when none. */
    public static Integer[] resolveRange(SettingKey key, BoardConnection connection) {
        SettingEntry entry = findEntry(connection.firmwareVersion, key);
        return new Integer[]{entry != null ? entry.minValue : null, entry != null ? entry.maxValue : null};
    }

    /** 0 when there is no such string. */
    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static String getStringSafe(Context context, int id) {
        try {
            return context.getString(id);
        } catch (Exception e) {
            return "";
        }
    }

    public static String bytesToStringN(int n, byte[] bytes) {
        // Decodes with the platform default charset, as bytesToString does.
        return new String(bytes, 0, n);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    public static String byteToString(byte b) {
        // Each byte is cast to one char, so negative bytes become high chars; for example, -1
        // becomes U+FFFF.
        return String.valueOf((char) b);
    }

    public static String boxedBytesToString(Byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (Byte b : bytes) {
            sb.append(byteToString(b));
        }
        return sb.toString();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads the result with zeros up to the combined length, and arraycopy then fills
        // that tail with second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] append(byte[] bytes, byte b) {
        return concat(bytes, new byte[]{b});
    }

    public static Byte[][] appendRow(Byte[][] rows, Byte[] row) {
        Byte[][] result = Arrays.copyOf(rows, rows.length + 1);
        result[rows.length] = row;
        return result;
    }

    public static Byte[] appendBoxed(Byte[] bytes, byte b) {
        Byte[] result = Arrays.copyOf(bytes, bytes.length + 1);
        result[bytes.length] = b;
        return result;
    }
}
