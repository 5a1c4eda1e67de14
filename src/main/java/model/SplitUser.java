package model;

/**
 * One person's row on the two-person expense form: who it is, what they paid and what their share
 * is. The list travels as JSON between AddExpenseActivity and EditPaidSplitAmountFragment, so the
 * flags have one field each, whichever of their two names the caller uses.
 */
public class SplitUser {

    private String name;
    private String userId;
    private String paidAmount;
    private String splitAmount;
    private boolean paid;
    private boolean split;

    public SplitUser() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getSplitAmount() {
        return splitAmount;
    }

    public void setSplitAmount(String splitAmount) {
        this.splitAmount = splitAmount;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isPaidSelected() {
        return paid;
    }

    public void setPaidSelected(boolean paidSelected) {
        this.paid = paidSelected;
    }

    public boolean isSplitSelected() {
        return split;
    }

    public void setSplitSelected(boolean splitSelected) {
        this.split = splitSelected;
    }
}
