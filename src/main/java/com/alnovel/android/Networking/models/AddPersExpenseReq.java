/*
 * Adds one integer field, userPersExpProgFirstRec, to the personal expense fields of
 * Pers_Expenses; it stays 0 until its setter runs.
 */
package com.alnovel.android.Networking.models;

public class AddPersExpenseReq extends Pers_Expenses{

    private int userPersExpProgFirstRec;

    public int getUserPersExpProgFirstRec() {
        return userPersExpProgFirstRec;
    }

    public void setUserPersExpProgFirstRec(int userPersExpProgFirstRec) {
        this.userPersExpProgFirstRec = userPersExpProgFirstRec;
    }
}
