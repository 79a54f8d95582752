package app.board.link;

/**
 * Holds the setting entries of one firmware version; toString prints one "key min max" line per
 * entry, without the version.
 */
public class SettingBlock {
    public final int firmwareVersion;
    public final SettingEntry[] entries;

    public SettingBlock(int firmwareVersion, SettingEntry[] entries) {
        this.firmwareVersion = firmwareVersion;
        this.entries = entries;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (SettingEntry settingEntry : this.entries) {
            stringBuilder.append(settingEntry.key).append(" ").append(settingEntry.minValue).append(" ").append(settingEntry.maxValue).append("\n");
        }
        return stringBuilder.toString();
    }
}
