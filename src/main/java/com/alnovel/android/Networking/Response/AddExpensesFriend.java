/*
 * Holds a server reply with a message, a nullable Integer success code, an int invited and the
 * strings userN and nickN, each read and written through its own getter and setter.
 */
package com.alnovel.android.Networking.Response;

public class AddExpensesFriend {
    private String message;
    private Integer success;
    /**
     * Primitive int, so it reads 0 when never set, while the String fields read null.
     */
    private int invited;
    private String userN;
    private String nickN;

    public int getInvited() {
        return invited;
    }

    public String getMessage() {
        return message;
    }

    public String getNickN() {
        return nickN;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getUserN() {
        return userN;
    }

    public void setInvited(int invited) {
        this.invited = invited;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNickN(String nickN) {
        this.nickN = nickN;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setUserN(String userN) {
        this.userN = userN;
    }
}
