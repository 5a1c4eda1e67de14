/*
 * Holds a membership plan together with a checked flag and a discount string; it only stores and
 * returns these values, with no checks or conversion.
 */
package com.alnovel.android.Adapters.models;

import models.MembershipPlans;

public class MembershipPlansModel {
    boolean checked = false;
    MembershipPlans membershipPlans;
    /**
     * Starts as an empty string rather than null, so callers that read it before any set still get
     * a string.
     */
    private String discount_percent = "";

    public String getDiscount_percent() {
        return discount_percent;
    }

    public void setDiscount_percent(String discount_percent) {
        this.discount_percent = discount_percent;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public MembershipPlans getMembershipPlans() {
        return membershipPlans;
    }

    public void setMembershipPlans(MembershipPlans membershipPlans) {
        this.membershipPlans = membershipPlans;
    }
}
