package model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.ExpenseDataModel.SplitObj;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.util.Currency;
import java.util.Date;
import java.util.Map;

/**
 * One row of the main expense list and of the friend search. A friend row holds the friend's id,
 * the latest entry between the two of you (type 0 expense, 1 payment, -1 none yet) and the balance
 * per currency. headerType 1 is the list header and 2 to 5 the empty, error and loading cards.
 */
public class ExpenseItem {
    private String userId;
    private Date timeAt;
    private int headerType;
    private int type = -1;
    private String desc;
    private String settlCreatedBy;
    private String settlUpdBy;
    private int closed;
    private String delBy;
    private SplitObj splitObj;
    private String to;
    private String by;
    private String amount;
    private CharSequence amountText;
    private int oweStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getTimeAt() {
        return timeAt;
    }

    public void setTimeAt(Date timeAt) {
        this.timeAt = timeAt;
    }

    public int getItemType() {
        return headerType;
    }

    public void setHeaderType(int headerType) {
        this.headerType = headerType;
    }

    public int getLastActivityType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSettlCreatedBy(String settlCreatedBy) {
        this.settlCreatedBy = settlCreatedBy;
    }

    public void setSettlUpdBy(String settlUpdBy) {
        this.settlUpdBy = settlUpdBy;
    }

    public int getClearStatus() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public void setDelBy(String delBy) {
        this.delBy = delBy;
    }

    /**
     * The split of the latest entry; its createdBy tells who added an expense.
     */
    public SplitObj getLastExpense() {
        return splitObj;
    }

    public void setSplitObj(SplitObj splitObj) {
        this.splitObj = splitObj;
    }

    /**
     * The receiver of the latest payment: the friend's id when you paid them.
     */
    public String getPaidBy() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setBy(String by) {
        this.by = by;
    }

    /**
     * null until setAmounts has run, so rows without any entry show no amount.
     */
    public String getAmount() {
        return amount;
    }

    public CharSequence getAmountText() {
        return amountText;
    }

    /**
     * 0 all settled, -1 you have to pay, 1 you have to take, 2 both (in different currencies).
     */
    public int getOweStatus() {
        return oweStatus;
    }

    /**
     * Takes the balance per currency code in minor units, negative where you have to pay, and
     * builds the amount text ("₹ 12.50 + $ 3.00"), the pay parts red and the take parts green.
     */
    public void setAmounts(Map<String, Integer> amounts, Utils utils, Context context) {
        NameFormatter formatter = new NameFormatter();
        SpannableStringBuilder text = new SpannableStringBuilder();
        boolean pay = false, take = false;
        for (Map.Entry<String, Integer> entry : amounts.entrySet()) {
            int cents = entry.getValue();
            if (text.length() > 0) {
                text.append(" + ");
            }
            int start = text.length();
            text.append(Currency.getInstance(entry.getKey()).getSymbol()).append(" ").append(utils.formatAmount(formatter.formatCents(cents)));
            if (cents != 0) {
                int color = ContextCompat.getColor(context, cents < 0 ? R.color.transaction_failed : R.color.transaction_success);
                text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pay |= cents < 0;
            take |= cents > 0;
        }
        amount = text.toString();
        amountText = text;
        oweStatus = pay && take ? 2 : pay ? -1 : take ? 1 : 0;
    }
}
