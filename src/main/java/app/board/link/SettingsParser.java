/*
 * Turns a raw settings dump from the board into a BoardSettings object, or returns null when any
 * setting is still missing. parseSettings first fills a map keyed by SettingKey.getKey() with
 * defaults or nulls. It then splits the bytes into commands that start with '@' and matches each
 * to a SettingKey by its last byte and, for command bytes several keys share, by a sub command id
 * in the payload. Each parsed value overwrites that key's map entry. extractPayload turns bytes
 * into text and parseIntValue turns text into a number, and both parse problems and missing
 * settings are appended to the shared log buffer.
 */
package app.board.link;

import android.content.Context;

import com.aldatra.android.oko_m3.BoardSettings;
import com.aldatra.android.oko_m3.R;

import java.util.HashMap;
import java.util.Set;

public class SettingsParser {
    /**
     * Used for every string resource lookup: the setting descriptions in log messages and the
     * formatted error texts.
     */
    public Context context;
    /**
     * When null, the per-key firmware range check is skipped, so keys start empty unless
     * useDefaults is set.
     */
    public Integer firmwareVersion = null;
    /**
     * Collects one line per problem through addLog; nothing in this class clears it, so after
     * several parses on one instance it holds the problems from all of them.
     */
    public StringBuilder log = new StringBuilder();

