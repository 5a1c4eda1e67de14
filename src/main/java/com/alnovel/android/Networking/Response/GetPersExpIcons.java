/*
 * Holds a reply carrying a list of PersExpIconUrls, a message, an int success and
 * persExpIconsVers. Here success is a primitive int in both getter and setter, so it reads 0 when
 * never set and never null.
 */
package com.alnovel.android.Networking.Response;

import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;

import java.util.ArrayList;
import java.util.List;

public class GetPersExpIcons {
    /**
     * Starts empty, so getIconUrlsList is not null unless setIconUrlsList is given null.
     */
    private List<PersExpIconUrls> iconUrlsList = new ArrayList<>();
    private String message;
    private int success;
    /**
     * Defaults to 0, the same default as the persExpIconsVers field in AppInit.
     */
    private int persExpIconsVers=0;

    public List<PersExpIconUrls> getIconUrlsList() {
        return iconUrlsList;
    }

    public String getMessage() {
        return message;
    }

    public int getPersExpIconsVers() {
        return persExpIconsVers;
    }

    public int getSuccess() {
        return success;
    }

    public void setIconUrlsList(List<PersExpIconUrls> iconUrlsList) {
        this.iconUrlsList = iconUrlsList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPersExpIconsVers(int persExpIconsVers) {
        this.persExpIconsVers = persExpIconsVers;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
