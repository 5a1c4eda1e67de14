/*
 * Holds the server's answer about the referral programme: a success code, whether the programme
 * runs, and the share message, title, description, terms and image url shown for it. It has no
 * setters, so its fields are only read.
 */
package com.alnovel.android.Networking.Response;

public class RefProgStatus {

    private int success;
    private String message;
    /**
     * 1 while the referral programme runs.
     */
    private int status;
    private String shareMsg;
    private String title;
    private String desc;
    private String tnc;
    private String imgUrl;

    public int getSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getShareMsg() {
        return shareMsg;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getTnc() {
        return tnc;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
