package app.board.link;

import java.util.Arrays;

public class SettingsRegistry {
    public SettingBlock[] groups = {}; // registered setting groups
    {
        SettingBlock block = new SettingBlock(100, new SettingEntry[]{
                new SettingEntry(SettingKey.SELF_DESTRUCT_COUNTDOWN.id, 30, 10, 300, SettingKey.SELF_DESTRUCT_COUNTDOWN.id),
                new SettingEntry(SettingKey.MOTOR_SPIN1_DETECTION_LEVEL.id, 45, 10, 200, SettingKey.MOTOR_SPIN1_DETECTION_LEVEL.id),
                new SettingEntry(SettingKey.MOTOR_SPIN1_DET_SAMPLE_INTERVAL.id, 3, 1, 30, SettingKey.MOTOR_SPIN1_DET_SAMPLE_INTERVAL.id),
                new SettingEntry(SettingKey.MOTOR_SPIN2_DETECTION_LEVEL.id, 150, 50, 500, SettingKey.MOTOR_SPIN2_DETECTION_LEVEL.id),
                new SettingEntry(SettingKey.MOTOR_SPIN2_DET_SAMPLE_INTERVAL.id, 2, 1, 30, SettingKey.MOTOR_SPIN2_DET_SAMPLE_INTERVAL.id),
                new SettingEntry(SettingKey.MOTION_DETECTION_LEVEL.id, 50, 10, 500, SettingKey.MOTION_DETECTION_LEVEL.id),
                new SettingEntry(SettingKey.MOTION_DET_SAMPLE_INTERVAL.id, 1, 0, 30, SettingKey.MOTION_DET_SAMPLE_INTERVAL.id),
                new SettingEntry(SettingKey.FLIGHT_VELOCITY.id, 3, 1, 30, SettingKey.FLIGHT_VELOCITY.id),
                new SettingEntry(SettingKey.ARM_DELAY_TIMEOUT.id, 30, 0, 600, SettingKey.ARM_DELAY_TIMEOUT.id),
                new SettingEntry(SettingKey.FREE_FALL_DET_DURATION.id, 300, 100, 1000, SettingKey.FREE_FALL_DET_DURATION.id),
                new SettingEntry(SettingKey.IMPACT_DETECTION_LEVEL.id, 1500, 1000, 7900, SettingKey.IMPACT_DETECTION_LEVEL.id),
                new SettingEntry(SettingKey.IMPACT_DETECTION_SAMPLE_SIZE.id, 20, 2, 40, SettingKey.IMPACT_DETECTION_SAMPLE_SIZE.id),
                new SettingEntry(SettingKey.IMPACT_DETECTION_SAMPLE_WEIGHT.id, 10, 1, 1000, SettingKey.IMPACT_DETECTION_SAMPLE_WEIGHT.id),
                new SettingEntry(SettingKey.DELAY_BEFORE_FIRE.id, 0, 0, 65535, SettingKey.DELAY_BEFORE_FIRE.id),

                new SettingEntry(SettingKey.B0_FLIGHT_STOP_DET_PERMISSION.id, true, 1, 2, SettingKey.B0_FLIGHT_STOP_DET_PERMISSION.id),
                new SettingEntry(SettingKey.B1_BYPASS.id, false, 0, 1, SettingKey.B1_BYPASS.id),
                new SettingEntry(SettingKey.B2_BYPASS.id, false, 0, 1, SettingKey.B2_BYPASS.id),
                new SettingEntry(SettingKey.B21_BYPASS.id, false, 0, 1, SettingKey.B21_BYPASS.id),
                new SettingEntry(SettingKey.B34_BYPASS.id, false, 0, 1, SettingKey.B34_BYPASS.id),
                new SettingEntry(SettingKey.B4_BYPASS.id, false, 0, 1, SettingKey.B4_BYPASS.id),
                new SettingEntry(SettingKey.B41_BYPASS.id, false, 0, 1, SettingKey.B41_BYPASS.id),
                new SettingEntry(SettingKey.DARK_MODE.id, false, 0, 1, SettingKey.DARK_MODE.id),
                new SettingEntry(SettingKey.INDIVIDUAL_DELTA_CALC.id, false, 0, 1, SettingKey.INDIVIDUAL_DELTA_CALC.id),
                new SettingEntry(SettingKey.ARMING_VOLTAGE.id, 60,  40, 140, SettingKey.ARMING_VOLTAGE.id),
                new SettingEntry(SettingKey.LOW_BAT_VOLTAGE.id, 23,  23, 25, SettingKey.LOW_BAT_VOLTAGE.id),
                new SettingEntry(SettingKey.B_OVERRIDE.id, false, 0, 1, SettingKey.B_OVERRIDE.id),
                new SettingEntry(SettingKey.T_OVERRIDE.id, 300, 60, 1800, SettingKey.T_OVERRIDE.id),
        });
        SettingBlock[] extended = Arrays.copyOf(groups, groups.length + 1);
        extended[extended.length - 1] = block;
        groups = extended;
    }
}
