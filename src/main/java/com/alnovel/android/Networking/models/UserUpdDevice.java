/*
 * Holds the device values sent in a user device update. Each field is read or written directly,
 * with no validation. deviceDetlsHash and deviceDetlsLevl are stored independently of deviceDetls,
 * so nothing here recomputes them when the details change.
 */
package com.alnovel.android.Networking.models;

public class UserUpdDevice {
    private String andrId;
    /**
     * Typed as Object, so any value can be stored, and callers must cast it when reading it back.
     */
    private Object deviceDetls;
    private String deviceDetlsHash;
    private int deviceDetlsLevl;
    private String reg_id;

    public String getAndrId() {
        return andrId;
    }

    public Object getDeviceDetls() {
        return deviceDetls;
    }

    public String getDeviceDetlsHash() {
        return deviceDetlsHash;
    }

    public int getDeviceDetlsLevl() {
        return deviceDetlsLevl;
    }

    public String getReg_id() {
        return reg_id;
    }

    public void setAndrId(String andrId) {
        this.andrId = andrId;
    }

    public void setDeviceDetls(Object deviceDetls) {
        this.deviceDetls = deviceDetls;
    }

    public void setDeviceDetlsHash(String deviceDetlsHash) {
        this.deviceDetlsHash = deviceDetlsHash;
    }

    public void setDeviceDetlsLevl(int deviceDetlsLevl) {
        this.deviceDetlsLevl = deviceDetlsLevl;
    }

    public void setReg_id(String reg_id) {
        this.reg_id = reg_id;
    }
}
