package com.alnovel.android.Networking.Response;

public class GetCountryFromTimezone {

    private Integer success;
    private String message;
    /**
     * ISO 3166 country code of the time zone, e.g. "IN".
     */
    private String country;

    public Integer getSuccess() {
        return success;
    }

    public String getCountry() {
        return country;
    }
}
