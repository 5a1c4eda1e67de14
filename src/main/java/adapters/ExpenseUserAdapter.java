/*
 * Feeds a RecyclerView of expense contacts: each ExpenseItem in items becomes a card showing the
 * first word of the user's name, an initial, a colored avatar, the amount, an owe badge and a
 * last-activity line. onBindViewHolder fills the card fields first, then calls bindAvatar and
 * bindStatusText, and bindStatusText reads back the name already set on the card. The badge for
 * settled users depends on the shared app.cache, keyed by user id. Tapping a card opens
 * ExpenseUserChatActivity for that user.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import com.alnovel.android.App;
import com.alnovel.android.Expense.ExpenseUserChatActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.GlideApp;
import com.alnovel.android.widgets.SvgLoadListener;

import io.realm.Realm;

import java.util.List;

import model.ExpenseItem;
import com.alnovel.android.Expense.CacheEntry;

/**
 * Row adapter for the expense user list. ExpenseItem entries become user rows (type 3). Any
 * other entry becomes a placeholder (type 0) only at position 0 when headerCount is nonzero.
 */
public class ExpenseUserAdapter extends RecyclerView.Adapter {

    /**
     * Ten avatar fill colors; bindAvatar picks one by row position modulo 10, so rows 3 and 13 get
     * the same color.
     */
    String[] avatarColors = {"#EF9A9A", "#CE93D8", "#F48FB1", "#A5D6A7", "#80DEEA", "#9FA8DA", "#E6EE9C", "#FFE082", "#FFAB91",
    "#B0BEC5"};
    /**
     * Static, so it is shared by every adapter instance and is rewritten by each
     * onCreateViewHolder call.
     */
    static String packageName;
    private Context context;
    private RequestBuilder  imageRequest;
    /**
     * Mixed entries, indexed by the raw adapter position in getItemViewType, onBindViewHolder and
     * the row click handler.
     */
    List items = null;
    /**
     * Added to the item count; when nonzero, it turns a non-ExpenseItem at position 0 into the
     * type 0 placeholder.
     */
    int headerCount = 0;
    Typeface typeface ;
    AppCompatActivity activity;
   /**
    * Gives the display name for a user id, and the first word of the shown name in bindStatusText.
    */
   NameFormatter userNameResolver;
    Utils utils;
    App app;
    Realm realm;

    public ExpenseUserAdapter(List items, Context context, Typeface typeface, AppCompatActivity activity) {
        this.activity = activity;
        this.items = items;
        this.context = context;
        this.typeface = typeface;
        // The application object must be App, because its cache is read while binding; any other
        // Application type throws ClassCastException here.
        app  =(App) context.getApplicationContext();
        userNameResolver = new NameFormatter();
        utils = new Utils();
      // One Glide request builder for SVG images, decoding to PictureDrawable with SvgLoadListener
      // attached, built once per adapter.
      imageRequest =  GlideApp.with(context)
                .as(PictureDrawable.class)
                .listener(new SvgLoadListener());
        realm = Realm.getDefaultInstance();
    }

    /**
     * The ExpenseItem check comes first, so such an item gets type 3 at any position,
     * including 0. The item is looked up by the raw position, not shifted by headerCount.
     */
    @Override
    public int getItemViewType(int position) {

        if(items.get(position) instanceof ExpenseItem)
            return 3;

        else if(headerCount ==0) {
            return 1;
        }
        else if(position == 0)
            return 0;
        else return 1;

    }

    @Override
    public int getItemCount() {
        // Counts headerCount extra rows beyond the list, while positions still index items
        // directly.
        return  items.size()+headerCount;
    }

