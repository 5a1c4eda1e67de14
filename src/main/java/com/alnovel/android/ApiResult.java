/*
 * Holds an API outcome's title, detail, numeric code and success flag; code has no setter, is
 * package-private and defaults to 0, and success defaults to false.
 */
package com.alnovel.android;

public class ApiResult {
    private String title;
    private String detail;
    int code = 0;
    boolean success = false;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
