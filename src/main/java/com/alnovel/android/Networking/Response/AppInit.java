/*
 * Holds a start-up reply: a message, a success code, memVal, an icon version and two update
 * entries (updApp with updAppInfo, and updNewLoyApp with its image and string). Fields that are
 * never set keep the defaults given in their declarations, so an update flag that is never set
 * reads -1 and not 0.
 */
package com.alnovel.android.Networking.Response;

public class AppInit {
    private String message;
    private Integer success;
    /**
     * Defaults to 0 when the reply never sets it.
     */
    private int persExpIconsVers = 0;
    private String memVal;
    /**
     * Starts at -1 rather than the int default of 0, so a reply that never sets it still reads -1.
     */
    private int updNewLoyApp=-1;
    private String updNewLoyAppImg;
    private String updNewLoyAppStr;

    /**
     * Package-private, unlike the fields above, so code in this package can read or write it
     * without the accessors. It starts at -1.
     */
    int updApp = -1;
    /**
     * Starts as an empty string, so getUpdAppInfo does not return null unless setUpdAppInfo is
     * given null. It is also package-private.
     */
    String updAppInfo="";

    public String getMemVal() {
        return memVal;
    }

    public String getMessage() {
        return message;
    }

    public int getPersExpIconsVers() {
        return persExpIconsVers;
    }

    public Integer getSuccess() {
        return success;
    }

    public int getUpdApp() {
        return updApp;
    }

    public String getUpdAppInfo() {
        return updAppInfo;
    }

    public int getUpdNewLoyApp() {
        return updNewLoyApp;
    }

    public String getUpdNewLoyAppImg() {
        return updNewLoyAppImg;
    }

    public String getUpdNewLoyAppStr() {
        return updNewLoyAppStr;
    }

    public void setMemVal(String memVal) {
        this.memVal = memVal;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPersExpIconsVers(int persExpIconsVers) {
        this.persExpIconsVers = persExpIconsVers;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setUpdApp(int updApp) {
        this.updApp = updApp;
    }

    public void setUpdAppInfo(String updAppInfo) {
        this.updAppInfo = updAppInfo;
    }

    public void setUpdNewLoyApp(int updNewLoyApp) {
        this.updNewLoyApp = updNewLoyApp;
    }

    public void setUpdNewLoyAppImg(String updNewLoyAppImg) {
        this.updNewLoyAppImg = updNewLoyAppImg;
    }

    public void setUpdNewLoyAppStr(String updNewLoyAppStr) {
        this.updNewLoyAppStr = updNewLoyAppStr;
    }
}
