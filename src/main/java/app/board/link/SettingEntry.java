/*
 * Holds one setting's key, a fallback value, the allowed min and max, and the resource name used
 * to look up its description.
 */
package app.board.link;

public class SettingEntry {
    public String key;
    public int maxValue;
    public int minValue;
    public String resourceName;
    public Object value;

    public SettingEntry(String key, Object value, int min, int max, String resourceName) {
        this.key = key;
        this.value = value;
        this.minValue = min;
        this.maxValue = max;
        this.resourceName = resourceName;
    }
}
