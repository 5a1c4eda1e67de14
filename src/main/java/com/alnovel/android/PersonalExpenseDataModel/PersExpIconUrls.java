package com.alnovel.android.PersonalExpenseDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One personal-expense category icon: its name, SVG url, type (expense or income) and the
 * category names it stands for.
 */
public class PersExpIconUrls {

    private String name;
    private String url;
    private int type;
    private boolean checked;
    /**
     * Never null: callers walk it without a check.
     */
    private List<String> cat = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<String> getCat() {
        return cat;
    }

    public void setCat(List cat) {
        this.cat = cat;
    }
}
