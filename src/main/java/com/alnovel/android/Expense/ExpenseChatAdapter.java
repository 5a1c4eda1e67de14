/*
 * Renders a chat-style list of expense and settlement records in a RecyclerView. getItemViewType
 * sorts each ExpenseSettlementObj into one of five card kinds by its record type, closed flag and
 * creator. onCreateViewHolder inflates the matching holder, and the bind methods fill it; the
 * payload overload refreshes a card in place after an edit or a delete. Each open card can expand
 * a paid/split breakdown, which toggleSplitDetails builds from the record's own splits for
 * expenses or from buildSplitList for settlements. The open state is a clicked flag stored on the
 * record, so it follows the data rather than the recycled view. The userId passed in and the
 * mobileNo read from preferences are matched against record id fields throughout, and setItems
 * must run before the list is measured.
 */
package com.alnovel.android.Expense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.App;
import com.alnovel.android.ExpenseDataModel.ClosedCurrencyAmount;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import io.realm.RealmList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Every bind and click path casts the list element to ExpenseSettlementObj, so the list is
 * expected to hold only those records, of record type 0 or 1.
 */
public class ExpenseChatAdapter extends RecyclerView.Adapter {
    /**
     * userId comes from the constructor and mobileNo from the stored "mobile_no" preference. Both
     * are compared with equals against the createdBy, to, by and user_id values of records, so
     * they must use the same id form as those fields.
     */
    String userId = "", mobileNo = "";
    /**
     * Set only through setItems, which keeps the caller's list object itself. Changes the caller
     * makes to it show up on the next bind and need the matching RecyclerView notify call.
     */
    List items;
    boolean isActive = true;
    AppCompatActivity activity;
    String sourceTitle;
    Typeface bodyTypeface, boldTypeface;
    private Context context;
    int selectedIndex = RecyclerView.NO_POSITION, hoveredIndex = RecyclerView.NO_POSITION;
    Utils utils;
    NameFormatter expenseHelper;
    /**
     * Holds the sheet created by the latest delete tap, or the instance made in the constructor
     * before any delete tap.
     */
    BaseBottomSheetDialogFragment bottomSheetFragment;
    App app;
    /**
     * The field is static but is written by each constructor call, so the most recently created
     * adapter sets the value every instance sees.
     */
    static String packageName;

    /**
     * Context supplies resources, inflation and the App instance. The device number is read once
     * here from the App's customPrefs, so a later change to that preference is not seen by code
     * that uses mobileNo.
     */
    public ExpenseChatAdapter(Context context, Typeface typefaceBody, Typeface boldTypeface, AppCompatActivity activity, String userId) {
        this.context = context;
        this.bodyTypeface = typefaceBody;
        this.sourceTitle = sourceTitle;
        this.activity = activity;
        this.boldTypeface = boldTypeface;
        this.utils = new Utils();
        this.userId = userId;
        this.packageName = context.getPackageName();
        // The cast requires the application class to be App; bind code reads customPrefs and
        // passes app to every display-name lookup.
        this.app = (App) context.getApplicationContext();
        this.expenseHelper = new NameFormatter();
        this.bottomSheetFragment = new BaseBottomSheetDialogFragment();
        this.mobileNo = (String) app.customPrefs.get("mobile_no", "");
    }