    /**
     * Only ExpenseItem rows are bound. Other rows keep their inflated layout as is.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        if(items.get(pos) instanceof ExpenseItem) {
            final ExpenseItem item = (ExpenseItem) items.get(pos);
            final UserViewHolder usvh = (UserViewHolder) holder;
            // The shown name is cut at its first space, so a resolved "First Second" displays as
            // "First"; a name without spaces is shown whole.
            String otherDisplayName = userNameResolver.resolveDisplayName(app,item.getUserId());
            if (otherDisplayName != null && !otherDisplayName.isEmpty()) {
                int spaceIndex = otherDisplayName.indexOf(' ');
                if (spaceIndex != -1) {
                    otherDisplayName = otherDisplayName.substring(0, spaceIndex);
                    usvh.username.setText(otherDisplayName);
                } else {
                    usvh.username.setText(otherDisplayName);
                }
            } else {
                // With no resolved name, the raw user id is shown under the same first-space rule,
                // so getUserId() must not be null here.
                int spaceIndex = item.getUserId().indexOf(' ');
                if (spaceIndex != -1) {
                    otherDisplayName = item.getUserId().substring(0, spaceIndex);
                    usvh.username.setText(otherDisplayName);
                } else {
                    usvh.username.setText(item.getUserId());
                }
            }

            // With no amount, the amount view is hidden, and the badge is hidden only when the
            // last-activity type is -1; status 0 with invited 1 and status 2 below make the badge
            // visible again.
            if(item.getAmount()  == null || utils.isEmpty(item.getAmount())) {
                if(item.getLastActivityType() == -1)
                    usvh.oweStatus.setVisibility(View.GONE);
                else usvh.oweStatus.setVisibility(View.VISIBLE);
                usvh.amount.setVisibility(View.GONE);
            }else {
                // With an amount, both views show and the amount text is stored as SPANNABLE.
                usvh.oweStatus.setVisibility(View.VISIBLE);
                usvh.amount.setVisibility(View.VISIBLE);
                usvh.amount.setText(item.getAmountText(), TextView.BufferType.SPANNABLE);
            }
            // Status 0 reads the cached entry's invited flag for this user, and a missing entry
            // counts as 0. Invited 1 gives an empty transparent badge, anything else gives the
            // green "All Clear" badge with white amount text. The -1 and 1 branches below leave
            // visibility as set above.
            if (item.getOweStatus() == 0) {
                int status = 0;
                if (app.cache.containsKey(item.getUserId())) {
                    // Values in app.cache are cast to CacheEntry, so any other value type under a
                    // user id throws ClassCastException here.
                    status = ((CacheEntry) app.cache.get(item.getUserId())).getInvited();
                }
                if (status == 1) {
                    usvh.oweStatus.setVisibility(View.VISIBLE);
                    usvh.oweStatus.setText("");
                    usvh.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                    utils.applyBackground(context, usvh.oweStatus, "#00000000", "#00000000", 20, 2);
                    usvh.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                } else {
                    usvh.oweStatus.setText("   All Clear   ");
                    usvh.oweStatus.setTextColor(context.getResources().getColor(R.color.white));
                    utils.applyBackground(context, usvh.oweStatus, "#ff36d648", "#ff36d648", 20, 2);
                    usvh.amount.setTextColor(context.getResources().getColor(R.color.white));
                }

            } else if (item.getOweStatus() == -1) { //owe-debtor
                // Debtor and lender rows set the amount color back to primary text, because a
                // reused holder may still carry the white color of an "All Clear" row.
                usvh.oweStatus.setText("(To pay)");
                usvh.oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_failed));
                usvh.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                utils.applyBackground(context,usvh.oweStatus, "#00000000", "#00000000", 20, 2);
            } else if (item.getOweStatus() == 1) {//lender
                usvh.oweStatus.setText("(To take)");
                usvh.oweStatus.setTextColor(context.getResources().getColor(R.color.transaction_success));
                usvh.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                utils.applyBackground(context, usvh.oweStatus, "#00000000", "#00000000", 20, 2);
            } else if (item.getOweStatus() == 2) {
                // Status 2 shows an empty transparent badge and, unlike the other branches, leaves
                // the amount color as it was; statuses outside -1 to 2 change neither the badge
                // nor the color.
                usvh.oweStatus.setVisibility(View.VISIBLE);
                usvh.oweStatus.setText("");
                usvh.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
                utils.applyBackground(context,usvh.oweStatus, "#00000000", "#00000000", 20, 2);
            }


            // The initial is the first character of the name just set, for example "F" for
            // "First"; an empty name hides the initials view.
            if (usvh.username.getText() != null && usvh.username.getText().length() > 0) {
                Character firstChar = usvh.username.getText().toString().charAt(0);
                usvh.initials.setVisibility(View.VISIBLE);
                usvh.initials.setText(""+firstChar);
            }else {
                usvh.initials.setVisibility(View.GONE);
            }

            // These run after the name is set, because bindStatusText builds its sentences from
            // the shown name.
            bindAvatar(pos,usvh);
            bindStatusText(item, usvh);


        }

    }

    /**
     * Last-activity type -1 gives a fixed no-entry line. Type 0 gives a record line, credited to
     * the other user when the last expense was created by that user id and to "You" otherwise.
     * Type 1 gives a money line whose direction depends on whether paidBy equals the user id, and
     * any other type gives an empty line. Type 0 needs getLastExpense() and its creator to be
     * non-null, and type 1 needs getPaidBy() to be non-null.
     */
    void bindStatusText(ExpenseItem item, UserViewHolder usvh) {
        if(item.getLastActivityType() == -1 ) {
            usvh.lastActivity.setVisibility(View.VISIBLE);
            usvh.lastActivity.setText("You don't have any entry.");
        }else {
            usvh.lastActivity.setVisibility(View.VISIBLE);
            if(item.getLastActivityType() == 0) {
                if(item.getLastExpense().getCreatedBy().equals(item.getUserId())) {
                    usvh.lastActivity.setText(userNameResolver.firstWord(usvh.username.getText().toString()) + " added a record \"" + item.getDescription() + "\"");
                }else {
                    usvh.lastActivity.setText("You added a record \"" + item.getDescription() + "\"");
                }
            }else if(item.getLastActivityType() == 1) {
                if(item.getPaidBy().equals(item.getUserId())) {
                    usvh.lastActivity.setText("You send money to "+userNameResolver.firstWord(usvh.username.getText().toString()));
                }else {
                    usvh.lastActivity.setText("You received money from "+userNameResolver.firstWord(usvh.username.getText().toString()));
                }
            }else {
                usvh.lastActivity.setVisibility(View.VISIBLE);
                usvh.lastActivity.setText("");
            }
        }
    }