    public SettingsParser(Context context, Integer firmwareVersion) {
        this.context = context;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Returns null whenever any setting is still null after parsing, and in that case writes the
     * missing ones to log.
     */
    public BoardSettings parseSettings(byte[] bytes, boolean useDefaults) {
        BoardSettings boardSettings = null;
        HashMap hashMap = new HashMap();
        for (SettingKey settingKey : SettingKey.values()) {
            Object value = null;
            // Unless defaults are forced, keys within the board's version range start empty and must be read from the board
            if (useDefaults || (this.firmwareVersion != null && (this.firmwareVersion.intValue() < settingKey.minFirmware
                    || (settingKey.maxFirmware != null && this.firmwareVersion.intValue() > settingKey.maxFirmware.intValue())))) {
                // Keys the board's firmware cannot report get a fallback so they don't block the
                // result: the key's defaultValue, replaced by the value of a version-specific
                // SettingEntry when BoardUtils.findEntry returns one. Example: with
                // firmwareVersion 5 and a key whose minFirmware is 7, the key is out of range and
                // gets its fallback.
                value = settingKey.defaultValue;
                SettingEntry entry = BoardUtils.findEntry(this.firmwareVersion, settingKey);
                if (entry != null) {
                    value = entry.value;
                }
            }
            // Every key is put, so the map has one entry per SettingKey, and a null value marks a
            // setting still expected from the board.
            hashMap.put(settingKey.getKey(), value);
        }
        // Split the input into commands that start with '@' and end at CR or LF
        Byte[] currentCommand = new Byte[0];
        Byte[][] commands = new Byte[0][];
        boolean inCommand = false;
        for (byte b : bytes) {
            // Byte 64 is '@'. It starts a fresh command and drops any unterminated one. It is also
            // appended itself, so every stored command has '@' at index 0.
            if (b == 64) {
                currentCommand = new Byte[0];
                inCommand = true;
            }
            if (inCommand) {
                // Bytes 13 and 10 are CR and LF. The terminator is not stored, so the last stored
                // byte is the command byte. Bytes outside a command are dropped, and so is a final
                // command with no terminator.
                if (b == 13 || b == 10) {
                    commands = BoardUtils.appendRow(commands, currentCommand);
                    currentCommand = new Byte[0];
                    inCommand = false;
                } else {
                    currentCommand = BoardUtils.appendBoxed(currentCommand, b);
                }
            }
        }
        for (Byte[] command : commands) {
            // A command needs at least '@', one payload byte and the command byte; shorter ones
            // are ignored.
            if (command.length < 3) {
                continue;
            } else {
                // The last byte identifies the command, and the bytes between it and '@' are the
                // payload.
                byte byteValue = command[command.length - 1].byteValue();
                // 63 is '?', so a reply beginning "@??" is logged as an unknown command and not
                // applied.
                if (command[1].byteValue() == 63 && command[2].byteValue() == 63) {
                    addLog("Unknown command: " + BoardUtils.boxedBytesToString(command));
                } else {
                    SettingKey commandKey = null;
                    // The first match uses the command byte alone; for keys that share a command
                    // byte this match is refined below by the sub command id.
                    for (SettingKey candidate : SettingKey.values()) {
                        if (candidate.commandByte == byteValue) {
                            commandKey = candidate;
                            break;
                        }
                    }
                    if (commandKey != null) {
                        boolean singleValue = false;
                        String settingName = null;
                        Integer parsedValue = null;
                        // Only keys at enum ordinals 1, 3, 10, 11 and 15 carry their value
                        // directly as the payload; every other key is handled as a shared command
                        // byte whose payload names a sub command. Reordering the SettingKey
                        // constants changes this mapping.
                        switch (commandKey.ordinal()) {
                            case 1:
                            case 3:
                            case 10:
                            case 11:
                            case 15:
                                singleValue = true;
                                settingName = commandKey.getKey();
                                break;
                        }
                        if (singleValue) {
                            // The description used in parse error messages comes from the key's id
                            // resource, or from the version-specific entry's resourceName when one
                            // exists. A non-positive resource id leaves the value null.
                            int stringResId = BoardUtils.getStringResId(this.context, commandKey.id);
                            SettingEntry entry = BoardUtils.findEntry(this.firmwareVersion, commandKey);
                            if (entry != null) {
                                stringResId = BoardUtils.getStringResId(this.context, entry.resourceName);
                            }
                            if (stringResId > 0) {
                                try {
                                    // Any exception here leaves parsedValue null, so null is
                                    // stored for this setting below and the whole parse returns
                                    // null.
                                    parsedValue = parseIntValue(extractPayload(command), this.context.getString(stringResId));
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }
                        } else {
                            // Payload has the form "<sub command id>,<value>"
                            String[] split = extractPayload(command).split(",");
                            // Example: the payload "3,150" gives sub command id 3 and value 150;
                            // any other comma count leaves the value unparsed.
                            if (split.length == 2) {
                                Integer parsedId = parseIntValue(split[0], this.context.getString(R.string.failed_parse_command));
                                if (parsedId != null) {
                                    commandKey = null;
                                    for (SettingKey candidate : SettingKey.values()) {
                                        // This second lookup needs both the command byte and the
                                        // parsed sub command id to match.
                                        if (candidate.commandByte == byteValue && candidate.subCommandId.equals(parsedId)) {
                                            commandKey = candidate;
                                            break;
                                        }
                                    }
                                    if (commandKey != null) {
                                        settingName = commandKey.getKey();
                                        int stringResId = BoardUtils.getStringResId(this.context, commandKey.id);
                                        SettingEntry entry = BoardUtils.findEntry(this.firmwareVersion, commandKey);
                                        if (entry != null) {
                                            stringResId = BoardUtils.getStringResId(this.context, entry.resourceName);
                                        }
                                        if (stringResId > 0) {
                                            // A non-integer value is logged by parseIntValue and
                                            // stays null.
                                            parsedValue = parseIntValue(split[1], this.context.getString(stringResId));
                                            try {
                                                this.context.getString(stringResId);
                                            } catch (Exception e) {
                                                e.getMessage();
                                                parsedValue = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (commandKey != null) {
                            // Boolean settings are true only when the parsed number equals the
                            // key's maxValue: with maxValue 1, a value of 1 gives true and 0 gives
                            // false. An unparsed value stores null. Keys of any other valueType
                            // are not updated here.
                            if (commandKey.valueType == Boolean.class) {
                                hashMap.put(settingName, parsedValue != null ? parsedValue.equals(commandKey.maxValue) : null);
                            } else if (commandKey.valueType == Integer.class) {
                                hashMap.put(settingName, parsedValue);
                            }
                        }
                    }
                }
            }
        }
        // A missing INDIVIDUAL_DELTA_CALC does not fail the parse, because it falls back to its
        // default before the null check.
        if (hashMap.get(SettingKey.INDIVIDUAL_DELTA_CALC.getKey()) == null) {
            hashMap.put(SettingKey.INDIVIDUAL_DELTA_CALC.getKey(), SettingKey.INDIVIDUAL_DELTA_CALC.defaultValue);
        }
        // When every setting is present, each map value is cast to the type BoardSettings expects
        // and passed in the constructor's parameter order, which differs from the order in which
        // they are read.
        if (!hashMap.containsValue(null)) {
            Integer selfDestructCountdown = (Integer) hashMap.get(SettingKey.SELF_DESTRUCT_COUNTDOWN.getKey());
            Integer motorSpin1DetectionLevel = (Integer) hashMap.get(SettingKey.MOTOR_SPIN1_DETECTION_LEVEL.getKey());
            Integer motorSpin1DetSampleInterval = (Integer) hashMap.get(SettingKey.MOTOR_SPIN1_DET_SAMPLE_INTERVAL.getKey());
            Integer motorSpin2DetectionLevel = (Integer) hashMap.get(SettingKey.MOTOR_SPIN2_DETECTION_LEVEL.getKey());
            Integer motorSpin2DetSampleInterval = (Integer) hashMap.get(SettingKey.MOTOR_SPIN2_DET_SAMPLE_INTERVAL.getKey());
            Integer motionDetectionLevel = (Integer) hashMap.get(SettingKey.MOTION_DETECTION_LEVEL.getKey());
            Integer motionDetSampleInterval = (Integer) hashMap.get(SettingKey.MOTION_DET_SAMPLE_INTERVAL.getKey());
            Integer armDelayTimeout = (Integer) hashMap.get(SettingKey.ARM_DELAY_TIMEOUT.getKey());
            Integer flightVelocity = (Integer) hashMap.get(SettingKey.FLIGHT_VELOCITY.getKey());
            Integer impactDetectionSampleWeight = (Integer) hashMap.get(SettingKey.IMPACT_DETECTION_SAMPLE_WEIGHT.getKey());
            Integer impactDetectionLevel = (Integer) hashMap.get(SettingKey.IMPACT_DETECTION_LEVEL.getKey());
            Integer impactDetectionSampleSize = (Integer) hashMap.get(SettingKey.IMPACT_DETECTION_SAMPLE_SIZE.getKey());
            Integer delayBeforeFire = (Integer) hashMap.get(SettingKey.DELAY_BEFORE_FIRE.getKey());
            Boolean b0FlightStopDetPermission = (Boolean) hashMap.get(SettingKey.B0_FLIGHT_STOP_DET_PERMISSION.getKey());
            Boolean b1Bypass = (Boolean) hashMap.get(SettingKey.B1_BYPASS.getKey());
            Boolean b2Bypass = (Boolean) hashMap.get(SettingKey.B2_BYPASS.getKey());
            Boolean b21Bypass = (Boolean) hashMap.get(SettingKey.B21_BYPASS.getKey());
            Boolean b34Bypass = (Boolean) hashMap.get(SettingKey.B34_BYPASS.getKey());
            Boolean b4Bypass = (Boolean) hashMap.get(SettingKey.B4_BYPASS.getKey());
            Boolean b41Bypass = (Boolean) hashMap.get(SettingKey.B41_BYPASS.getKey());
            Boolean darkMode = (Boolean) hashMap.get(SettingKey.DARK_MODE.getKey());
            Boolean individualDeltaCalc = (Boolean) hashMap.get(SettingKey.INDIVIDUAL_DELTA_CALC.getKey());
            Integer armingVoltage = (Integer) hashMap.get(SettingKey.ARMING_VOLTAGE.getKey());
            Boolean bOverride = (Boolean) hashMap.get(SettingKey.B_OVERRIDE.getKey());
            Integer tOverride = (Integer) hashMap.get(SettingKey.T_OVERRIDE.getKey());
            Integer lowBatVoltage = (Integer) hashMap.get(SettingKey.LOW_BAT_VOLTAGE.getKey());
            return new BoardSettings(impactDetectionLevel, armDelayTimeout, motorSpin1DetectionLevel, b0FlightStopDetPermission, motorSpin2DetectionLevel, selfDestructCountdown, impactDetectionSampleSize, bOverride, tOverride, b1Bypass, b2Bypass, b4Bypass, b41Bypass, armingVoltage, motorSpin1DetSampleInterval, motorSpin2DetSampleInterval, darkMode, flightVelocity, b21Bypass, delayBeforeFire, individualDeltaCalc, b34Bypass, impactDetectionSampleWeight, motionDetectionLevel, motionDetSampleInterval, lowBatVoltage, (Integer) hashMap.get(SettingKey.FREE_FALL_DET_DURATION.getKey()), (Integer) hashMap.get(SettingKey.PERMIT_SWITCH_EVAL_TIME.getKey()));
        } else if (!hashMap.containsValue(null)) {
            return boardSettings;
        } else {
            // Log every setting the board did not report
            for (String name : (Set<String>) hashMap.keySet()) {
                if (hashMap.get(name) == null) {
                    // The map key is matched back to its SettingKey so the message can use the
                    // same description resource as the parse errors.
                    SettingKey missingKey = null;
                    for (SettingKey settingKey : SettingKey.values()) {
                        if (settingKey.getKey().equals(name)) {
                            missingKey = settingKey;
                            break;
                        }
                    }
                    if (missingKey != null) {
                        int stringResId = BoardUtils.getStringResId(this.context, missingKey.id);
                        SettingEntry entry = BoardUtils.findEntry(this.firmwareVersion, missingKey);
                        if (entry != null) {
                            stringResId = BoardUtils.getStringResId(this.context, entry.resourceName);
                        }
                        addLog(this.context.getString(R.string.not_updated_error, this.context.getString(stringResId)));
                    }
                }
            }
            // boardSettings is still null here, so callers learn of the failure only from the null
            // return and the log.
            return boardSettings;
        }
    }

    /**
     * Each entry becomes its own line in the shared buffer.
     */
    public void addLog(String logEntry) {
        this.log.append(logEntry).append("\n");
    }

    // Returns the text between the leading '@' and the trailing command byte
    public final String extractPayload(Byte[] command) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is '@' and the last index is the command byte, so both are skipped; an 8-byte
        // command contributes indices 1 to 6.
        for (int i = 1; i < command.length - 1; i++) {
            sb.append(BoardUtils.byteToString(command[i].byteValue()));
        }
        return sb.toString();
    }

    /**
     * Parses the text as a base-10 int. On any failure it logs the not_int_exception message with
     * the description and the raw text and returns null instead of throwing, so callers must check
     * for null.
     */
    public Integer parseIntValue(String text, String description) {
        Integer num = null;
        try {
            return Integer.valueOf(Integer.parseInt(text));
        } catch (Exception e) {
            addLog(this.context.getString(R.string.not_int_exception, description, text));
            return num;
        }
    }
}
