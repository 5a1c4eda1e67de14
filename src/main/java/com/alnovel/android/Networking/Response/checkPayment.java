/*
 * Holds a reply with a nullable Integer success code, a message, a validity string, an int status
 * and a Login.googleBillingTokenDetls object, each behind a plain getter and setter.
 */
package com.alnovel.android.Networking.Response;

import models.Login;

public class checkPayment {
    private Integer success;
    private String message;
    /**
     * Package-private like googleBillingTokenObj below, so code in the same package can reach both
     * without the accessors. Both read null until set.
     */
    String validity;
    Login.googleBillingTokenDetls googleBillingTokenObj;
    /**
     * Primitive int, so it reads 0 when never set, unlike the Integer success, which reads null.
     */
    private int status;

    public Login.googleBillingTokenDetls getGoogleBillingTokenObj() {
        return googleBillingTokenObj;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getValidity() {
        return validity;
    }

    public void setGoogleBillingTokenObj(Login.googleBillingTokenDetls googleBillingTokenObj) {
        this.googleBillingTokenObj = googleBillingTokenObj;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }
}
