/*
 * Feeds a RecyclerView of personal expense rows from one list of PersExpenseModel items supplied
 * through setItems. getItemViewType maps each item's own type code to a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder passes the
 * holder to a bind method that reads the same list position. Expense rows show a description,
 * time, date, signed amount with currency symbol, a deleted or edited marker and a category image.
 * Status rows show a loading shimmer, an empty prompt or an error. Holder click handlers read the
 * same list and start activities through the hosting activity, and two holder types share one
 * click timestamp to drop rapid repeat taps.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.App;
import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.Util.ImageLoader;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.GlideApp;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Holders are non-static inner classes, so each one reads the adapter's items list, typefaces,
 * utils, context and activity directly instead of keeping its own copies.
 */
public class PersonalExpenseAdapter extends RecyclerView.Adapter {

    List itemList = new ArrayList<>();
    private Context context;
    Typeface primaryTypeface;
    Typeface secondaryTypeface;
    AppCompatActivity activity;
    /**
     * Backing list for every count, view type, bind and click lookup; it stays null until setItems
     * runs, so setItems must be called before the RecyclerView first asks for getItemCount.
     */
    private List items;
    Utils utils;
    String label;
    ImageLoader imageLoader;
    String colors[] = {"#FF9F9E", "#ABE896", "#A0B2F2", "#FDD46A", "#87C9F8", "#E8A4E5", "#8FD6C5", "#F9C373", "#F8B79C", "#B6A8F6"};
    /**
     * Stays null when ImageLoader.canLoadImages returns false, and bindExpenseItem then passes
     * that null to imageLoader.loadImage.
     */
    private RequestBuilder imageRequest;
    NameFormatter amountConverter;
    /**
     * One timestamp shared by ExpenseViewHolder and HeaderViewHolder clicks, so an accepted tap on
     * either kind of row also starts the ignore window for the other.
     */
    private long lastClickTime = 0;
    App app;
    /**
     * Static, so each new adapter overwrites the value for all instances.
     */
    static String packageName;


    /**
     * The Glide request is prepared once here as a PictureDrawable builder and reused for every
     * row's category image.
     */
    public PersonalExpenseAdapter(Context context, Typeface primaryTypeface, Typeface secondaryTypeface, AppCompatActivity activity) {
        this.context = context;
        this.primaryTypeface = primaryTypeface;
        this.label = label;
        this.activity = activity;
        this.secondaryTypeface = secondaryTypeface;
        utils = new Utils();
        imageLoader = new ImageLoader();
        amountConverter = new NameFormatter();
        app = (App) context.getApplicationContext();
        packageName = context.getPackageName();
        if (ImageLoader.canLoadImages(context)) {
            imageRequest = GlideApp.with(context)
                    .as(PictureDrawable.class);
        }
    }


    @Override
    public int getItemCount() {
        // Counts the raw list, so status and blank items take up positions just as expenses do.
        return items.size();
    }

    public void bindBlankItem() {
    }

    public void bindHeaderItem(HeaderViewHolder headerViewHolder, int i) {
    }

