/*
 * Mutable holder for user account fields such as name, email, mobile number, token and counters,
 * plus a list of googleBillingTokenDetls entries. Every field has a plain getter and setter that
 * perform no checks or copies, so callers share the stored objects directly. The nested
 * googleBillingTokenDetls class is an inner, non-static class and therefore belongs to an
 * enclosing Login instance.
 */
package models;

import java.util.ArrayList;
import java.util.List;

public class Login {
    private String app_vers;
    private String check;
    private String date_of_birth;
    private String email_id;
    /**
     * email_verified and gender are primitive ints, so unset values read as 0, whereas success and
     * tot_not are Integer and read as null.
     */
    private int email_verified;
    private int gender;
    private String locationCountry;
    /**
     * Starts as an empty ArrayList, so getGoogleBillingTokens returns a non-null list unless
     * setGoogleBillingTokens is given null.
     */
    private List<googleBillingTokenDetls> googleBillingTokens = new ArrayList<>();
    private String mappedUserId;
    private String memVal;
    private String message;
    private String mobile_no;
    private String photo_url;
    private String refCode;
    private Integer success;
    private String time;
    private String token;
    private Integer tot_not;
    private String user_name;
    public String getApp_vers() {
        return app_vers;
    }

    public String getCheck() {
        return check;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public String getEmail_id() {
        return email_id;
    }

    public int getEmail_verified() {
        return email_verified;
    }

    public int getGender() {
        return gender;
    }

    public String getLocationCountry() {
        return locationCountry;
    }

    /**
     * Returns the stored list itself; adding or removing entries through it changes this Login.
     */
    public List<googleBillingTokenDetls> getGoogleBillingTokens() {
        return googleBillingTokens;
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

    public String getMobile_no() {
        return mobile_no;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public String getRefCode() {
        return refCode;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }

    public Integer getTot_not() {
        return tot_not;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setApp_vers(String app_vers) {
        this.app_vers = app_vers;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public void setEmail_verified(int email_verified) {
        this.email_verified = email_verified;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }


    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    /**
     * Replaces the list reference as given, without copying, so later changes to the caller's list
     * show through here.
     */
    public void setGoogleBillingTokens(List<googleBillingTokenDetls> googleBillingTokens) {
        this.googleBillingTokens = googleBillingTokens;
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

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTot_not(Integer tot_not) {
        this.tot_not = tot_not;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    /**
     * Because this is a non-static inner class, an instance can only be made through an existing
     * Login, as in login.new googleBillingTokenDetls().
     */
    public class googleBillingTokenDetls{
        /**
         * isLifetimePlan is an int, so it reads 0 when never set, while token and valPeriod read
         * null.
         */
        private int isLifetimePlan;
        private String token, valPeriod;
        public int getIsLifetimePlan() {
            return isLifetimePlan;
        }

        public String getToken() {
            return token;
        }

        public String getValPeriod() {
            return valPeriod;
        }

        public void setIsLifetimePlan(int isLifetimePlan) {
            this.isLifetimePlan = isLifetimePlan;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setValPeriod(String valPeriod) {
            this.valPeriod = valPeriod;
        }
    }
}
