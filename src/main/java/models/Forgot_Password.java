/*
 * Mutable holder for an email_id alongside message, success and time fields, with a plain getter
 * and setter for each.
 */
package models;

public class Forgot_Password {
    private String email_id;
    private String message;
    /**
     * Integer rather than int, so an unset success reads back as null, not 0.
     */
    private Integer success;
    private String time;

    public String getEmail_id() {
        return email_id;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public String getTime() {
        return time;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
