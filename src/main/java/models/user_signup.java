/*
 * Mutable holder for sign-up fields: check, locationCountry, a contacts list, mappedUserId,
 * memVal, message, refCode, success and token. Each field has a plain getter and setter with no
 * checks or copies.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class user_signup {
    private String check;
    private String locationCountry;
    /**
     * Starts as an empty ArrayList, so getContacts is non-null unless setContacts stores null.
     */
    private List<String> contacts = new ArrayList<>();
    /**
     * All four strings declared here start null.
     */
    private String mappedUserId, memVal, message, refCode;
    private Integer success;
    private String token;
    public String getCheck() {
        return check;
    }

    /**
     * Returns the live list, so changes made through it affect this object.
     */
    public List<String> getContacts() {
        return contacts;
    }

    public String getLocationCountry() {
        return locationCountry;
    }

    public String getMappedUserId() {
        return mappedUserId;
    }

    public String getMemVal() {
        return memVal;
    }

    public String getMessage() {
        return message;
    }

    public String getRefCode() {
        return refCode;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }
    public void setCheck(String check) {
        this.check = check;
    }

    /**
     * Stores the given reference directly, so the caller and this object share one list.
     */
    public void setContacts(List<String> contacts) {
        this.contacts = contacts;
    }

    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    public void setMappedUserId(String mappedUserId) {
        this.mappedUserId = mappedUserId;
    }

    public void setMemVal(String memVal) {
        this.memVal = memVal;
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

    public void setToken(String token) {
        this.token = token;
    }

}
