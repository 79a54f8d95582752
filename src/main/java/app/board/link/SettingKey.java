/*
 * Describes each board setting as a protocol key. Each constant builds its read command and its
 * reply/write format from its command byte and optional sub command id, and names the
 * BoardSettings field that holds the value. The screen, the tests and the form builder all walk
 * values() in declaration order, so that order sets the order of built lines and form rows.
 * getValue reads the named field by reflection and turns a Boolean into the key's max or min
 * value, which is the number the board takes.
 */
package app.board.link;

import com.aldatra.android.oko_m3.BoardSettings;

/**
 * The board's settings in protocol order: each key's command byte, sub command id (null for the
 * keys whose command byte carries a single value), default, range, first firmware and the
 * BoardSettings field that holds it.
 */
public enum SettingKey {
    SELF_DESTRUCT_COUNTDOWN('S', 1, 30, 10, 300, 100, "selfDestructCountdown"),
    MOTOR_SPIN1_DETECTION_LEVEL('A', null, 45, 10, 200, 100, "motorSpinDetectionLevel"),
    MOTOR_SPIN1_DET_SAMPLE_INTERVAL('S', 2, 3, 1, 30, 100, "sampleIntervalMotorDetect"),
    MOTOR_SPIN2_DETECTION_LEVEL('B', null, 150, 50, 500, 100, "motorOnDetectingLevel"),
    MOTOR_SPIN2_DET_SAMPLE_INTERVAL('S', 3, 2, 1, 30, 100, "sampleIntervalFlightDetect"),
    MOTION_DETECTION_LEVEL('S', 4, 50, 10, 500, 100, "motionDetSensitivity"),
    MOTION_DET_SAMPLE_INTERVAL('S', 5, 1, 0, 30, 100, "motionDetSampleInterval"),
    FLIGHT_VELOCITY('S', 6, 3, 1, 30, 100, "flightVelocity"),
    ARM_DELAY_TIMEOUT('S', 7, 30, 0, 600, 100, "armDelayTimeout"),
    FREE_FALL_DET_DURATION('S', 8, 300, 100, 1000, 100, "freeFallDetDuration"),
    IMPACT_DETECTION_LEVEL('I', null, 1500, 1000, 7900, 100, "impactDetectionLevel"),
    IMPACT_DETECTION_SAMPLE_SIZE('N', null, 20, 2, 40, 100, "impactDetectionSampleSize"),
    IMPACT_DETECTION_SAMPLE_WEIGHT('S', 9, 10, 1, 1000, 100, "impactDetSampleWeight"),
    DELAY_BEFORE_FIRE('S', 10, 0, 0, 65535, 100, "delayBeforeFire"),
    /**
     * Its range is 1 to 2, not 0 to 1, so getValue gives 2 for true and 1 for false.
     */
    B0_FLIGHT_STOP_DET_PERMISSION('X', 1, true, 1, 2, 100, "flightDetectedToInitState"),
    B1_BYPASS('Y', null, false, 0, 1, 100, "b1Bypass"),
    B2_BYPASS('X', 2, false, 0, 1, 100, "b2Bypass"),
    B21_BYPASS('X', 3, false, 0, 1, 100, "b21Bypass"),
    B34_BYPASS('X', 4, false, 0, 1, 100, "b34Bypass"),
    B4_BYPASS('X', 5, false, 0, 1, 100, "b4Bypass"),
    B41_BYPASS('X', 6, false, 0, 1, 100, "b41Bypass"),
    DARK_MODE('X', 7, false, 0, 1, 100, "darkMode"),
    INDIVIDUAL_DELTA_CALC('X', 8, false, 0, 1, 100, "individualDeltaCalc"),
    ARMING_VOLTAGE('S', 11, 60, 40, 140, 100, "voltageLowerThreshold"),
    LOW_BAT_VOLTAGE('S', 12, 23, 23, 25, 100, "lowBatVoltage"),
    B_OVERRIDE('X', 9, false, 0, 1, 100, "forceArmingState"),
    T_OVERRIDE('S', 13, 300, 60, 1800, 100, "tOverride"),
    // Not in firmware 100's registry block: newer firmware only.
    PERMIT_SWITCH_EVAL_TIME('S', 14, 5, 0, 255, 103, "permitSwitchEvalTime");

    /**
     * The lower-case constant name, for example "motor_spin1_detection_level". The screen finds
     * each row's view and string resources by this name.
     */
    public final String id = name().toLowerCase();
    public final char commandByte;
    public final Integer subCommandId;
    /** Read command, e.g. "?A" or "?3,S". */
    public final String label;
    /** Takes a prefix ("!" to write, "@" for the board's reply) and the value. */
    public final String format;
    public final Class valueType;
    public final Object defaultValue;
    public final Integer minValue;
    public final Integer maxValue;
    public final int minFirmware;
    public final Integer maxFirmware = null;
    public final String field;

    SettingKey(char commandByte, Integer subCommandId, Object defaultValue, int minValue, int maxValue, int minFirmware, String field) {
        this.commandByte = commandByte;
        this.subCommandId = subCommandId;
        // An empty sub makes the label and format skip both the id and the comma. For example, 'A'
        // gives "?A" and "%s%sA", which formats with "@" and 45 to "@45A".
        String sub = subCommandId == null ? "" : subCommandId + ",";
        this.label = "?" + sub + commandByte;
        this.format = "%s" + sub + "%s" + commandByte;
        // The defaults are autoboxed, so valueType is Integer or Boolean. A null default would
        // throw here while the enum is initialised.
        this.valueType = defaultValue.getClass();
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minFirmware = minFirmware;
        this.field = field;
    }

    public String getKey() {
        return id;
    }

    /** The value as the board takes it: a Boolean is maxValue when true, minValue when false. */
    public Integer getValue(BoardSettings settings) {
        try {
            // getField finds only public fields. A field name that does not exist throws
            // NoSuchFieldException, a ReflectiveOperationException, so getValue returns null. A
            // null settings throws NullPointerException, which is not caught.
            Object value = BoardSettings.class.getField(field).get(settings);
            if (value instanceof Boolean) {
                // For example, B0 gives 2 when true and 1 when false, and B1_BYPASS gives 1 when
                // true and 0 when false.
                return (Boolean) value ? maxValue : minValue;
            }
            // A null field value returns null. A field of any type other than Integer or Boolean
            // throws ClassCastException.
            return (Integer) value;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
