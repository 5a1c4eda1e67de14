/*
 * Holds a reply with a nullable Integer success code, a message, the deviceDetlsHash string and
 * the int deviceDetlsLevl, each behind a plain getter and setter.
 */
package com.alnovel.android.Networking.Response;

public class CheckDeviceRegstdRes {

    private Integer success;
    private String message;
    private String deviceDetlsHash;

    /**
     * Primitive int, so it reads 0 when never set, while deviceDetlsHash reads null.
     */
    private int deviceDetlsLevl;

    public String getDeviceDetlsHash() {
        return deviceDetlsHash;
    }

    public int getDeviceDetlsLevl() {
        return deviceDetlsLevl;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setDeviceDetlsHash(String deviceDetlsHash) {
        this.deviceDetlsHash = deviceDetlsHash;
    }

    public void setDeviceDetlsLevl(int deviceDetlsLevl) {
        this.deviceDetlsLevl = deviceDetlsLevl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
