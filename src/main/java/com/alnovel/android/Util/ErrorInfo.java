package com.alnovel.android.Util;

/**
 * The heading, sub-heading and code of an error screen, as BaseActivity.buildError fills them.
 */
public class ErrorInfo {

    private String heading;
    private String subHeading;
    private int code;

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getSubHeading() {
        return subHeading;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
