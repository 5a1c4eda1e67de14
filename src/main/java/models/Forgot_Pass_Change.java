/*
 * Mutable holder for a message, a success code and a time string, each read and written through
 * plain getters and setters; success is an Integer, so it stays null until set.
 */
package models;

public class Forgot_Pass_Change {
    private String message;
    private Integer success;
    private String time;

    public String getMessage() {
        return message;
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

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
