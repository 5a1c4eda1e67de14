/*
 * Mutable holder for a message, an Integer success code and a time string, exposed through plain
 * getters and setters; unset fields read as null.
 */
package models;

public class Mob_Ver {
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
