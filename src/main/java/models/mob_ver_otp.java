/*
 * Mutable holder for a message, a mobVerToken string, an Integer success code and a time string,
 * each with a plain getter and setter.
 */
package models;

public class mob_ver_otp {
    private String message, mobVerToken;
    /**
     * Integer, so an unset success reads as null rather than 0.
     */
    private Integer success;
    private String time;

    public String getMessage() {
        return message;
    }

    public String getMobVerToken() {
        return mobVerToken;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getTime() {
        return time;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMobVerToken(String mobVerToken) {
        this.mobVerToken = mobVerToken;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