    /**
     * Chooses the status row content from the item's type code: 1 shows only the shimmer
     * placeholder, 2 shows an empty prompt with "Add Expense", and 3 shows the error strings with
     * "Retry". Any other code changes nothing, so a recycled holder keeps its previous look.
     */
    public void bindEmptyState(ErrorViewHolder errorViewHolder, int i) {
        PersExpenseModel persExpenseModel = (PersExpenseModel) items.get(i);
        if (persExpenseModel.getItemType() == 2) {
            errorViewHolder.shimmerContainer.setVisibility(View.GONE);
            errorViewHolder.errorLayout2.setVisibility(View.VISIBLE);
            errorViewHolder.errorText.setText("No Expenses Added");
            errorViewHolder.errorSubText.setText("Please add Expenses to save money");
            errorViewHolder.proceedText.setText("Add Expense");
            errorViewHolder.errorText.setTextColor(context.getResources().getColor(R.color.title_text_color));
            utils.setRoundedBackground(context, errorViewHolder.errorLayout, "#f4f4f4", "#f4f4f4", 12, 1);

        } else if (persExpenseModel.getItemType() == 3) {
            errorViewHolder.shimmerContainer.setVisibility(View.GONE);
            errorViewHolder.errorLayout2.setVisibility(View.VISIBLE);
            errorViewHolder.errorText.setText(context.getResources().getString(R.string.errorHeading));
            errorViewHolder.errorSubText.setText(context.getResources().getString(R.string.errorSubHeading));
            errorViewHolder.proceedText.setText("Retry");
            utils.setRoundedBackground(context, errorViewHolder.errorLayout, "#ffebeb", "#ffebeb", 12, 1);
            errorViewHolder.errorText.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else if (persExpenseModel.getItemType() == 1) {
            errorViewHolder.shimmerContainer.setVisibility(View.VISIBLE);
            errorViewHolder.errorLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for items whose type code is 1, 2 or 3; the whole row and the proceed button both go
     * to the same onClick, but only the button's id is acted on.
     */
    class ErrorViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout errorLayout;
        RelativeLayout errorLayout2;
        ImageView errorImage;
        TextView errorText;
        TextView errorSubText;
        RelativeLayout proceedButton;
        TextView proceedText;
        ShimmerFrameLayout shimmerContainer;


        public ErrorViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            errorImage = (ImageView) view.findViewById(R.id.error_img);
            shimmerContainer = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
            errorLayout2 = (RelativeLayout) view.findViewById(R.id.error_layout_2);
            errorText = (TextView) view.findViewById(R.id.error_text);
            errorSubText = (TextView) view.findViewById(R.id.error_text_2);
            errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
            proceedButton = (RelativeLayout) view.findViewById(R.id.proceed_button);
            proceedText = (TextView) view.findViewById(R.id.proceed_tv);
            errorText.setTypeface(primaryTypeface);
            proceedButton.setOnClickListener(this);
        }


        /**
         * Looks up the item at the holder's layout position at click time, so it acts on what the
         * row shows now.
         */
        @Override
        public void onClick(View v) {
            int pos = getLayoutPosition();
            PersExpenseModel persExpenseModel = (PersExpenseModel) items.get(pos);
            switch (v.getId()) {

                case R.id.proceed_button:
                    // Only the empty state (type 2) inside PersonalExpenseMainActivity opens
                    // AddPersonalExpenseActivity, with transitions disabled; other hosts or types
                    // do nothing.
                    if (activity instanceof PersonalExpenseMainActivity) {
                        if (persExpenseModel.getItemType() == 2) {
                            Intent intent = new Intent(context, AddPersonalExpenseActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Holder for ordinary expense rows (item type code 0); the rounded gray card background and
     * the typefaces are applied once at creation because they never vary per item.
     */
    class ExpenseViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {
        FrameLayout frameLayout;
        LinearLayout linearLayout;
        RelativeLayout innerLayout;
        RelativeLayout mainLayout;
        TextView deleteText;
        ImageView contactImage;
        TextView username;
        TextView amountText;
        TextView timeText;
        TextView dateText;


        public ExpenseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            username = (TextView) itemView.findViewById(R.id.username);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.frame_layout);
            innerLayout = (RelativeLayout) itemView.findViewById(R.id.innerlayout);
            amountText = (TextView) itemView.findViewById(R.id.amount);
            timeText = (TextView) itemView.findViewById(R.id.time);
            dateText = (TextView) itemView.findViewById(R.id.date);
            contactImage = (ImageView) itemView.findViewById(R.id.ivContactImage);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            deleteText = (TextView) itemView.findViewById(R.id.delete_text);
            username.setTypeface(primaryTypeface);
            amountText.setTypeface(primaryTypeface);
            utils.setRoundedBackground(context, linearLayout, "#f4f4f4", "#f4f4f4", 8, 1);
            // The whole row also reaches onClick, but only this card's id is handled, so taps
            // outside the card do nothing except reset the shared debounce timestamp.
            linearLayout.setOnClickListener(this);
            deleteText.setTypeface(primaryTypeface);

        }


        /**
         * Taps within 800 ms of the last accepted tap are dropped. For example, an accepted tap at
         * 10,000 ms blocks a tap at 10,500 ms, and because ignored taps do not update
         * lastClickTime, the next tap is accepted from 10,800 ms.
         */
        @Override
        public void onClick(View v) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 800)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            int pos = getLayoutPosition();
            PersExpenseModel persExpenseModel = (PersExpenseModel) items.get(pos);
            switch (v.getId()) {

                case R.id.linear_layout:
                    // Deleted entries are not opened for editing; this branch casts activity to
                    // PersonalExpenseMainActivity, so it requires that host in order to show the
                    // snackbar on its coordinatorLayout.
                    if (persExpenseModel.getDeleted() == 1) {
                        ((PersonalExpenseMainActivity) activity).showSnackbar(((PersonalExpenseMainActivity) activity).coordinatorLayout, "Entry Deleted", 3, -1);
                    } else {
                        Intent intent = new Intent(context, AddPersonalExpenseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("is_editing", 1);
                        bundle.putString("uid", persExpenseModel.getUid());
                        // Amounts below 1 are flagged as expenses, so 0 and any negative value
                        // give is_expense true, while 1 or more gives false. The edit screen is
                        // opened for result with request code 1 and the item's uid.
                        if (persExpenseModel.getAmount() < 1) {
                            bundle.putBoolean("is_expense", true);
                        } else {
                            bundle.putBoolean("is_expense", false);
                        }
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, 1);
                    }
                    break;
            }
        }
    }


    /**
     * Holder for header rows with two tappable halves; it uses a 1000 ms debounce against the same
     * lastClickTime that the expense rows use.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout firstLayout, secondLayout;
        TextView firstText, secondText;


        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            firstLayout = (LinearLayout) itemView.findViewById(R.id.l1);
            secondLayout = (LinearLayout) itemView.findViewById(R.id.l2);
            firstText = (TextView) itemView.findViewById(R.id.text_1);
            secondText = (TextView) itemView.findViewById(R.id.text_2);
            firstText.setTypeface(primaryTypeface);
            secondText.setTypeface(primaryTypeface);
            firstLayout.setOnClickListener(this);
            secondLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            final int pos = getAdapterPosition();
            switch (v.getId()) {
                // The left half opens AddFriendActivity for result with request code 1, asking it
                // to show a confirmation and not to list users already added.
                case R.id.l1:
                    final Intent intent = new Intent(context, AddFriendActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showConfirmSuccess", true);
                    bundle.putBoolean("showAddedUsers", false);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, 1);
                    activity.overridePendingTransition(0, 0);

                    break;
                // The right half starts PersonalExpenseMainActivity without waiting for a result.
                case R.id.l2:
                    final Intent intent2 = new Intent(context, PersonalExpenseMainActivity.class);
                    activity.startActivity(intent2);

                    break;
            }
        }
    }

    /**
     * Fills an expense row from the item at position i; each visual property set in one branch is
     * also set in the others, because holders are recycled across items.
     */
    public void bindExpenseItem(ExpenseViewHolder expenseViewHolder, int i) {
        PersExpenseModel persExpenseModel = (PersExpenseModel) items.get(i);
        expenseViewHolder.username.setText(persExpenseModel.getDesc());
        expenseViewHolder.timeText.setText(utils.formatTime(persExpenseModel.getTimeAt()));
        expenseViewHolder.dateText.setText(utils.formatDate(persExpenseModel.getDateAt()));
        // The currency code must be a valid ISO 4217 code, or Currency.getInstance throws and the
        // bind fails.
        String symbol = Currency.getInstance(persExpenseModel.getCurrencyCode()).getSymbol();
        // Only the text color depends on the sign. Both branches pass the raw value through
        // formatCents and then formatAmount, and put it after the symbol and a space.
        if (persExpenseModel.getAmount() < 0) {
            expenseViewHolder.amountText.setTextColor(context.getResources().getColor(R.color.transaction_failed));
            expenseViewHolder.amountText.setText(symbol + " " + utils.formatAmount(amountConverter.formatCents(persExpenseModel.getAmount())));
        } else {
            expenseViewHolder.amountText.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
            expenseViewHolder.amountText.setText(symbol + " " + utils.formatAmount(amountConverter.formatCents(persExpenseModel.getAmount())));
        }
        // Deleted takes precedence over edited: a deleted entry shows "Deleted" at half opacity
        // even if it has an update time.
        if (persExpenseModel.getDeleted() == 1) {
            expenseViewHolder.deleteText.setVisibility(View.VISIBLE);
            expenseViewHolder.deleteText.setText("Deleted");
            expenseViewHolder.innerLayout.setAlpha((float) 0.5);
        } else {
            // Edited means updatedAt is present and its string form is not empty; otherwise the
            // marker is hidden and cleared so a recycled holder does not keep an old label.
            if (persExpenseModel.getUpdatedAt() != null && !persExpenseModel.getUpdatedAt().toString().isEmpty()) {
                expenseViewHolder.deleteText.setVisibility(View.VISIBLE);
                expenseViewHolder.deleteText.setText("Edited");
                expenseViewHolder.innerLayout.setAlpha((float) 1);
            } else {
                expenseViewHolder.deleteText.setVisibility(View.GONE);
                expenseViewHolder.deleteText.setText("");
                expenseViewHolder.innerLayout.setAlpha((float) 1);
            }
        }

        // The default category drawable, passed as the last argument, is the fallback for the
        // row's category image.
        imageLoader.loadImage(persExpenseModel.getCatUrl(), context, imageRequest, expenseViewHolder.contactImage, R.drawable.kj_pers_cat_default);
    }


    /**
     * Stores the caller's list by reference in both fields and sends no change notification, so
     * the caller must refresh the RecyclerView after replacing the list.
     */
    public void setItems(List items) {
        itemList = items;
        this.items = items;
    }


    /**
     * Dispatches on the holder's view type: -99 is blank, 0 is header, 1 is expense and -2 is
     * status. The blank and header bind methods do nothing, and any other type also falls back to
     * the empty blank bind.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        String tag = "ExpenseAllUser OnBindViewHolder position:" + i + "::ViewType:" + viewHolder.getItemViewType();
        switch (viewHolder.getItemViewType()) {
            case -99:
                BlankViewHolder blank = (BlankViewHolder) viewHolder;
                bindBlankItem();
                break;
            case 0:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                bindHeaderItem(headerViewHolder, i);
                break;
            case 1:
                ExpenseViewHolder expenseViewHolder = (ExpenseViewHolder) viewHolder;
                bindExpenseItem(expenseViewHolder, i);
                break;
            case -2:
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) viewHolder;
                bindEmptyState(errorViewHolder, i);
                break;
            default:
                bindBlankItem();
                break;
        }
    }


    /**
     * Maps item type codes to view types: code 0 becomes 1 (expense row), codes 1, 2 and 3 become
     * -2 (status row), and any other code becomes -99 (blank row). For example, an item with code
     * 3 yields -2 and is bound by bindEmptyState as the error state.
     */
    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end of the list map to the blank type instead of reading out of
        // range.
        if (position < items.size()) {
            if (((PersExpenseModel) items.get(position)).getItemType() == 0) {
                return 1;
            }
            if ((((PersExpenseModel) items.get(position)).getItemType() != 1) && (((PersExpenseModel) items.get(position)).getItemType() != 2) && (((PersExpenseModel) items.get(position)).getItemType() != 3)) {
                return -99;
            }
            return -2;
        }
        return -99;
    }

    /**
     * Inflates the layout for each listed view type without attaching it to parent, because
     * RecyclerView attaches it itself; a code not listed here leaves the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case -99:
                v = inflater.inflate(R.layout.blank_layout, parent, false);
                viewHolder = new BlankViewHolder(v);
                break;
            case 0:
                v = inflater.inflate(R.layout.add_expense_header_item, parent, false);
                viewHolder = new HeaderViewHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.pers_expense_user_item, parent, false);
                viewHolder = new ExpenseViewHolder(v);
                break;

            case -2:
                v = inflater.inflate(R.layout.no_user_item, parent, false);
                viewHolder = new ErrorViewHolder(v);
                break;
        }
        return viewHolder;
    }

    /**
     * Holder for blank rows; its click handler is empty, so taps on these rows do nothing.
     */
    class BlankViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BlankViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
