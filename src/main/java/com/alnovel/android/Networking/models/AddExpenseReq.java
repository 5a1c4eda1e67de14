/*
 * Holds the two integer fields an add-expense request carries on top of those inherited from
 * ExpenseDataReq. Each getter and setter reads or writes one field directly, and both fields stay
 * 0 until set.
 */
package com.alnovel.android.Networking.models;

public class AddExpenseReq extends ExpenseDataReq{

    //Properties specific to add expense request
    private int first_trans;
    private int userExpProgFirstRec;

    public int getFirst_trans() {
        return first_trans;
    }

    public int getUserExpProgFirstRec() {
        return userExpProgFirstRec;
    }

    public void setFirst_trans(int first_trans) {
        this.first_trans = first_trans;
    }

    public void setUserExpProgFirstRec(int userExpProgFirstRec) {
        this.userExpProgFirstRec = userExpProgFirstRec;
    }
}