    /**
     * getItemCount and every bind read this list directly, so it must be non-null before the
     * RecyclerView lays out, and positions handed to bind and click code are taken as valid
     * indexes into it.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Expense records (type 0) and settlement records (type 1) follow one rule: closed records map
     * to 5, and otherwise the creator decides. For example, an open expense whose split creator
     * equals userId gives 2, which onCreateViewHolder pairs with OtherUserExpenseViewHolder, while
     * any other creator gives 1 and UserExpenseViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // An element that is not an ExpenseSettlementObj, or a record whose type is neither 0 nor
        // 1, falls through to -1.
        if (items.get(position) instanceof ExpenseSettlementObj) {
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            if (obj.getType() == 0) {
                // The closed check runs before the creator check, so a closed record always gets
                // the summary card, even when its creator matches userId.
                if (obj.getClosed() == 1) {
                    return 5;
                } else if (obj.getSplitObj().getCreatedBy().equals(userId)) {
                    // For an open expense, getSplitObj and its getCreatedBy must be non-null,
                    // since equals is called on the creator value.
                    return 2;
                } else {
                    return 1;
                }
            } else if (obj.getType() == 1) {
                // Settlements use the same order with 4 and 3, but the creator comes from
                // getSettlCreatedBy rather than from the split object; it must be non-null for
                // open settlements.
                if (obj.getClosed() == 1) {
                    return 5;
                } else if (obj.getSettlCreatedBy().equals(userId)) {
                    return 4;
                } else {
                    return 3;
                }
            }
        }
        return -1;
    }

    /**
     * The type numbers here must agree with getItemViewType and with the switch in
     * onBindViewHolder. The holder class picked here decides which bind method, labels and click
     * actions a card gets.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case 0:
                View v0 = inflater.inflate(R.layout.blank_layout, parent, false);
                viewHolder = new BlankViewHolder(v0);
                break;

            // Types 1 to 4 all inflate chat_expense_right_item and differ only in the holder class
            // that wraps the view, so each holder looks up the same view ids.
            case 1:
                View v1 = inflater.inflate(R.layout.chat_expense_right_item, parent, false);
                viewHolder = new UserExpenseViewHolder(v1);
                break;

            case 2:
                View v2 = inflater.inflate(R.layout.chat_expense_right_item, parent, false);
                viewHolder = new OtherUserExpenseViewHolder(v2);
                break;

            case 3:
                View v3 = inflater.inflate(R.layout.chat_expense_right_item, parent, false);
                viewHolder = new UserSettleViewHolder(v3);
                break;

            case 4:
                View v4 = inflater.inflate(R.layout.chat_expense_right_item, parent, false);
                viewHolder = new OtherUserSettleViewHolder(v4);
                break;

            // Closed records use their own layout, expense_settle_closed_item, whose ids
            // ClosedSettleViewHolder looks up.
            case 5:
                View v5 = inflater.inflate(R.layout.expense_settle_closed_item, parent, false);
                viewHolder = new ClosedSettleViewHolder(v5);
                break;

            case 6:
                View v6 = inflater.inflate(R.layout.error_layout_type_2, parent, false);
                viewHolder = new ErrorViewHolder(v6);
                break;

        }
        return viewHolder;
    }

    /**
     * Each element of the list gets exactly one card, so the count is the plain list size.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The switch reads the holder's view type rather than recomputing it from the item, so the
     * bind method always matches the holder class created for that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                BlankViewHolder blankViewHolder = (BlankViewHolder) holder;
                bindBlankViewHolder();
                break;

            case 1:
                UserExpenseViewHolder userExpenseViewHolder = (UserExpenseViewHolder) holder;
                bindUserExpenseViewHolder(userExpenseViewHolder, position);
                break;

            case 2:
                OtherUserExpenseViewHolder otherUserExpenseViewHolder = (OtherUserExpenseViewHolder) holder;
                bindOtherUserExpenseViewHolder(otherUserExpenseViewHolder, position);
                break;

            case 3:
                UserSettleViewHolder userSettleViewHolder = (UserSettleViewHolder) holder;
                bindUserSettleViewHolder(userSettleViewHolder, position);
                break;

            case 4:
                OtherUserSettleViewHolder otherUserSettleViewHolder = (OtherUserSettleViewHolder) holder;
                bindOtherUserSettleViewHolder(otherUserSettleViewHolder, position);
                break;

            case 5:
                ClosedSettleViewHolder closedSettleViewHolder = (ClosedSettleViewHolder) holder;
                bindClosedViewHolder(closedSettleViewHolder, position);
                break;

            case 6:
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
                bindErrorViewHolder(errorViewHolder);
                break;
        }
    }

    /**
     * Partial rebind path. A non-empty payload list is read only at index 0, which must be an
     * ArrayList whose first element is an Integer change code. A payload of any other shape leaves
     * the card as it was.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (!payloads.isEmpty()) {
            // The record is cast before the holder type is checked, so the item at this position
            // must already be the updated ExpenseSettlementObj when the payload notification is
            // sent.
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            // The first value of the payload list is 1 for a deleted record, anything else for an edited one
            if (holder instanceof UserExpenseViewHolder) {
                if (payloads.get(0) instanceof ArrayList) {
                    // The code is unboxed through an Integer cast, so the sender must put an
                    // Integer first in the list, not another number type.
                    int change = (Integer) ((ArrayList) payloads.get(0)).get(0);
                    UserExpenseViewHolder userExpenseViewHolder = (UserExpenseViewHolder) holder;
                    // For a delete the card stays on screen but drops to half opacity and hides
                    // its edit/delete controls. The footer shows the deleter's first name and the
                    // update time, while the title, amount and breakdown keep what they last
                    // showed.
                    if (change == 1) {
                        userExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
                        userExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        userExpenseViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
                        userExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        userExpenseViewHolder.editDelLayout.setVisibility(View.GONE);
                        userExpenseViewHolder.firstLayout.setAlpha(0.5f);
                    } else {
                        // For an edit every visible field is refreshed from the record: the title,
                        // the paid-by line, the balance, the "Edited by" footer and an expanded
                        // breakdown.
                        if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                            userExpenseViewHolder.sendTitle.setText(obj.getDesc());
                            userExpenseViewHolder.sendTitle.setVisibility(View.VISIBLE);
                        } else {
                            userExpenseViewHolder.sendTitle.setVisibility(View.GONE);
                        }
                        setPaidByText(userExpenseViewHolder, obj);
                        // The balance is recomputed from the same paid splits a full bind uses, so
                        // an edit that changes amounts updates the figure, its colour, the status
                        // label and the icon together.
                        updateBalanceViews(obj.getSplitObj().getPaidSplits(), userExpenseViewHolder.amount, userExpenseViewHolder.oweStatus, userExpenseViewHolder.image, obj.getCurrencyCode());
                        userExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                        userExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        userExpenseViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getUpdBy())));
                        userExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        // Setting clicked to 0 first forces the open branch of toggleSplitDetails.
                        // That branch clears the old rows, rebuilds them from the edited splits
                        // and sets clicked to 1, so after an edit payload the card is expanded
                        // even if it was collapsed before.
                        obj.setClicked(0);
                        toggleSplitDetails(userExpenseViewHolder, obj.getSplitObj().getPaidSplits(), userExpenseViewHolder.getAdapterPosition(), obj);
                        // Restores full opacity in case the card was dimmed by an earlier delete
                        // payload.
                        userExpenseViewHolder.firstLayout.setAlpha(1f);
                    }
                }
            } else if (holder instanceof OtherUserExpenseViewHolder) {
                // Same delete and edit handling for the type 2 holder. Its delete branch also
                // makes updatedLayout visible, which the type 1 branch above leaves as it was.
                if (payloads.get(0) instanceof ArrayList) {
                    int change = (Integer) ((ArrayList) payloads.get(0)).get(0);
                    OtherUserExpenseViewHolder otherUserExpenseViewHolder = (OtherUserExpenseViewHolder) holder;
                    if (change == 1) {
                        otherUserExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
                        otherUserExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                        otherUserExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        otherUserExpenseViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
                        otherUserExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        otherUserExpenseViewHolder.editDelLayout.setVisibility(View.GONE);
                        otherUserExpenseViewHolder.firstLayout.setAlpha(0.5f);
                    } else {
                        if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                            otherUserExpenseViewHolder.sendTitle.setText(obj.getDesc());
                            otherUserExpenseViewHolder.sendTitle.setVisibility(View.VISIBLE);
                        } else {
                            otherUserExpenseViewHolder.sendTitle.setVisibility(View.GONE);
                        }
                        setPaidByText(otherUserExpenseViewHolder, obj);
                        updateBalanceViews(obj.getSplitObj().getPaidSplits(), otherUserExpenseViewHolder.amount, otherUserExpenseViewHolder.oweStatus, otherUserExpenseViewHolder.image, obj.getCurrencyCode());
                        otherUserExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                        otherUserExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        otherUserExpenseViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getUpdBy())));
                        otherUserExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        obj.setClicked(0);
                        toggleSplitDetails(otherUserExpenseViewHolder, obj.getSplitObj().getPaidSplits(), otherUserExpenseViewHolder.getAdapterPosition(), obj);
                        otherUserExpenseViewHolder.firstLayout.setAlpha(1f);
                    }
                }
            } else if (holder instanceof UserSettleViewHolder) {
                // Settlement cards refresh like expense cards, with three differences: the
                // breakdown comes from buildSplitList, the editor comes from getSettlUpdBy, and
                // setSettleByText replaces setPaidByText. updateBalanceViews is not called here;
                // the amount line is set to the settled sum below instead.
                if (payloads.get(0) instanceof ArrayList) {
                    int change = (Integer) ((ArrayList) payloads.get(0)).get(0);
                    UserSettleViewHolder userSettleViewHolder = (UserSettleViewHolder) holder;
                    if (change == 1) {
                        userSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
                        userSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                        userSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        userSettleViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
                        userSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        userSettleViewHolder.editDelLayout.setVisibility(View.GONE);
                        userSettleViewHolder.firstLayout.setAlpha(0.5f);
                    } else {
                        if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                            userSettleViewHolder.sendTitle.setText(obj.getDesc());
                            userSettleViewHolder.sendTitle.setVisibility(View.VISIBLE);
                        } else {
                            userSettleViewHolder.sendTitle.setVisibility(View.GONE);
                        }
                        setSettleByText(userSettleViewHolder, obj);
                        userSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                        userSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
                        userSettleViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlUpdBy())));
                        userSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                        obj.setClicked(0);
                        // The two-row list is rebuilt from the record's current amount and to
                        // field, so the expanded rows show the edited figures.
                        toggleSplitDetails(userSettleViewHolder, buildSplitList(obj), userSettleViewHolder.getAdapterPosition(), obj);
                        // Currency.getInstance throws IllegalArgumentException for a code that is
                        // not an ISO 4217 code, so getCurrencyCode must return a valid code. The
                        // symbol returned depends on the device's default locale.
                        String symbol = Currency.getInstance(obj.getCurrencyCode()).getSymbol();
                        // The settled amount goes to formatCents with its sign as stored. Only the
                        // breakdown rows, through buildSplitList, use its absolute value.
                        userSettleViewHolder.amount.setText(symbol + " " + utils.formatAmount(expenseHelper.formatCents(obj.getAmount())));
                        userSettleViewHolder.firstLayout.setAlpha(1f);
                    }
                }
            } else if (holder instanceof OtherUserSettleViewHolder && payloads.get(0) instanceof ArrayList) {
                // This branch tests the ArrayList shape in the same condition as the holder type,
                // so a payload of another shape skips it, as in the other branches.
                int change = (Integer) ((ArrayList) payloads.get(0)).get(0);
                OtherUserSettleViewHolder otherUserSettleViewHolder = (OtherUserSettleViewHolder) holder;
                if (change == 1) {
                    otherUserSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
                    otherUserSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                    otherUserSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
                    otherUserSettleViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
                    otherUserSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                    otherUserSettleViewHolder.editDelLayout.setVisibility(View.GONE);
                    otherUserSettleViewHolder.firstLayout.setAlpha(0.5f);
                } else {
                    if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                        otherUserSettleViewHolder.sendTitle.setText(obj.getDesc());
                        otherUserSettleViewHolder.sendTitle.setVisibility(View.VISIBLE);
                    } else {
                        otherUserSettleViewHolder.sendTitle.setVisibility(View.GONE);
                    }
                    setSettleByText(otherUserSettleViewHolder, obj);
                    otherUserSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
                    otherUserSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
                    otherUserSettleViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlUpdBy())));
                    otherUserSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
                    obj.setClicked(0);
                    toggleSplitDetails(otherUserSettleViewHolder, buildSplitList(obj), otherUserSettleViewHolder.getAdapterPosition(), obj);
                    String symbol = Currency.getInstance(obj.getCurrencyCode()).getSymbol();
                    otherUserSettleViewHolder.amount.setText(symbol + " " + utils.formatAmount(expenseHelper.formatCents(obj.getAmount())));
                    otherUserSettleViewHolder.firstLayout.setAlpha(1f);
                }
            }
        } else {
            // Passing the empty payload list to super makes RecyclerView run the full bind in the
            // two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * BlankViewHolder has no views to fill, so there is nothing to bind.
     */
    public void bindBlankViewHolder() {

    }

    /**
     * Sets two fixed message texts; the record at the position is not read.
     */
    public void bindErrorViewHolder(ErrorViewHolder holder) {
        holder.errorText.setText("Not on Tallyo");
        holder.errorText2.setText("Invite user on Tallyo");
    }

