package com.aldatra.android.oko_m3;

import androidx.annotation.Keep;

import app.board.link.BoardUtils;
import app.board.link.SettingEntry;
import app.board.link.SettingKey;

import java.util.HashMap;

@Keep
@SuppressWarnings("unused")
public class BoardSettings {

    public static final int maxNameLength = 30;

    public Integer impactDetectionLevel;
    public Integer armDelayTimeout;
    public Integer motorSpinDetectionLevel;
    public Boolean flightDetectedToInitState;
    public Integer motorOnDetectingLevel;
    public Integer selfDestructCountdown;
    public Integer impactDetectionSampleSize;
    public Boolean forceArmingState;
    public Integer tOverride;
    public Boolean b1Bypass;
    public Boolean b2Bypass;
    public Boolean b21Bypass;
    public Boolean b34Bypass;
    public Boolean b4Bypass;
    public Boolean b41Bypass;
    public Integer voltageLowerThreshold;
    public Integer sampleIntervalMotorDetect;
    public Integer sampleIntervalFlightDetect;
    public Boolean darkMode;
    public Integer flightVelocity;
    public Integer impactDetSampleWeight;
    public Integer delayBeforeFire;
    public Boolean individualDeltaCalc;

    public Integer motionDetSensitivity;
    public Integer motionDetSampleInterval;
    public Integer lowBatVoltage;
    public Integer freeFallDetDuration;
    public Integer permitSwitchEvalTime;

    public String getSharedPrefsStr() {
        StringBuilder sb = new StringBuilder();
        for(SettingKey settingKey: SettingKey.values()){
            Integer value = settingKey.getValue(this);
            if (value != null)
                sb.append(String.format(settingKey.format,"@",value).toUpperCase()+"\n");
            else
                log("value = null");
        }
        return sb.toString();
    }

    public static BoardSettings getDefaultBoardSettings(Integer v){
        HashMap<String, Object> dMap = new HashMap<>();
        for(SettingKey settingKey: SettingKey.values()){
            String key = settingKey.getKey();
            Object value = settingKey.defaultValue;
            SettingEntry settingEntry = BoardUtils.findEntry(v, settingKey);
            if (settingEntry != null) value = settingEntry.value;
            dMap.put(key, value);
        }

        Integer selfDestructCountdown = (Integer) dMap.get(SettingKey.SELF_DESTRUCT_COUNTDOWN.getKey());
        Integer motorSpinDetectionLevel = (Integer)dMap.get(SettingKey.MOTOR_SPIN1_DETECTION_LEVEL.getKey());
        Integer sampleIntervalMotorDetect = (Integer)dMap.get(SettingKey.MOTOR_SPIN1_DET_SAMPLE_INTERVAL.getKey());
        Integer motorOnDetectingLevel = (Integer)dMap.get(SettingKey.MOTOR_SPIN2_DETECTION_LEVEL.getKey());
        Integer sampleIntervalFlightDetect = (Integer)dMap.get(SettingKey.MOTOR_SPIN2_DET_SAMPLE_INTERVAL.getKey());
        Integer motionDetSensitivity = (Integer)dMap.get(SettingKey.MOTION_DETECTION_LEVEL.getKey());
        Integer motionDetSampleInterval = (Integer)dMap.get(SettingKey.MOTION_DET_SAMPLE_INTERVAL.getKey());
        Integer armDelayTimeOut = (Integer)dMap.get(SettingKey.ARM_DELAY_TIMEOUT.getKey());
        Integer flightVelocity = (Integer)dMap.get(SettingKey.FLIGHT_VELOCITY.getKey());
        Integer impactDetSampleWeight = (Integer)dMap.get(SettingKey.IMPACT_DETECTION_SAMPLE_WEIGHT.getKey());
        Integer impactDetectionLevel = (Integer)dMap.get(SettingKey.IMPACT_DETECTION_LEVEL.getKey());
        Integer impactDetectionSampleSize = (Integer)dMap.get(SettingKey.IMPACT_DETECTION_SAMPLE_SIZE.getKey());
        Integer delayBeforeFire = (Integer)dMap.get(SettingKey.DELAY_BEFORE_FIRE.getKey());
        Boolean flightDetectedToInitState = (Boolean) dMap.get(SettingKey.B0_FLIGHT_STOP_DET_PERMISSION.getKey());
        Boolean b1Bypass = (Boolean) dMap.get(SettingKey.B1_BYPASS.getKey());
        Boolean b2Bypass = (Boolean) dMap.get(SettingKey.B2_BYPASS.getKey());
        Boolean b21Bypass = (Boolean) dMap.get(SettingKey.B21_BYPASS.getKey());
        Boolean b34Bypass = (Boolean) dMap.get(SettingKey.B34_BYPASS.getKey());
        Boolean b4Bypass = (Boolean) dMap.get(SettingKey.B4_BYPASS.getKey());
        Boolean b41Bypass = (Boolean) dMap.get(SettingKey.B41_BYPASS.getKey());
        Boolean darkMode = (Boolean) dMap.get(SettingKey.DARK_MODE.getKey());
        Boolean individualDeltaCalc = (Boolean) dMap.get(SettingKey.INDIVIDUAL_DELTA_CALC.getKey());
        Integer voltageLowerThreshold = (Integer) dMap.get(SettingKey.ARMING_VOLTAGE.getKey());
        Boolean forceArming = (Boolean) dMap.get(SettingKey.B_OVERRIDE.getKey());
        Integer tOverride = (Integer) dMap.get(SettingKey.T_OVERRIDE.getKey());
        Integer lowBatVoltage = (Integer) dMap.get(SettingKey.LOW_BAT_VOLTAGE.getKey());
        Integer freeFallDetDuration = (Integer) dMap.get(SettingKey.FREE_FALL_DET_DURATION.getKey());
        Integer permitSwitchEvalTime = (Integer) dMap.get(SettingKey.PERMIT_SWITCH_EVAL_TIME.getKey());

        return new BoardSettings(impactDetectionLevel,
                armDelayTimeOut,
                motorSpinDetectionLevel,
                flightDetectedToInitState,
                motorOnDetectingLevel,
                selfDestructCountdown, impactDetectionSampleSize, forceArming, tOverride, b1Bypass, b2Bypass,
                b4Bypass, b41Bypass, voltageLowerThreshold,
                sampleIntervalMotorDetect, sampleIntervalFlightDetect, darkMode, flightVelocity,
                b21Bypass, delayBeforeFire, individualDeltaCalc, b34Bypass, impactDetSampleWeight, motionDetSensitivity,
                motionDetSampleInterval, lowBatVoltage, freeFallDetDuration, permitSwitchEvalTime
        );
    }

