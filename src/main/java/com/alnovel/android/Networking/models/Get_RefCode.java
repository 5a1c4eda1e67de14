/*
 * Holds a message, a ref code and a success flag. Success is a boxed Integer, so it reads null
 * rather than 0 when never set, and unboxing it without a null check would throw.
 */
package com.alnovel.android.Networking.models;

public class Get_RefCode {

    private String message;
    private String refCode;
    private Integer success;

    public String getMessage() {
        return message;
    }

    public String getRefCode() {
        return refCode;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
