/*
 * Holds a reply listing userNames as UserObj entries, together with a message and a nullable
 * Integer success code.
 */
package com.alnovel.android.Networking.Response;

import com.alnovel.android.ExpenseDataModel.UserObj;

import java.util.ArrayList;
import java.util.List;

public class GetFriendsNames {

    /**
     * Starts empty, so getUserNames is not null unless setUserNames is given null. The getter
     * returns this same list.
     */
    private List<UserObj> userNames = new ArrayList<>();
    private String message;
    private Integer success;

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public List<UserObj> getUserNames() {
        return userNames;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public void setUserNames(List<UserObj> userNames) {
        this.userNames = userNames;
    }
}