    public static void log(String msg){
    }

    public BoardSettings(Integer impactDetectionLevel,
                         Integer armDelayTimeout,
                         Integer motorSpinDetectionLevel,
                         Boolean flightDetectedToInitState,
                         Integer motorOnDetectingLevel,
                         Integer selfDestructCountdown,
                         Integer impactDetectionSampleSize,
                         Boolean forceArmingState,
                         Integer tOverride,
                         Boolean b1Bypass,
                         Boolean b2Bypass,
                         Boolean b4Bypass,
                         Boolean b41Bypass,
                         Integer voltageLowerThreshold,
                         Integer sampleIntervalMotorDetect,
                         Integer sampleIntervalFlightDetect,
                         Boolean darkMode,
                         Integer flightVelocity,
                         Boolean b21Bypass,
                         Integer delayBeforeFire,
                         Boolean individualDeltaCalc,
                         Boolean b34Bypass,
                         Integer impactDetSampleWeight,
                         Integer motionDetSensitivity,
                         Integer motionDetSampleInterval,
                         Integer lowBatVoltage,
                         Integer freeFallDetDuration,
                         Integer permitSwitchEvalTime) {

        this.impactDetectionLevel = impactDetectionLevel;
        this.armDelayTimeout = armDelayTimeout;
        this.motorSpinDetectionLevel = motorSpinDetectionLevel;
        this.flightDetectedToInitState = flightDetectedToInitState;
        this.motorOnDetectingLevel = motorOnDetectingLevel;
        this.selfDestructCountdown = selfDestructCountdown;
        this.impactDetectionSampleSize = impactDetectionSampleSize;
        this.forceArmingState = forceArmingState;
        this.tOverride = tOverride;
        this.b1Bypass = b1Bypass;
        this.b2Bypass = b2Bypass;
        this.b21Bypass = b21Bypass;
        this.b34Bypass = b34Bypass;
        this.b4Bypass = b4Bypass;
        this.b41Bypass = b41Bypass;
        this.voltageLowerThreshold = voltageLowerThreshold;
        this.sampleIntervalMotorDetect = sampleIntervalMotorDetect;
        this.sampleIntervalFlightDetect = sampleIntervalFlightDetect;
        this.darkMode = darkMode;
        this.flightVelocity = flightVelocity;
        this.impactDetSampleWeight = impactDetSampleWeight;
        this.delayBeforeFire = delayBeforeFire;
        this.individualDeltaCalc = individualDeltaCalc;
        this.motionDetSensitivity = motionDetSensitivity;
        this.motionDetSampleInterval = motionDetSampleInterval;
        this.lowBatVoltage = lowBatVoltage;
        this.freeFallDetDuration = freeFallDetDuration;
        this.permitSwitchEvalTime = permitSwitchEvalTime;
    }

