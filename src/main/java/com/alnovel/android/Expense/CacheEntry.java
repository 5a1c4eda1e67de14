package com.alnovel.android.Expense;

/**
 * What App.cache holds for each friend, keyed by the friend's number: the nickname given when the
 * friend was added, the friend's own user name, the name in the phone's contacts (stored as
 * contactName by the main list and as displayName by the chat screen), and whether the friend was
 * invited rather than already on the app (invited 1).
 */
public class CacheEntry {
    private String nickName;
    private String userName;
    private String contactName;
    private String displayName;
    private int invited;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getInvited() {
        return invited;
    }

    public void setInvited(int invited) {
        this.invited = invited;
    }

    /**
     * The name the friend goes by on the app: the nickname when one was given, else the friend's
     * own user name (fetched by ExpenseMainActivity.fetchMissingFriends when both are missing).
     */
    public String getAlias() {
        if (nickName != null && !nickName.isEmpty()) {
            return nickName;
        }
        return userName;
    }
}