    /**
     * Builds the summary card for a closed record. The title is the settlement creator's first
     * name plus " Cleared Up". styleText covers only the characters of that name, from index 0 to
     * its length, so both name lookups must return the same text.
     */
    public void bindClosedViewHolder(ClosedSettleViewHolder viewHolder, int position) {
        ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
        String title = expenseHelper.firstWord(expenseHelper.resolveDisplayName(app,obj.getSettlCreatedBy())) + " Cleared Up";
        viewHolder.closedTitle.setText(utils.styleText(title, 0, expenseHelper.firstWord(expenseHelper.resolveDisplayName(app,obj.getSettlCreatedBy())).length(), Color.parseColor("#765ee9"), bodyTypeface, 4));
        viewHolder.time.setText(utils.formatDate(obj.getTimeAt()));
        String withPeople = "";
        // Each ClosedCurrencyAmount adds one part: a sign, then the symbol, then the absolute
        // amount. When to equals the device number, a positive amount gets " - ", and a
        // non-positive one gets " + " unless it is the first part; otherwise the signs swap.
        // Example with to not the device number and amounts 500 then -200 in one currency: "S a"
        // then " - S b", giving "With S a - S b".
        for (int j = 0; j < obj.getClosedCurrencyAmount().size(); j++) {
            String symbol = Currency.getInstance(((ClosedCurrencyAmount) obj.getClosedCurrencyAmount().get(j)).getCurrencyCode()).getSymbol();
            // The stored number is re-read on every pass rather than taken from mobileNo, so this
            // card follows the preference's current value.
            String myMobile = (String) app.customPrefs.get("mobile_no", "");
            // A first part that takes " - " keeps it, so the text can start "With  - ", while a
            // first part that would take " + " gets no sign at all.
            if (obj.getTo().equals(myMobile)) {
                if (((ClosedCurrencyAmount) obj.getClosedCurrencyAmount().get(j)).getAmount() > 0) {
                    withPeople = withPeople + " - ";
                } else {
                    if (!withPeople.isEmpty()) {
                        withPeople = withPeople + " + ";
                    }
                }
            } else {
                if (((ClosedCurrencyAmount) obj.getClosedCurrencyAmount().get(j)).getAmount() > 0) {
                    if (!withPeople.isEmpty()) {
                        withPeople = withPeople + " + ";
                    }
                } else {
                    withPeople = withPeople + " - ";
                }
            }
            // Math.abs removes the sign from the amount, because the direction is already carried
            // by the " + " or " - " written before the symbol.
            withPeople = withPeople + symbol + " " + utils.formatAmount(expenseHelper.formatCents(Math.abs(((ClosedCurrencyAmount) obj.getClosedCurrencyAmount().get(j)).getAmount())));
        }
        // "With " is five characters long, which is why styleText below starts at index 5 and
        // styles only the amounts.
        withPeople = "With " + withPeople;
        // The amounts get the same colour, typeface and trailing styleText argument as the name in
        // the title.
        viewHolder.amount.setText(utils.styleText(withPeople, 5, withPeople.length(), Color.parseColor("#765ee9"), bodyTypeface, 4));
    }

    /**
     * Full bind of an expense card. It fills the time, title, creator and paid-by line and the
     * balance, then one of three footer states, then restores the expanded or collapsed state from
     * the record's clicked flag.
     */
    public void bindUserExpenseViewHolder(UserExpenseViewHolder userExpenseViewHolder, int position) {
        ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
        userExpenseViewHolder.time.setText(utils.formatDate(obj.getTimeAt()));

        // A null or empty description hides the title line rather than leaving a blank row. Every
        // expense bind and expense payload path in this class applies the same test.
        if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
            userExpenseViewHolder.sendTitle.setText(obj.getDesc());
            userExpenseViewHolder.sendTitle.setVisibility(View.VISIBLE);
        } else {
            userExpenseViewHolder.sendTitle.setVisibility(View.GONE);
        }