    /**
     * The position is reduced modulo 10 to index avatarColors, so position 13 uses index 3; that
     * one color is passed twice to applyBackground.
     */
    public void bindAvatar(int position ,UserViewHolder usvh) {

        position = position%10;
        utils.applyBackground(context, usvh.avatar,avatarColors[position], avatarColors[position], 100, 1);

    }

    /**
     * Type 0 inflates dummy_layout into a DummyViewHolder, and type 3 inflates expense_user_item
     * into a UserViewHolder. Each view is inflated against the parent without attaching, so its
     * root receives RecyclerView layout params.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        packageName = context.getPackageName();
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dummy_layout, viewGroup, false);
            viewHolder = new ExpenseUserAdapter.DummyViewHolder(v);

        } else if(viewType ==3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expense_user_item, viewGroup, false);
            viewHolder = new ExpenseUserAdapter.UserViewHolder(v);

        }


        return viewHolder;
    }


    /**
     * Inner, not static, so it reads the adapter's typeface, utils, context and items; the whole
     * card is its click target.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username;
        TextView initials;
        TextView lastActivity;
        TextView amount;
        TextView oweStatus;
        ImageView avatar;
        RelativeLayout innerLayout, mainLayout, imageLayout;


        public UserViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            initials = (TextView) itemView.findViewById(R.id.initials);
            username = (TextView) itemView.findViewById(R.id.username);
            amount =  itemView.findViewById(R.id.amount);
            lastActivity = itemView.findViewById(R.id.last_act);
            avatar =  itemView.findViewById(R.id.ivContactImage);
            innerLayout = itemView.findViewById(R.id.innerlayout);
            oweStatus = itemView.findViewById(R.id.owe_status_tv);
            imageLayout = (RelativeLayout) itemView.findViewById(R.id.imagelayout);
            mainLayout = itemView.findViewById(R.id.main_layout);




            username.setTypeface(typeface);
            amount.setTypeface(typeface);
            // The cast needs main_layout to be the inflated root, whose params come from the
            // RecyclerView parent. The left and right margins are zero and the bottom margin is
            // ten times the scale factor, so a factor of 2.0 gives 20 pixels.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)  mainLayout.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) params).setMargins((int) (utils.getScaleFactor(context)*0.00f), 0, (int)(utils.getScaleFactor(context)*0.00f),(int) (utils.getScaleFactor(context)*10.0f));
            mainLayout.setLayoutParams(params);
            mainLayout.requestLayout();
            utils.applyBackground(context, innerLayout, "#f4f4f4", "#f4f4f4", 8, 1);




        }


        /**
         * Reads the current adapter position, so inserts or removals made since binding are
         * respected; NO_POSITION, as for a row already removed, is ignored. The item is cast to
         * ExpenseItem, and its user id goes to the chat screen as "other_user_id".
         */
        public void onClick(View view) {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            ExpenseItem item = (ExpenseItem)items.get(pos);
            Intent intent = null;
            intent =  new Intent(context, ExpenseUserChatActivity.class);
            Bundle b = new Bundle();
            b.putString("other_user_id",item.getUserId());
            intent.putExtras(b);
            context.startActivity(intent);


        }
    }




    /**
     * Holder for the type 0 placeholder row; it binds no data, and its click creates only an empty
     * Bundle.
     */
    private class DummyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public DummyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

        }


        public void onClick(View view) {
            final Bundle b = new Bundle();
        }
    }

}
