/*
 * Holds the fields shared by expense requests; AddExpenseReq extends it with its own integers. The
 * split entries reuse the GetExpensesSettl.UserPaidSplitObjRes response type, so a request can
 * carry the same split objects a response holds.
 */
package com.alnovel.android.Networking.models;

import com.alnovel.android.Networking.Response.GetExpensesSettl;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 * This class has common expense data models for expense requests
 ********************************************************************************/
public class ExpenseDataReq {
    //Properties common to expense requests
    private String currencyCode;
    private String desc;
    /**
     * Starts as an empty ArrayList, so getPaidSplits returns an empty list rather than null until
     * setPaidSplits replaces it, and that setter accepts null.
     */
    private List<GetExpensesSettl.UserPaidSplitObjRes> paidSplits = new ArrayList<>();
    private String uid;
    /**
     * No default, so this stays null until setUserSplit is called.
     */
    private GetExpensesSettl.UserPaidSplitObjRes userSplit;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDesc() {
        return desc;
    }

    public List<GetExpensesSettl.UserPaidSplitObjRes> getPaidSplits() {
        return paidSplits;
    }

    public String getUid() {
        return uid;
    }

    public GetExpensesSettl.UserPaidSplitObjRes getUserSplit() {
        return userSplit;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPaidSplits(List<GetExpensesSettl.UserPaidSplitObjRes> paidSplits) {
        this.paidSplits = paidSplits;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserSplit(GetExpensesSettl.UserPaidSplitObjRes userSplit) {
        this.userSplit = userSplit;
    }
}
