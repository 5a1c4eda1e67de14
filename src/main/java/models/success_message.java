/*
 * Mutable holder for just a message and an Integer success code, each with a plain getter and
 * setter.
 */
package models;

public class success_message {
    private String message;
    private Integer success;

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

}
