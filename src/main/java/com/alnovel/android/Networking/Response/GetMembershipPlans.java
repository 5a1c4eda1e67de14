/*
 * Holds a reply carrying a list of MembershipPlans, together with a message and a nullable Integer
 * success code.
 */
package com.alnovel.android.Networking.Response;

import java.util.ArrayList;
import java.util.List;

import models.MembershipPlans;

public class GetMembershipPlans {
    /**
     * Starts as an empty list, so getMembershipPlans is not null unless setMembershipPlans is
     * given null. The getter returns the list itself, not a copy.
     */
    private List<MembershipPlans> membershipPlans = new ArrayList<>();
    private String message;
    private Integer success;

    public List<MembershipPlans> getMembershipPlans() {
        return membershipPlans;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setMembershipPlans(List<MembershipPlans> membershipPlans) {
        this.membershipPlans = membershipPlans;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
