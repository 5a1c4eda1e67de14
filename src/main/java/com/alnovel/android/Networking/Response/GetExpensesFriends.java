/*
 * Holds a reply listing friends as UserObj entries, together with a message and a nullable Integer
 * success code.
 */
package com.alnovel.android.Networking.Response;

import com.alnovel.android.ExpenseDataModel.UserObj;

import java.util.ArrayList;
import java.util.List;

public class GetExpensesFriends {
    private String message;
    private Integer success;
    /**
     * Starts empty, so getFriends is not null unless setFriends is given null. The getter returns
     * this same list, not a copy.
     */
    private List<UserObj> friends = new ArrayList<>();

    public List<UserObj> getFriends() {
        return friends;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setFriends(List<UserObj> friends) {
        this.friends = friends;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