    public void setAllSettings(BoardSettings newSettings) {
        this.setImpactDetectionLevel(newSettings.getImpactDetectionLevel());
        this.setArmDelayTimeout(newSettings.getArmDelayTimeout());
        this.setMotorSpinDetectionLevel(newSettings.getMotorSpinDetectionLevel());
        this.setFlightDetectedToInitState(newSettings.getFlightDetectedToInitState());
        this.setMotorOnDetectingLevel(newSettings.getMotorOnDetectingLevel());
        this.setSelfDestructCountdown(newSettings.getSelfDestructCountdown());
        this.setImpactDetectionSampleSize(newSettings.getImpactDetectionSampleSize());
        this.setForceArmingState(newSettings.getForceArmingState());
        this.settOverride(newSettings.gettOverride());
        this.setB1Bypass(newSettings.getB1Bypass());
        this.setB2Bypass(newSettings.getB2Bypass());
        this.setB4Bypass(newSettings.getB4Bypass());
        this.voltageLowerThreshold = newSettings.voltageLowerThreshold;
        this.setSampleIntervalMotorDetect(newSettings.getSampleIntervalMotorDetect());
        this.setSampleIntervalFlightDetect(newSettings.getSampleIntervalFlightDetect());
        this.setDarkMode(newSettings.getDarkMode());
        this.setFlightVelocity(newSettings.getFlightVelocity());
        this.setB21Bypass(newSettings.getB21Bypass());
        this.delayBeforeFire = newSettings.delayBeforeFire;
        this.setB34Bypass(newSettings.getB34Bypass());
        this.setImpactDetSampleWeight(newSettings.getImpactDetSampleWeight());
        this.setMotionDetSensitivity(newSettings.getMotionDetSensitivity());
        this.setMotionDetSampleInterval(newSettings.getMotionDetSampleInterval());
        this.freeFallDetDuration = newSettings.freeFallDetDuration;
        this.b41Bypass = newSettings.b41Bypass;
        this.permitSwitchEvalTime = newSettings.permitSwitchEvalTime;
        this.individualDeltaCalc = newSettings.individualDeltaCalc;
        this.lowBatVoltage = newSettings.lowBatVoltage;
    }

    private void setB21Bypass(Boolean value) {
        b21Bypass = value;
    }

    private void setB34Bypass(Boolean value) {
        b34Bypass = value;
    }

    private void setDarkMode(Boolean value) {
        darkMode = value;
    }

    private void setImpactDetSampleWeight(Integer value) {
        impactDetSampleWeight = value;
    }

    private void setFlightVelocity(Integer value) {
        flightVelocity = value;
    }

    private void setForceArmingState(Boolean value) {
        forceArmingState = value;
    }

    private void setMotorOnDetectingLevel(Integer value) {
        motorOnDetectingLevel = value;
    }

    private void setB1Bypass(Boolean value) {
        b1Bypass = value;
    }

    private void setB2Bypass(Boolean value) {
        b2Bypass = value;
    }

    private void setB4Bypass(Boolean value) {
        b4Bypass = value;
    }

    private void setSampleIntervalMotorDetect(Integer value) {
        sampleIntervalMotorDetect = value;
    }

    private void setSelfDestructCountdown(Integer value) {
        selfDestructCountdown = value;
    }

    private void settOverride(Integer value) {
        tOverride = value;
    }

    public Integer gettOverride() {
        return tOverride;
    }

    public Integer getArmDelayTimeout() {
        return armDelayTimeout;
    }

    public Boolean getB21Bypass() {
        return b21Bypass;
    }

    public Integer getB21BypassIntValue() {
        return b21Bypass ? 1 : 0;
    }

    public Boolean getB34Bypass() {
        return b34Bypass;
    }

    public Boolean getDarkMode() {
        return darkMode;
    }

    public Integer getImpactDetSampleWeight() {
        return impactDetSampleWeight;
    }

    public Boolean getFlightDetectedToInitState() {
        return flightDetectedToInitState;
    }