        // Only the first word of the resolved display name is shown, as in every other name label
        // in this adapter.
        userExpenseViewHolder.createdBy.setText(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getCreatedBy())) + " created");

        setPaidByText(userExpenseViewHolder, obj);

        updateBalanceViews(obj.getSplitObj().getPaidSplits(), userExpenseViewHolder.amount, userExpenseViewHolder.oweStatus, userExpenseViewHolder.image, obj.getCurrencyCode());

        // Footer states are tested in order, and a non-empty delBy wins over any updBy. A record
        // that was edited and then deleted therefore shows "Deleted by", is dimmed, and has its
        // edit/delete row hidden.
        if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
            userExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
            userExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            userExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editDelLayout.setVisibility(View.GONE);
            userExpenseViewHolder.firstLayout.setAlpha(0.5f);
        } else if (obj.getSplitObj().getUpdBy() != null && !obj.getSplitObj().getUpdBy().isEmpty()) {
            // An edited record keeps full opacity and its edit/delete row, and gains the editor's
            // first name and the update time.
            userExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getUpdBy())));
            userExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            userExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.firstLayout.setAlpha(1f);
        } else {
            // For a record neither deleted nor edited, the footer texts are cleared as well as
            // hidden, so a recycled holder does not keep an old name or time.
            userExpenseViewHolder.updatedLayout.setVisibility(View.GONE);
            userExpenseViewHolder.editedLayout.setVisibility(View.GONE);
            userExpenseViewHolder.editTime.setText("");
            userExpenseViewHolder.editBy.setText("");
            userExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            userExpenseViewHolder.firstLayout.setAlpha(1f);
        }

        // The clicked flag lives on the record, so a holder recycled onto an expanded record may
        // lack its rows. With no rows, or with two or more, clicked is reset to 0 and
        // toggleSplitDetails rebuilds the rows and sets it back to 1. With exactly one existing
        // row, the rows are kept. Example: a holder that last showed a three-split record has
        // three paid rows and is rebuilt.
        if (obj.getClicked() == 1) {
            userExpenseViewHolder.seeMore.setText("Hide Details");
            userExpenseViewHolder.paidSplitArray.setVisibility(View.VISIBLE);
            userExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            if (userExpenseViewHolder.paidContainer.getChildCount() <= 0) {
                obj.setClicked(0);
                toggleSplitDetails(userExpenseViewHolder, obj.getSplitObj().getPaidSplits(), userExpenseViewHolder.getAdapterPosition(), obj);
            } else if (userExpenseViewHolder.paidContainer.getChildCount() >= 2) {
                obj.setClicked(0);
                toggleSplitDetails(userExpenseViewHolder, obj.getSplitObj().getPaidSplits(), userExpenseViewHolder.getAdapterPosition(), obj);
            }

        } else {
            // Collapsing only hides the breakdown. Any rows stay in the containers until the next
            // open clears them.
            userExpenseViewHolder.seeMore.setText("See Details");
            userExpenseViewHolder.paidSplitArray.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as bindUserExpenseViewHolder, applied to the holder created for view type 2.
     */
    public void bindOtherUserExpenseViewHolder(OtherUserExpenseViewHolder otherUserExpenseViewHolder, int position) {
        ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
        otherUserExpenseViewHolder.time.setText(utils.formatDate(obj.getTimeAt()));

        if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
            otherUserExpenseViewHolder.sendTitle.setText(obj.getDesc());
            otherUserExpenseViewHolder.sendTitle.setVisibility(View.VISIBLE);
        } else {
            otherUserExpenseViewHolder.sendTitle.setVisibility(View.GONE);
        }

        otherUserExpenseViewHolder.createdBy.setText(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getCreatedBy())) + " created");

        setPaidByText(otherUserExpenseViewHolder, obj);

        updateBalanceViews(obj.getSplitObj().getPaidSplits(), otherUserExpenseViewHolder.amount, otherUserExpenseViewHolder.oweStatus, otherUserExpenseViewHolder.image, obj.getCurrencyCode());

        if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
            otherUserExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
            otherUserExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            otherUserExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editDelLayout.setVisibility(View.GONE);
            otherUserExpenseViewHolder.firstLayout.setAlpha(0.5f);
        } else if (obj.getSplitObj().getUpdBy() != null && !obj.getSplitObj().getUpdBy().isEmpty()) {
            otherUserExpenseViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editedLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSplitObj().getUpdBy())));
            otherUserExpenseViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            otherUserExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.firstLayout.setAlpha(1f);
        } else {
            otherUserExpenseViewHolder.updatedLayout.setVisibility(View.GONE);
            otherUserExpenseViewHolder.editedLayout.setVisibility(View.GONE);
            otherUserExpenseViewHolder.editTime.setText("");
            otherUserExpenseViewHolder.editBy.setText("");
            otherUserExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.firstLayout.setAlpha(1f);
        }

        if (obj.getClicked() == 1) {
            otherUserExpenseViewHolder.seeMore.setText("Hide Details");
            otherUserExpenseViewHolder.paidSplitArray.setVisibility(View.VISIBLE);
            otherUserExpenseViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            if (otherUserExpenseViewHolder.paidContainer.getChildCount() <= 0) {
                obj.setClicked(0);
                toggleSplitDetails(otherUserExpenseViewHolder, obj.getSplitObj().getPaidSplits(), otherUserExpenseViewHolder.getAdapterPosition(), obj);
            } else if (otherUserExpenseViewHolder.paidContainer.getChildCount() >= 2) {
                obj.setClicked(0);
                toggleSplitDetails(otherUserExpenseViewHolder, obj.getSplitObj().getPaidSplits(), otherUserExpenseViewHolder.getAdapterPosition(), obj);
            }
        } else {
            otherUserExpenseViewHolder.seeMore.setText("See Details");
            otherUserExpenseViewHolder.paidSplitArray.setVisibility(View.GONE);
        }

    }

    /**
     * Full bind of a settlement card. The description is shown without the null or empty test the
     * expense cards use. The direction text comes from setSettleByText, and the amount line shows
     * the settled sum with the currency symbol rather than a balance.
     */
    public void bindUserSettleViewHolder(UserSettleViewHolder userSettleViewHolder, int position) {
        ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
        // A null description gives an empty title line, since the title is made visible either
        // way.
        userSettleViewHolder.sendTitle.setText(obj.getDesc());
        userSettleViewHolder.sendTitle.setVisibility(View.VISIBLE);

        // setSettleByText leaves the brief text, status and icon untouched when neither direction
        // pattern matches, so those views then keep values from a previous bind.
        setSettleByText(userSettleViewHolder, obj);
        userSettleViewHolder.time.setText(utils.formatDate(obj.getTimeAt()));

        // The same three footer states as expense cards, but the editor comes from getSettlUpdBy.
        if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
            userSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
            userSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            userSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editDelLayout.setVisibility(View.GONE);
            userSettleViewHolder.firstLayout.setAlpha(0.5f);
        } else if (obj.getSettlUpdBy() != null && !obj.getSettlUpdBy().isEmpty()) {
            // The edited state here and the plain state below also force linearLayout visible,
            // which the deleted state does not touch.
            userSettleViewHolder.linearLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlUpdBy())));
            userSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            userSettleViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.firstLayout.setAlpha(1f);
        } else {
            userSettleViewHolder.linearLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            userSettleViewHolder.updatedLayout.setVisibility(View.GONE);
            userSettleViewHolder.editedLayout.setVisibility(View.GONE);
            userSettleViewHolder.editBy.setText("");
            userSettleViewHolder.editTime.setText("");
            userSettleViewHolder.firstLayout.setAlpha(1f);
        }

        // The expand state is restored as for expenses, but the rows come from buildSplitList.
        // That list always yields two paid rows and two split rows, so a holder already showing a
        // breakdown hits the two-or-more branch and is rebuilt on every bind while expanded.
        if (obj.getClicked() == 1) {
            userSettleViewHolder.seeMore.setText("Hide Details");
            userSettleViewHolder.paidSplitArray.setVisibility(View.VISIBLE);
            userSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            if (userSettleViewHolder.paidContainer.getChildCount() <= 0) {
                obj.setClicked(0);
                toggleSplitDetails(userSettleViewHolder, buildSplitList(obj), userSettleViewHolder.getAdapterPosition(), obj);
            } else if (userSettleViewHolder.paidContainer.getChildCount() >= 2) {
                obj.setClicked(0);
                toggleSplitDetails(userSettleViewHolder, buildSplitList(obj), userSettleViewHolder.getAdapterPosition(), obj);
            }
        } else {
            userSettleViewHolder.seeMore.setText("See Details");
            userSettleViewHolder.paidSplitArray.setVisibility(View.GONE);
        }

        // The creator label and the amount are set after the expand logic, and neither depends on
        // it.
        userSettleViewHolder.createdBy.setText(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlCreatedBy())) + " created");
        String symbol = Currency.getInstance(obj.getCurrencyCode()).getSymbol();
        userSettleViewHolder.amount.setText(symbol + " " + utils.formatAmount(expenseHelper.formatCents(obj.getAmount())));
    }

    /**
     * Same steps as bindUserSettleViewHolder, applied to the holder created for view type 4.
     */
    public void bindOtherUserSettleViewHolder(OtherUserSettleViewHolder otherUserSettleViewHolder, int position) {
        ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
        otherUserSettleViewHolder.sendTitle.setText(obj.getDesc());
        otherUserSettleViewHolder.sendTitle.setVisibility(View.VISIBLE);
        setSettleByText(otherUserSettleViewHolder, obj);
        otherUserSettleViewHolder.time.setText(utils.formatDate(obj.getTimeAt()));

        if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
            otherUserSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editBy.setText("Deleted by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getDelBy())));
            otherUserSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            otherUserSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editDelLayout.setVisibility(View.GONE);
            otherUserSettleViewHolder.firstLayout.setAlpha(0.5f);
        } else if (obj.getSettlUpdBy() != null && !obj.getSettlUpdBy().isEmpty()) {
            otherUserSettleViewHolder.linearLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.updatedLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editedLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editBy.setText("Edited by " + expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlUpdBy())));
            otherUserSettleViewHolder.editTime.setText(utils.formatDate(obj.getUpdatedAt()));
            otherUserSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.firstLayout.setAlpha(1f);
        } else {
            otherUserSettleViewHolder.linearLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.editDelLayout.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.updatedLayout.setVisibility(View.GONE);
            otherUserSettleViewHolder.editedLayout.setVisibility(View.GONE);
            otherUserSettleViewHolder.editBy.setText("");
            otherUserSettleViewHolder.editTime.setText("");
            otherUserSettleViewHolder.firstLayout.setAlpha(1f);
        }

        if (obj.getClicked() == 1) {
            otherUserSettleViewHolder.seeMore.setText("Hide Details");
            otherUserSettleViewHolder.paidSplitArray.setVisibility(View.VISIBLE);
            otherUserSettleViewHolder.sentParentLayout.setVisibility(View.VISIBLE);
            if (otherUserSettleViewHolder.paidContainer.getChildCount() <= 0) {
                obj.setClicked(0);
                toggleSplitDetails(otherUserSettleViewHolder, buildSplitList(obj), otherUserSettleViewHolder.getAdapterPosition(), obj);
            } else if (otherUserSettleViewHolder.paidContainer.getChildCount() >= 2) {
                obj.setClicked(0);
                toggleSplitDetails(otherUserSettleViewHolder, buildSplitList(obj), otherUserSettleViewHolder.getAdapterPosition(), obj);
            }
        } else {
            otherUserSettleViewHolder.seeMore.setText("See Details");
            otherUserSettleViewHolder.paidSplitArray.setVisibility(View.GONE);
        }
        otherUserSettleViewHolder.createdBy.setText(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, obj.getSettlCreatedBy())) + " created");
        String symbol = Currency.getInstance(obj.getCurrencyCode()).getSymbol();
        otherUserSettleViewHolder.amount.setText(symbol + " " + utils.formatAmount(expenseHelper.formatCents(obj.getAmount())));
    }

    // Builds a paid/split pair for a settlement between the current user and the chat partner
    RealmList buildSplitList(ExpenseSettlementObj obj) {
        // Always returns exactly two rows.
        RealmList paidSplits = new RealmList();
        // The stored sign is dropped here, and the paid and split roles are decided from getTo
        // below. Example: -1234 becomes 1234, and dividing by 100 at scale 2 gives 12.34.
        // RoundingMode.UP only changes a value that has more than two decimal places after the
        // division; a whole number divides exactly.
        BigDecimal value = new BigDecimal(obj.getAmount());
        value = value.abs();
        BigDecimal bigDecimal = value.divide(new BigDecimal(100), 2, RoundingMode.UP);

        UserPaidSplitObj paidSplitObj = new UserPaidSplitObj();
        UserPaidSplitObj paidSplitObj2 = new UserPaidSplitObj();
        // If to equals userId, the device number's row is the payer and userId's row carries the
        // split; if to equals mobileNo, the roles swap. If to matches neither, both rows are still
        // added, with no id or amounts set.
        if (obj.getTo().equals(userId)) {
            paidSplitObj.setUser_id(mobileNo);
            paidSplitObj.setPaidAm(bigDecimal.doubleValue());
            paidSplitObj.setSplitAm(0.00);
            paidSplitObj2.setUser_id(userId);
            paidSplitObj2.setPaidAm(0.00);
            paidSplitObj2.setSplitAm(bigDecimal.doubleValue());
        } else if (obj.getTo().equals(mobileNo)) {
            paidSplitObj.setUser_id(mobileNo);
            paidSplitObj.setPaidAm(0.00);
            paidSplitObj.setSplitAm(bigDecimal.doubleValue());
            paidSplitObj2.setUser_id(userId);
            paidSplitObj2.setPaidAm(bigDecimal.doubleValue());
            paidSplitObj2.setSplitAm(0.00);
        }
        // toggleSplitDetails adds rows in list order, so in both matched cases the device number's
        // row appears above userId's row in each container.
        paidSplits.add(paidSplitObj);
        paidSplits.add(paidSplitObj2);

        return paidSplits;
    }

    /**
     * Shows the balance for the row whose user_id equals userId. Each matching row overwrites the
     * views, so with duplicate rows the last one shows. With a null list or no matching row, the
     * amount, status and icon keep their previous content.
     */
    void updateBalanceViews(RealmList paidSplitList, TextView amount, TextView oweStatus, ImageView image, String currency) {
        String symbol;
        if (paidSplitList != null) {
            for (int i = 0; i < paidSplitList.size(); i++) {
                if (((UserPaidSplitObj) paidSplitList.get(i)).getUser_id().equals(userId)) {
                    // Double.compare gives a negative, zero or positive result for split against
                    // paid. It is held in a double only to be compared with 0 below.
                    double compareValue = Double.compare(((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm(), ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm());
                    symbol = Currency.getInstance(currency).getSymbol();
                    // The figure shown is the absolute gap rounded half up to two places. Split 33.3333
                    // and paid 100 give 66.6667, shown as 66.67. Split 10.001 and paid 0 give
                    // 10.00, because RoundingMode.HALF_UP drops a third digit below five.
                    BigDecimal value = BigDecimal.valueOf(Math.abs(((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm() - ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm())).setScale(2, RoundingMode.HALF_UP);
                    // Only exact equality of the two doubles counts as all clear. Split 10.001
                    // against paid 10.00 compares positive and takes the last branch, even though
                    // the rounded figure reads 0.00.
                    if (compareValue == 0) {
                        amount.setText(symbol + " 0");
                        amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                        oweStatus.setText("(All clear)");
                        oweStatus.setTextColor(context.getResources().getColor(R.color.colorSecondaryText));
                        image.setImageResource(R.drawable.kj_expense_equal);
                    } else if (compareValue < 0) {
                        amount.setText(symbol + " " + utils.formatAmount(value.toString()));
                        amount.setTextColor(context.getResources().getColor(R.color.transaction_failed));
                        oweStatus.setText("(To pay)");
                        oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_failed));
                        image.setImageResource(R.drawable.kj_expense_pay);
                    } else {
                        amount.setText(symbol + " " + utils.formatAmount(value.toString()));
                        amount.setTextColor(context.getResources().getColor(R.color.transaction_success));
                        oweStatus.setText("(To take)");
                        oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_success));
                        image.setImageResource(R.drawable.kj_expense_take);
                    }
                }
            }
        }
    }

    /**
     * Joins the first names of everyone whose paid amount is above zero with " & " and adds "
     * paid". Example: A paid 30, B paid 0 and C paid 20 give "A & C paid". Without a split object,
     * or with no positive payer, the text is cleared. Any holder that is not a
     * UserExpenseViewHolder is cast to OtherUserExpenseViewHolder, so only expense holders may be
     * passed.
     */
    void setPaidByText(RecyclerView.ViewHolder holder, ExpenseSettlementObj obj) {
        StringBuilder paidBy = new StringBuilder();
        if (obj.getSplitObj() != null) {
            // The raw RealmList is cast to a List of UserPaidSplitObj for the loop, so every
            // element must be of that type.
            for (UserPaidSplitObj paidSplit : (List<UserPaidSplitObj>) obj.getSplitObj().getPaidSplits()) {
                if (Double.compare(paidSplit.getPaidAm(), 0) > 0) {
                    // The first payer starts the builder without a separator, and each later payer
                    // is appended after " & ".
                    if (paidBy.length() == 0) {
                        paidBy = new StringBuilder(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, paidSplit.getUser_id())));
                    } else {
                        paidBy.append(" & ").append(expenseHelper.firstWord(expenseHelper.resolveDisplayName(app, paidSplit.getUser_id())));
                    }
                }
            }
        }
        if (!paidBy.toString().isEmpty()) {
            if (holder instanceof UserExpenseViewHolder) {
                ((UserExpenseViewHolder) holder).expenseBriefText.setText(paidBy.toString() + " paid");
            } else {
                ((OtherUserExpenseViewHolder) holder).expenseBriefText.setText(paidBy.toString() + " paid");
            }
        } else {
            if (holder instanceof UserExpenseViewHolder) {
                ((UserExpenseViewHolder) holder).expenseBriefText.setText("");
            } else {
                ((OtherUserExpenseViewHolder) holder).expenseBriefText.setText("");
            }
        }
    }

    /**
     * Adds one row for a single paid or split amount. The row is inflated against parent with
     * attach set to false, so parent only supplies layout params, and the row is then added to
     * childContainer.
     */
    void addPaidSplitRow(RelativeLayout parent, double obj, LinearLayout childContainer, String paid, String currency) {
        // The caller empties the container before the rows of a list are added.
        // Rows with a zero or negative amount are still inflated and added, only collapsed to zero
        // height. They therefore count as children of the container.
        if (Double.compare(obj, 0) > 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expense_paid_split_item, parent, false);
            TextView user_name = view.findViewById(R.id.user_name);
            TextView amount = view.findViewById(R.id.amount);
            String symbol = Currency.getInstance(currency).getSymbol();
            // Double.toString gives a plain decimal for ordinary amounts, for example 12.5 gives
            // "12.5" and 40.0 gives "40.0". Values of ten million or more come out in E notation,
            // such as "1.0E7".
            amount.setText(symbol + " " + utils.formatAmount(Double.toString(obj)));
            String name = expenseHelper.resolveDisplayName(app, paid);
            user_name.setText(expenseHelper.firstWord(name));
            childContainer.addView(view);
            user_name.setTypeface(bodyTypeface);
        } else {
            // A zero or negative amount shows the symbol with 0 instead of the value, and the
            // row's inner layout is collapsed below.
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expense_paid_split_item, parent, false);
            RelativeLayout inner_relative_layout = view.findViewById(R.id.inner_relative_layout);
            TextView user_name = view.findViewById(R.id.user_name);
            TextView amount = view.findViewById(R.id.amount);
            String symbol = Currency.getInstance(currency).getSymbol();
            amount.setText(symbol + " 0");
            String name = expenseHelper.resolveDisplayName(app, paid);
            user_name.setText(expenseHelper.firstWord(name));
            childContainer.addView(view);
            user_name.setTypeface(bodyTypeface);
            // The cast requires inner_relative_layout to sit directly inside a LinearLayout in the
            // row layout. If getLayoutParams returns null, the row keeps its full height.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inner_relative_layout.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = 0;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                inner_relative_layout.setLayoutParams(layoutParams);
            }

        }
    }

    /**
     * Opens or closes the breakdown for one card and keeps obj's clicked flag in step. At 0 it
     * clears both containers, adds one paid row and one split row per entry in list order, shows
     * the section and sets 1. At 1 it hides the section, sets 0 and clears the rows. A null list,
     * or a holder of any other class, leaves everything unchanged.
     */
    void toggleSplitDetails(RecyclerView.ViewHolder holder, RealmList paidSplitList, int pos, ExpenseSettlementObj obj) {
        if (paidSplitList != null) {
            if (holder instanceof UserExpenseViewHolder) {
                if (obj.getClicked() == 0) {
                    // Clearing first stops rows from piling up when the same holder is opened
                    // again or reused for another record.
                    clearSplitContainers(pos, ((UserExpenseViewHolder) holder).paidContainer, ((UserExpenseViewHolder) holder).splitContainer);
                    // Each entry adds exactly one row to each container, because addPaidSplitRow
                    // also adds zero amounts as collapsed rows. Each container's child count
                    // therefore equals the list size, which the bind methods check.
                    for (int i = 0; i < paidSplitList.size(); i++) {
                        addPaidSplitRow(((UserExpenseViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm(), ((UserExpenseViewHolder) holder).paidContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                        addPaidSplitRow(((UserExpenseViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm(), ((UserExpenseViewHolder) holder).splitContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                    }
                    ((UserExpenseViewHolder) holder).paidSplitArray.setVisibility(View.VISIBLE);
                    ((UserExpenseViewHolder) holder).seeMore.setText("Hide Details");
                    obj.setClicked(1);
                } else {
                    ((UserExpenseViewHolder) holder).paidSplitArray.setVisibility(View.GONE);
                    ((UserExpenseViewHolder) holder).seeMore.setText("See Details");
                    // The flag is reset before the rows are removed, so a later bind sees clicked
                    // 0 and shows the collapsed state.
                    obj.setClicked(0);
                    clearSplitContainers(pos, ((UserExpenseViewHolder) holder).paidContainer, ((UserExpenseViewHolder) holder).splitContainer);
                }
            } else if (holder instanceof OtherUserExpenseViewHolder) {
                // Same open and close steps for the type 2 expense holder.
                if (obj.getClicked() == 0) {
                    clearSplitContainers(pos, ((OtherUserExpenseViewHolder) holder).paidContainer, ((OtherUserExpenseViewHolder) holder).splitContainer);
                    for (int i = 0; i < paidSplitList.size(); i++) {
                        addPaidSplitRow(((OtherUserExpenseViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm(), ((OtherUserExpenseViewHolder) holder).paidContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                        addPaidSplitRow(((OtherUserExpenseViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm(), ((OtherUserExpenseViewHolder) holder).splitContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                    }
                    ((OtherUserExpenseViewHolder) holder).paidSplitArray.setVisibility(View.VISIBLE);
                    ((OtherUserExpenseViewHolder) holder).seeMore.setText("Hide Details");
                    obj.setClicked(1);
                } else {
                    ((OtherUserExpenseViewHolder) holder).paidSplitArray.setVisibility(View.GONE);
                    ((OtherUserExpenseViewHolder) holder).seeMore.setText("See Details");
                    obj.setClicked(0);
                    clearSplitContainers(pos, ((OtherUserExpenseViewHolder) holder).paidContainer, ((OtherUserExpenseViewHolder) holder).splitContainer);
                }
            } else if (holder instanceof UserSettleViewHolder) {
                // The settlement holders run the same steps. Their lists come from buildSplitList,
                // so each container gets two rows.
                if (obj.getClicked() == 0) {
                    clearSplitContainers(pos, ((UserSettleViewHolder) holder).paidContainer, ((UserSettleViewHolder) holder).splitContainer);
                    for (int i = 0; i < paidSplitList.size(); i++) {
                        addPaidSplitRow(((UserSettleViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm(), ((UserSettleViewHolder) holder).paidContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                        addPaidSplitRow(((UserSettleViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm(), ((UserSettleViewHolder) holder).splitContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                    }
                    ((UserSettleViewHolder) holder).paidSplitArray.setVisibility(View.VISIBLE);
                    ((UserSettleViewHolder) holder).seeMore.setText("Hide Details");
                    obj.setClicked(1);
                } else {
                    ((UserSettleViewHolder) holder).paidSplitArray.setVisibility(View.GONE);
                    ((UserSettleViewHolder) holder).seeMore.setText("See Details");
                    obj.setClicked(0);
                    clearSplitContainers(pos, ((UserSettleViewHolder) holder).paidContainer, ((UserSettleViewHolder) holder).splitContainer);
                }
            } else if (holder instanceof OtherUserSettleViewHolder) {
                if (obj.getClicked() == 0) {
                    clearSplitContainers(pos, ((OtherUserSettleViewHolder) holder).paidContainer, ((OtherUserSettleViewHolder) holder).splitContainer);
                    for (int i = 0; i < paidSplitList.size(); i++) {
                        addPaidSplitRow(((OtherUserSettleViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getPaidAm(), ((OtherUserSettleViewHolder) holder).paidContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                        addPaidSplitRow(((OtherUserSettleViewHolder) holder).sentParentLayout, ((UserPaidSplitObj) paidSplitList.get(i)).getSplitAm(), ((OtherUserSettleViewHolder) holder).splitContainer, ((UserPaidSplitObj) paidSplitList.get(i)).getUser_id(), obj.getCurrencyCode());
                    }
                    ((OtherUserSettleViewHolder) holder).paidSplitArray.setVisibility(View.VISIBLE);
                    ((OtherUserSettleViewHolder) holder).seeMore.setText("Hide Details");
                    obj.setClicked(1);
                } else {
                    ((OtherUserSettleViewHolder) holder).paidSplitArray.setVisibility(View.GONE);
                    ((OtherUserSettleViewHolder) holder).seeMore.setText("See Details");
                    obj.setClicked(0);
                    clearSplitContainers(pos, ((OtherUserSettleViewHolder) holder).paidContainer, ((OtherUserSettleViewHolder) holder).splitContainer);
                }
            }
        }
    }

    /**
     * Sets the direction text, status colour and icon of a settlement card from its to and by
     * fields. A UserSettleViewHolder is updated only when the settlement creator equals mobileNo,
     * while an OtherUserSettleViewHolder is updated whatever the creator. If to and by fit neither
     * pattern, the views are left untouched.
     */
    void setSettleByText(RecyclerView.ViewHolder holder, ExpenseSettlementObj obj) {
        if (holder instanceof UserSettleViewHolder && obj.getSettlCreatedBy().equals(mobileNo)) {
            // to equal to mobileNo with by equal to userId shows "You received" and the receive
            // icon. The reverse pair shows "You paid" and the pay icon. In both cases the status
            // text is cleared and only its colour is set.
            if (obj.getTo().equals(mobileNo) && obj.getBy().equals(userId)) {
                ((UserSettleViewHolder) holder).expenseBriefText.setText("You received");
                ((UserSettleViewHolder) holder).oweStatus.setText("");
                ((UserSettleViewHolder) holder).oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_failed));
                ((UserSettleViewHolder) holder).image.setImageResource(R.drawable.kj_settle_receive);
            } else if (obj.getTo().equals(userId) && obj.getBy().equals(mobileNo)) {
                ((UserSettleViewHolder) holder).expenseBriefText.setText("You paid");
                ((UserSettleViewHolder) holder).oweStatus.setText("");
                ((UserSettleViewHolder) holder).oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_success));
                ((UserSettleViewHolder) holder).image.setImageResource(R.drawable.kj_settle_pay);
            }
        } else if (holder instanceof OtherUserSettleViewHolder) {
            if (obj.getTo().equals(mobileNo) && obj.getBy().equals(userId)) {
                ((OtherUserSettleViewHolder) holder).expenseBriefText.setText("You received");
                ((OtherUserSettleViewHolder) holder).oweStatus.setText("");
                ((OtherUserSettleViewHolder) holder).oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_failed));
                ((OtherUserSettleViewHolder) holder).image.setImageResource(R.drawable.kj_settle_receive);
            } else if (obj.getTo().equals(userId) && obj.getBy().equals(mobileNo)) {
                ((OtherUserSettleViewHolder) holder).expenseBriefText.setText("You paid");
                ((OtherUserSettleViewHolder) holder).oweStatus.setText("");
                ((OtherUserSettleViewHolder) holder).oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_success));
                ((OtherUserSettleViewHolder) holder).image.setImageResource(R.drawable.kj_settle_pay);
            }
        }
    }

    /**
     * Either container may be null. removeAllViews runs only when the container already has rows.
     */
    void clearSplitContainers(int pos, LinearLayout paidContainer, LinearLayout splitContainer) {
        if (paidContainer != null) {
            if (paidContainer != null && paidContainer.getChildCount() > 0) {
                paidContainer.removeAllViews();
            }
        }
        if (splitContainer != null) {
            if (splitContainer != null && splitContainer.getChildCount() > 0) {
                splitContainer.removeAllViews();
            }
        }
    }

    /**
     * Holder for closed-record summary cards. The constructor gives all three texts one accent
     * colour and main_layout its rounded background once, so binds only set text.
     */
    class ClosedSettleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView closedTitle, amount, time;
        RelativeLayout mainLayout;

        public ClosedSettleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            closedTitle = itemView.findViewById(R.id.closed_title);
            mainLayout = itemView.findViewById(R.id.main_layout);
            amount = itemView.findViewById(R.id.amount);
            time = itemView.findViewById(R.id.time);
            amount.setTextColor(Color.parseColor("#765ee9"));
            time.setTextColor(Color.parseColor("#765ee9"));
            closedTitle.setTextColor(Color.parseColor("#765ee9"));
            utils.setRoundedBackground(context, mainLayout, "#eeeaff", "#eeeaff", 8, 1);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holder for view type 1 expense cards. It caches the views the full and payload binds fill,
     * sets typefaces and rounded backgrounds once at creation, and sends taps on the delete icon,
     * the edit icon and main_layout to one onClick.
     */
    class UserExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView createdBy, seeMore, sendTitle, amount, time, paidTitle, splitTitle, editBy, editTime, expenseBriefText;
        TextView oweStatus;
        LinearLayout expandableLayout;
        LinearLayout paidContainer, splitContainer, updatedLayout, paidSplitArray, editDelLayout, linearLayout, mainLayout, editedLayout;
        RelativeLayout firstLayout, sentParentLayout;
        ImageView deleteButton, editButton, image;

        public UserExpenseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            createdBy = itemView.findViewById(R.id.created_by);
            seeMore = itemView.findViewById(R.id.see_more);
            sendTitle = itemView.findViewById(R.id.send_title);
            paidTitle = itemView.findViewById(R.id.paid_title);
            splitTitle = itemView.findViewById(R.id.split_title);
            oweStatus = itemView.findViewById(R.id.owe_status);
            amount = itemView.findViewById(R.id.amount);
            time = itemView.findViewById(R.id.time);
            paidContainer = itemView.findViewById(R.id.paid_container);
            splitContainer = itemView.findViewById(R.id.split_container);
            firstLayout = itemView.findViewById(R.id.first_layout);
            sentParentLayout = itemView.findViewById(R.id.sent_parent_layout);
            paidSplitArray = itemView.findViewById(R.id.paid_split_array);
            editBy = itemView.findViewById(R.id.edit_by);
            editTime = itemView.findViewById(R.id.edit_time);
            updatedLayout = itemView.findViewById(R.id.updated_layout);
            deleteButton = itemView.findViewById(R.id.delete);
            editButton = itemView.findViewById(R.id.edit);
            expenseBriefText = itemView.findViewById(R.id.expense_brief_tv);
            linearLayout = itemView.findViewById(R.id.linear_layout);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editDelLayout = itemView.findViewById(R.id.edit_del_layout);
            image = itemView.findViewById(R.id.img);
            editedLayout = itemView.findViewById(R.id.edited_layout);
            seeMore.setTypeface(bodyTypeface);
            amount.setTypeface(bodyTypeface);
            sendTitle.setTypeface(bodyTypeface);
            paidTitle.setTypeface(bodyTypeface);
            splitTitle.setTypeface(bodyTypeface);
            createdBy.setTypeface(bodyTypeface);
            editBy.setTypeface(bodyTypeface);
            deleteButton.setColorFilter(Color.parseColor("#444444"));
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            // The paid and split containers share one rounded style and main_layout gets another,
            // all through Utils.setRoundedBackground with the same radius and stroke arguments.
            utils.setRoundedBackground(context, paidContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, splitContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, mainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
            mainLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so the record matches the current layout rather
            // than the position seen at bind.
            int position = getLayoutPosition();
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            switch (view.getId()) {
                // A record that already has delBy set is refused with a toast. Otherwise a bottom
                // sheet opens with the record's uid and type plus a from value of 45, and nothing
                // is removed here.
                case R.id.delete:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("from", 45);
                        args.putString("uid", obj.getUid());
                        args.putInt("type", obj.getType());
                        // A fresh sheet instance is created for each tap and stored in the shared
                        // field before it is shown.
                        bottomSheetFragment = new BaseBottomSheetDialogFragment();
                        bottomSheetFragment.setArguments(args);
                        bottomSheetFragment.setCancelable(true);
                        bottomSheetFragment.show(activity.getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                    }
                    break;

                // Editing opens AddExpenseActivity with is_expense_editing set to true, lastAct
                // set to "ExpenseUserChat", and the record's uid. A deleted record is refused with
                // a toast instead.
                case R.id.edit:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(activity, AddExpenseActivity.class);
                        Bundle args = new Bundle();
                        args.putBoolean("is_expense_editing", true);
                        args.putString("lastAct", "ExpenseUserChat");
                        args.putString("uid", obj.getUid());
                        i.putExtras(args);
                        activity.startActivity(i);
                    }
                    break;

                case R.id.main_layout:
                    // Toggles the breakdown from the record's own paid splits; the clicked flag on
                    // obj decides whether it opens or closes.
                    toggleSplitDetails(this, obj.getSplitObj().getPaidSplits(), position, obj);
                    break;
            }
        }
    }

    /**
     * Holder for view type 2 expense cards, which getItemViewType picks when the expense creator
     * equals userId. Its views, styling and click actions match UserExpenseViewHolder.
     */
    class OtherUserExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView createdBy, sendTitle, paidTitle, splitTitle, amount, oweStatus, time, seeMore, editBy, editTime, expenseBriefText;
        LinearLayout paidContainer, splitContainer, paidSplitArray, updatedLayout, editDelLayout, linearLayout, mainLayout, editedLayout;
        RelativeLayout firstLayout, sentParentLayout;
        LinearLayout expandableLayout;
        ImageView deleteButton, editButton, image;


        public OtherUserExpenseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            createdBy = itemView.findViewById(R.id.created_by);
            sendTitle = itemView.findViewById(R.id.send_title);
            paidTitle = itemView.findViewById(R.id.paid_title);
            splitTitle = itemView.findViewById(R.id.split_title);
            amount = itemView.findViewById(R.id.amount);
            oweStatus = itemView.findViewById(R.id.owe_status);
            time = itemView.findViewById(R.id.time);
            firstLayout = itemView.findViewById(R.id.first_layout);
            sentParentLayout = itemView.findViewById(R.id.sent_parent_layout);
            paidContainer = itemView.findViewById(R.id.paid_container);
            splitContainer = itemView.findViewById(R.id.split_container);
            seeMore = itemView.findViewById(R.id.see_more);
            paidSplitArray = itemView.findViewById(R.id.paid_split_array);
            deleteButton = itemView.findViewById(R.id.delete);
            editButton = itemView.findViewById(R.id.edit);
            editBy = itemView.findViewById(R.id.edit_by);
            editTime = itemView.findViewById(R.id.edit_time);
            updatedLayout = itemView.findViewById(R.id.updated_layout);
            expenseBriefText = itemView.findViewById(R.id.expense_brief_tv);
            linearLayout = itemView.findViewById(R.id.linear_layout);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editDelLayout = itemView.findViewById(R.id.edit_del_layout);
            image = itemView.findViewById(R.id.img);
            editedLayout = itemView.findViewById(R.id.edited_layout);
            utils.setRoundedBackground(context, paidContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, splitContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, mainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
            deleteButton.setColorFilter(Color.parseColor("#444444"));
            seeMore.setTypeface(bodyTypeface);
            amount.setTypeface(bodyTypeface);
            sendTitle.setTypeface(bodyTypeface);
            paidTitle.setTypeface(bodyTypeface);
            splitTitle.setTypeface(bodyTypeface);
            createdBy.setTypeface(bodyTypeface);
            editBy.setTypeface(bodyTypeface);
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Same delete, edit and toggle handling as UserExpenseViewHolder, with the same checks
            // on delBy.
            int position = getLayoutPosition();
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            switch (view.getId()) {
                case R.id.delete:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("from", 45);
                        args.putString("uid", obj.getUid());
                        args.putInt("type", obj.getType());
                        bottomSheetFragment = new BaseBottomSheetDialogFragment();
                        bottomSheetFragment.setArguments(args);
                        bottomSheetFragment.setCancelable(true);
                        bottomSheetFragment.show(activity.getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                    }
                    break;

                case R.id.edit:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(activity, AddExpenseActivity.class);
                        Bundle args = new Bundle();
                        args.putBoolean("is_expense_editing", true);
                        args.putString("lastAct", "ExpenseUserChat");
                        args.putString("uid", obj.getUid());
                        i.putExtras(args);
                        activity.startActivity(i);
                    }
                    break;

                case R.id.main_layout:
                    toggleSplitDetails(this, obj.getSplitObj().getPaidSplits(), getAdapterPosition(), obj);
                    break;
            }
        }
    }

    /**
     * Holder for view type 3 settlement cards. The shared layout's paid and split headings are
     * relabelled "Sent By" and "Received By" once at creation, to match the rows that
     * buildSplitList supplies.
     */
    class UserSettleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView createdBy, sendTitle, amount, time, paidTitle, splitTitle, editBy, editTime, expenseBriefText, oweStatus;
        LinearLayout linearLayout, mainLayout, paidContainer, splitContainer, updatedLayout, paidSplitArray, editDelLayout, editedLayout;
        RelativeLayout firstLayout, sentParentLayout;
        ImageView deleteButton, editButton, image;
        TextView seeMore;

        public UserSettleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            image = itemView.findViewById(R.id.img);
            oweStatus = itemView.findViewById(R.id.owe_status);
            createdBy = itemView.findViewById(R.id.created_by);
            firstLayout = itemView.findViewById(R.id.first_layout);
            sentParentLayout = itemView.findViewById(R.id.sent_parent_layout);
            linearLayout = itemView.findViewById(R.id.linear_layout);
            sendTitle = itemView.findViewById(R.id.send_title);
            amount = itemView.findViewById(R.id.amount);
            time = itemView.findViewById(R.id.time);
            deleteButton = itemView.findViewById(R.id.delete);
            expenseBriefText = itemView.findViewById(R.id.expense_brief_tv);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editButton = itemView.findViewById(R.id.edit);
            editDelLayout = itemView.findViewById(R.id.edit_del_layout);
            editBy = itemView.findViewById(R.id.edit_by);
            editTime = itemView.findViewById(R.id.edit_time);
            updatedLayout = itemView.findViewById(R.id.updated_layout);
            paidContainer = itemView.findViewById(R.id.paid_container);
            splitContainer = itemView.findViewById(R.id.split_container);
            paidSplitArray = itemView.findViewById(R.id.paid_split_array);
            seeMore = itemView.findViewById(R.id.see_more);
            paidTitle = itemView.findViewById(R.id.paid_title);
            splitTitle = itemView.findViewById(R.id.split_title);
            editedLayout = itemView.findViewById(R.id.edited_layout);
            utils.setRoundedBackground(context, paidContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, splitContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, mainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
            splitTitle.setText("Received By");
            paidTitle.setText("Sent By");
            amount.setTypeface(bodyTypeface);
            seeMore.setTypeface(bodyTypeface);
            sendTitle.setTypeface(bodyTypeface);
            createdBy.setTypeface(bodyTypeface);
            paidTitle.setTypeface(bodyTypeface);
            splitTitle.setTypeface(bodyTypeface);
            editBy.setTypeface(bodyTypeface);
            deleteButton.setColorFilter(Color.parseColor("#444444"));
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
        }


        /**
         * Handles taps like the expense holders, but edit passes is_settle_editing instead of
         * is_expense_editing, and the toggle uses buildSplitList.
         */
        @Override
        public void onClick(View view) {
            int position = getLayoutPosition();
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            switch (view.getId()) {
                case R.id.delete:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("from", 45);
                        args.putInt("type", obj.getType());
                        args.putString("uid", obj.getUid());
                        bottomSheetFragment = new BaseBottomSheetDialogFragment();
                        bottomSheetFragment.setArguments(args);
                        bottomSheetFragment.setCancelable(true);
                        bottomSheetFragment.show(activity.getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                    }
                    break;

                case R.id.edit:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();

                    } else {
                        Intent settleIntent = new Intent(activity, AddExpenseActivity.class);
                        Bundle args1 = new Bundle();
                        args1.putBoolean("is_settle_editing", true);
                        args1.putString("lastAct", "ExpenseUserChat");
                        args1.putString("uid", obj.getUid());
                        settleIntent.putExtras(args1);
                        activity.startActivity(settleIntent);
                    }
                    break;

                case R.id.main_layout:
                    // The two-row list is built fresh on each tap, so it always reflects the
                    // record's current amount and to field.
                    toggleSplitDetails(this, buildSplitList(obj), getAdapterPosition(), obj);
                    break;
            }
        }
    }

    /**
     * Holder for view type 4 settlement cards, which getItemViewType picks when the settlement
     * creator equals userId. It is set up and handles taps like UserSettleViewHolder.
     */
    class OtherUserSettleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView createdBy, sendTitle, amount, time, paidTitle, splitTitle, editBy, editTime, expenseBriefText, oweStatus;
        LinearLayout linearLayout, mainLayout, paidContainer, splitContainer, paidSplitArray, updatedLayout, editDelLayout, editedLayout;
        RelativeLayout firstLayout, sentParentLayout;
        ImageView deleteButton, editButton, image;
        TextView seeMore;

        public OtherUserSettleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            image = itemView.findViewById(R.id.img);
            firstLayout = itemView.findViewById(R.id.first_layout);
            sentParentLayout = itemView.findViewById(R.id.sent_parent_layout);
            oweStatus = itemView.findViewById(R.id.owe_status);
            createdBy = itemView.findViewById(R.id.created_by);
            sendTitle = itemView.findViewById(R.id.send_title);
            linearLayout = itemView.findViewById(R.id.linear_layout);
            amount = itemView.findViewById(R.id.amount);
            time = itemView.findViewById(R.id.time);
            deleteButton = itemView.findViewById(R.id.delete);
            expenseBriefText = itemView.findViewById(R.id.expense_brief_tv);
            mainLayout = itemView.findViewById(R.id.main_layout);
            editButton = itemView.findViewById(R.id.edit);
            editDelLayout = itemView.findViewById(R.id.edit_del_layout);
            editBy = itemView.findViewById(R.id.edit_by);
            editTime = itemView.findViewById(R.id.edit_time);
            updatedLayout = itemView.findViewById(R.id.updated_layout);
            paidContainer = itemView.findViewById(R.id.paid_container);
            splitContainer = itemView.findViewById(R.id.split_container);
            paidSplitArray = itemView.findViewById(R.id.paid_split_array);
            seeMore = itemView.findViewById(R.id.see_more);
            paidTitle = itemView.findViewById(R.id.paid_title);
            splitTitle = itemView.findViewById(R.id.split_title);
            editedLayout = itemView.findViewById(R.id.edited_layout);
            utils.setRoundedBackground(context, paidContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, splitContainer, "#ffffff", "#cccccc", 8, 1);
            utils.setRoundedBackground(context, mainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
            splitTitle.setText("Received By");
            paidTitle.setText("Sent By");
            amount.setTypeface(bodyTypeface);
            sendTitle.setTypeface(bodyTypeface);
            createdBy.setTypeface(bodyTypeface);
            seeMore.setTypeface(bodyTypeface);
            paidTitle.setTypeface(bodyTypeface);
            splitTitle.setTypeface(bodyTypeface);
            editBy.setTypeface(bodyTypeface);
            deleteButton.setColorFilter(Color.parseColor("#444444"));
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getLayoutPosition();
            ExpenseSettlementObj obj = (ExpenseSettlementObj) items.get(position);
            switch (view.getId()) {
                case R.id.delete:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("from", 45);
                        args.putString("uid", obj.getUid());
                        args.putInt("type", obj.getType());
                        bottomSheetFragment = new BaseBottomSheetDialogFragment();
                        bottomSheetFragment.setArguments(args);
                        bottomSheetFragment.setCancelable(true);
                        bottomSheetFragment.show(activity.getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                    }
                    break;

                case R.id.edit:
                    if (obj.getDelBy() != null && !obj.getDelBy().isEmpty()) {
                        Toast.makeText(context, "This record is deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent settleIntent = new Intent(activity, AddExpenseActivity.class);
                        Bundle args1 = new Bundle();
                        args1.putBoolean("is_settle_editing", true);
                        args1.putString("lastAct", "ExpenseUserChat");
                        args1.putString("uid", obj.getUid());
                        settleIntent.putExtras(args1);
                        activity.startActivity(settleIntent);
                    }
                    break;

                case R.id.main_layout:
                    toggleSplitDetails(this, buildSplitList(obj), getAdapterPosition(), obj);
                    break;
            }
        }
    }

    /**
     * Holder for the blank layout; it caches no views, and its click handler has no body.
     */
    class BlankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public BlankViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holder for error_layout_type_2. It caches the two error texts and the proceed button, styles
     * the first text and the layout background once, and sends taps on the card and the button to
     * an empty onClick.
     */
    class ErrorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView errorText, errorText2;
        RelativeLayout proceedButton;
        LinearLayout errorLayout;
        TextView proceedText;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            errorLayout = itemView.findViewById(R.id.error_layout);
            errorText = itemView.findViewById(R.id.error_text);
            errorText2 = itemView.findViewById(R.id.error_text_2);
            proceedButton = itemView.findViewById(R.id.proceed_button);
            proceedText = itemView.findViewById(R.id.proceed_tv);
            errorText.setTypeface(bodyTypeface);
            proceedButton.setOnClickListener(this);
            utils.setRoundedBackground(context, errorLayout, "#FFECE6", "#FFECE6", 8, 1);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
