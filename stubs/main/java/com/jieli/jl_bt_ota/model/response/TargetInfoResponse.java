/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 设备的目标信息；与设备替身之间以JSON传送，键名同各getter。
 */
package com.jieli.jl_bt_ota.model.response;

import com.alibaba.fastjson.JSONObject;

public class TargetInfoResponse {

    private final JSONObject info;

    public TargetInfoResponse(JSONObject info) {
        this.info = info;
    }

    public String getVersionName() {
        return info.getString("versionName");
    }

    public int getVersionCode() {
        return info.getIntValue("versionCode");
    }

    public String getProtocolVersion() {
        return info.getString("protocolVersion");
    }

    public String getEdrAddr() {
        return info.getString("edrAddr");
    }

    public int getEdrStatus() {
        return info.getIntValue("edrStatus");
    }

    public int getEdrProfile() {
        return info.getIntValue("edrProfile");
    }

    public String getBleAddr() {
        return info.getString("bleAddr");
    }

    public boolean isBleOnly() {
        return info.getBooleanValue("bleOnly");
    }

    public int getVolume() {
        return info.getIntValue("volume");
    }

    public int getMaxVol() {
        return info.getIntValue("maxVol");
    }

    public int getQuantity() {
        return info.getIntValue("quantity");
    }

    public int getFunctionMask() {
        return info.getIntValue("functionMask");
    }

    public int getCurFunction() {
        return info.getIntValue("curFunction");
    }

    public int getSdkType() {
        return info.getIntValue("sdkType");
    }

    public String getName() {
        return info.getString("name");
    }

    public String getPid() {
        return info.getString("pid");
    }

    public String getVid() {
        return info.getString("vid");
    }

    public String getUid() {
        return info.getString("uid");
    }

    public int getMandatoryUpgradeFlag() {
        return info.getIntValue("mandatoryUpgradeFlag");
    }

    public int getRequestOtaFlag() {
        return info.getIntValue("requestOtaFlag");
    }

    public int getUbootVersionCode() {
        return info.getIntValue("ubootVersionCode");
    }

    public String getUbootVersionName() {
        return info.getString("ubootVersionName");
    }

    public boolean isSupportDoubleBackup() {
        return info.getBooleanValue("supportDoubleBackup");
    }

    public boolean isNeedBootLoader() {
        return info.getBooleanValue("needBootLoader");
    }

    public int getSingleBackupOtaWay() {
        return info.getIntValue("singleBackupOtaWay");
    }

    public int getExpandMode() {
        return info.getIntValue("expandMode");
    }

    public int getAllowConnectFlag() {
        return info.getIntValue("allowConnectFlag");
    }

    public String getAuthKey() {
        return info.getString("authKey");
    }

    public String getProjectCode() {
        return info.getString("projectCode");
    }

    public String getCustomVersionMsg() {
        return info.getString("customVersionMsg");
    }

    public boolean isSupportMD5() {
        return info.getBooleanValue("supportMD5");
    }

    public boolean isGameMode() {
        return info.getBooleanValue("gameMode");
    }

    public int getCommunicationMtu() {
        return info.getIntValue("communicationMtu");
    }

    public int getReceiveMtu() {
        return info.getIntValue("receiveMtu");
    }
}
