/*
 * Holds a reply carrying a list of Pers_Expenses with a message, and stores the success code as a
 * primitive int.
 */
package com.alnovel.android.Networking.Response;

import com.alnovel.android.Networking.models.Pers_Expenses;

import java.util.ArrayList;
import java.util.List;

public class GetPersExpense {
    private String message;
    private int success;
    private List<Pers_Expenses> pers_expenses = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public List<Pers_Expenses> getPers_expenses() {
        return pers_expenses;
    }

    /**
     * Boxes the stored int, so it never returns null.
     */
    public Integer getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPers_expenses(List<Pers_Expenses> pers_expenses) {
        this.pers_expenses = pers_expenses;
    }

    /**
     * A call with an int argument picks this overload over setSuccess(Integer), since an exact
     * primitive match is chosen before boxing is tried.
     */
    public void setSuccess(int success) {
        this.success = success;
    }

    /**
     * Unboxes its argument, so a null argument throws NullPointerException.
     */
    public void setSuccess(Integer integer) {
        success = integer;
    }
}