    public Integer getFlightVelocity() {
        return flightVelocity;
    }

    public Boolean getForceArmingState() {
        return forceArmingState;
    }

    public Integer getForceArmingStateIntValue() {
        return forceArmingState ? 1 : 0;
    }

    public Integer getImpactDetectionLevel() {
        return impactDetectionLevel;
    }

    public Integer getImpactDetectionSampleSize() {
        return impactDetectionSampleSize;
    }

    public Integer getMotionDetSampleInterval() {
        return motionDetSampleInterval;
    }

    public Integer getMotionDetSensitivity() {
        return motionDetSensitivity;
    }

    public Integer getMotorOnDetectingLevel() {
        return motorOnDetectingLevel;
    }

    public Integer getMotorSpinDetectionLevel() {
        return motorSpinDetectionLevel;
    }

    public Boolean getB1Bypass() {
        return b1Bypass;
    }

    public Integer getB1BypassIntValue() {
        return b1Bypass ? 1 : 0;
    }

    public Boolean getB2Bypass() {
        return b2Bypass;
    }

    public Integer getB2BypassIntValue() {
        return b2Bypass ? 1 : 0;
    }

    public Boolean getB4Bypass() {
        return b4Bypass;
    }

    public Integer getSampleIntervalFlightDetect() {
        return sampleIntervalFlightDetect;
    }

    public Integer getSampleIntervalMotorDetect() {
        return sampleIntervalMotorDetect;
    }

    public Integer getSelfDestructCountdown() {
        return selfDestructCountdown;
    }

    private Integer getDarkModeIntValue() {
        return darkMode ? 1 : 0;
    }

    private Integer getIntFlightDetectedToInitStateCommandValue() {
        return flightDetectedToInitState ? 2 : 1;
    }

    private Integer getB4BypassIntValue() {
        return b4Bypass ? 1 : 0;
    }

    public void setFlightDetectedToInitState(Boolean flightDetectedToInitState) {
        this.flightDetectedToInitState = flightDetectedToInitState;
    }

    public void setArmDelayTimeout(Integer armDelayTimeout) {
        this.armDelayTimeout = armDelayTimeout;
    }

    public void setImpactDetectionLevel(Integer impactDetectionSensitivity) {
        this.impactDetectionLevel = impactDetectionSensitivity;
    }

    public void setImpactDetectionSampleSize(Integer sampleSize) {
        this.impactDetectionSampleSize = sampleSize;
    }

    public void setMotionDetSampleInterval(Integer interval) {
        this.motionDetSampleInterval = interval;
    }

    public void setMotionDetSensitivity(Integer sensitivity) {
        this.motionDetSensitivity = sensitivity;
    }

    public void setMotorSpinDetectionLevel(Integer motorSpinDetectionLevel) {
        this.motorSpinDetectionLevel = motorSpinDetectionLevel;
    }

    public void setSampleIntervalFlightDetect(Integer sampleIntervalFlightDetect) {
        this.sampleIntervalFlightDetect = sampleIntervalFlightDetect;
    }

    @Override
    public String toString() {
        return String.format("impactDetectionLevel %sarmDelayTimeout %smotorSpinDetectionLevel %sflightDetectedToInitState %smotorOnDetectingLevel %sselfDestructCountdown %simpactDetectionSampleSize %sforceArmingState %stOverride %sb1Bypass %sb2Bypass %sb21Bypass %sb34Bypass %sb4Bypass %sb41Bypass %svoltageLowerThreshold %ssampleIntervalMotorDetect %ssampleIntervalFlightDetect %sdarkMode %sflightVelocity %simpactDetSampleWeight %sdelayBeforeFire %sindividualDeltaCalc %smotionDetSensitivity %smotionDetSampleInterval %slowBatVoltage %s",
                impactDetectionLevel,
                armDelayTimeout,
                motorSpinDetectionLevel,
                flightDetectedToInitState,
                motorOnDetectingLevel,
                selfDestructCountdown,
                impactDetectionSampleSize,
                forceArmingState,
                tOverride, b1Bypass, b2Bypass,
                b21Bypass, b34Bypass, b4Bypass,
                b41Bypass,
                voltageLowerThreshold,
                sampleIntervalMotorDetect,
                sampleIntervalFlightDetect,
                darkMode,
                flightVelocity,
                impactDetSampleWeight,
                delayBeforeFire,
                individualDeltaCalc,

                motionDetSensitivity,
                motionDetSampleInterval,

                lowBatVoltage
                );
    }

}
