/*
 * Feeds a RecyclerView from a mixed list in which each element's runtime type picks the row. A
 * nested ArrayList becomes a horizontal strip backed by ContactsAdapter, an ApiResult becomes a
 * contact row or a blank row, and a String becomes a permission or empty-state card.
 * getItemViewType maps each element to a numeric code, onCreateViewHolder inflates the layout for
 * that code, and onBindViewHolder sends the holder to the matching bind method. The Filter
 * replaces displayedItems and sets the shared filtering flag, which changes how successful
 * ApiResults are typed. Row clicks go to AddFriendActivity or open a bottom sheet.
 */
package com.alnovel.android.Expense;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.ApiResult;
import adapters.ContactsAdapter;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpenseContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Static, so it is shared by every instance and overwritten by each constructor; setAvatar
     * uses it to build drawable resource names.
     */
    static String appPackageName;

    private Context context;
    Typeface typeface;
    Utils utils;

    /**
     * Starts as the same list object as contacts and is replaced by filter results; item count,
     * view types, binding and clicks all index into this list, never into contacts.
     */
    private ArrayList displayedItems;

    /**
     * The unfiltered source list; the filter searches it and hands it back unchanged when the
     * query is shorter than two characters.
     */
    ArrayList contacts;
    ContactsAdapter horizontalAdapter;
    LinearLayoutManager layoutManager;
    Typeface titleTypeface;
    AppCompatActivity activity;
    boolean showHeaders;
    /**
     * A value of 1 hides the horizontal strip and its title, both when the holder is built and
     * when it is bound.
     */
    int viewMode = 0;
    /**
     * Set once the horizontal ContactsAdapter exists, so later binds of the strip row reuse that
     * adapter and do not call setContacts again with the nested list.
     */
    boolean listBound = false;
    String label;
    /**
     * True while the query has at least two characters; it makes successful ApiResults render as
     * contact rows (type 1) instead of blank rows (type 4).
     */
    boolean filtering = false;

    /**
     * One timestamp for the whole adapter, so the one-second click guard applies across all
     * contact rows, not per row.
     */
    private long lastClickTime = 0;

    public ExpenseContactsAdapter(ArrayList contacts, Context context, Typeface typeface, Typeface titleTypeface,
                                  AppCompatActivity activity, boolean showHeaders, int viewMode) {
        this.context = context;
        this.typeface = typeface;
        this.label = label;
        this.activity = activity;
        this.contacts = contacts;
        this.titleTypeface = titleTypeface;
        this.displayedItems = contacts;
        this.showHeaders = showHeaders;
        this.viewMode = viewMode;
        utils = new Utils();
        appPackageName = context.getPackageName();
    }

    /**
     * Expects an ApiResult at this position with a non-empty title and a non-null detail; dashes
     * are stripped from the detail, e.g. "12-34" shows as "1234", and the initials are the title's
     * first character.
     */
    public void bindContact(ContactViewHolder viewHolder, int position) {
        ApiResult comboItem = (ApiResult) displayedItems.get(position);
        viewHolder.nameText.setText(comboItem.getTitle());
        viewHolder.phoneText.setText(comboItem.getDetail().replace("-", ""));
        setAvatar(position, viewHolder);
        CharSequence initials = comboItem.getTitle().subSequence(0, 1);
        viewHolder.initialsText.setText(initials);
    }

    void bindBlank() {

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();


                ArrayList result;
                // Queries shorter than two characters, including an empty one, restore the full
                // list object itself rather than a copy.
                if (charString.length() < 2) {
                    result = contacts;
                } else {
                    ArrayList<ApiResult> filteredList = new ArrayList<>();
                    // Keyed by detail, so entries sharing a detail collapse to the first one
                    // found; LinkedHashMap keeps insertion order, so matches from the nested list
                    // come before top-level matches.
                    Map<String, ApiResult> uniqueItems = new LinkedHashMap<>();

                    // When the first element is the nested strip list, its contacts are searched
                    // too, so during a search they appear as ordinary flat rows.
                    if(contacts.get(0) instanceof ArrayList){
                        for (ApiResult contact : (ArrayList<ApiResult>) contacts.get(0)) {
                            // The title match ignores case, but the detail match is a
                            // case-sensitive substring test against the raw query; e.g. "ann"
                            // matches the title "Joanna", and "12" matches the detail "0123".
                            if ((contact.getTitle() != null && contact.getTitle().toLowerCase().contains(charString.toLowerCase()))
                                    || (contact.getDetail() != null && contact.getDetail().contains(charSequence))) {
                                uniqueItems.put(contact.getDetail(), contact);
                            }
                        }
                    }


                    // Only top-level ApiResult elements are checked, so the nested list and any
                    // String message are absent from filtered results.
                    for (Object obj : contacts) {
                        if (obj instanceof ApiResult) { // Ensure object is ApiResult
                            ApiResult contact = (ApiResult) obj;
                            if ((contact.getTitle() != null && contact.getTitle().toLowerCase().contains(charString.toLowerCase()))
                                    || (contact.getDetail() != null && contact.getDetail().contains(charSequence))) {
                                // First occurrence wins: a top-level contact whose detail already
                                // came from the nested list is not added again.
                                if(!uniqueItems.containsKey(contact.getDetail())) {
                                    uniqueItems.put(contact.getDetail(), contact);
                                }
                            }
                        }
                    }

                    ArrayList<ApiResult> filteredArrayList = new ArrayList<>(uniqueItems.values());
                    result = filteredArrayList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Mirrors the two-character threshold in performFiltering; the flag is set before
                // notifyDataSetChanged so getItemViewType reads the new value during the rebind.
                if (charSequence.length() < 2) {
                    filtering = false;
                } else {
                    filtering = true;
                }
                displayedItems = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Codes: 2 for the nested list, 4 for a successful ApiResult when not filtering, 1 for
        // other ApiResults, 3 for String messages, 0 otherwise. E.g. a successful ApiResult is a
        // blank row normally but a contact row during a search.
        if(displayedItems.get(position) instanceof ArrayList) {
            return 2;
        }else if(displayedItems.get(position) instanceof ApiResult) {
            if(((ApiResult) displayedItems.get(position)).isSuccess() && !filtering) return 4;
            return 1;
        }else if(displayedItems.get(position) instanceof String){
            return 3;
        }else{
            return 0;
        }
    }

    /**
     * The shared horizontal adapter is created from the first list bound here; if the strip row is
     * bound again, the adapter is kept and its contents stay as first set.
     */
    public void bindUserList(HorizontalListViewHolder viewHolder, int position) {
        ArrayList usersList = (ArrayList) displayedItems.get(position);
        if (!listBound) {
            horizontalAdapter = new ContactsAdapter(activity, typeface, titleTypeface, 0, activity);
            horizontalAdapter.setContacts(usersList);
            listBound = true;
        }
        // Layout manager and adapter are attached only when this holder is not already showing the
        // shared adapter, so rebinding the same holder keeps its existing layout manager.
        if (viewHolder.userRecyclerView.getAdapter() != horizontalAdapter) {
            layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            viewHolder.userRecyclerView.setLayoutManager(layoutManager);
            viewHolder.userRecyclerView.setAdapter(horizontalAdapter);
            if (viewMode == 1) {
                viewHolder.userRecyclerView.setVisibility(View.GONE);
            } else {
                viewHolder.userRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The message must equal one of three exact strings; for any other string the card keeps the
     * texts it already had from the layout or from a previous bind.
     */
    public void bindErrorMessage(ErrorViewHolder viewHolder, int position) {
        String message = (String) displayedItems.get(position);
        if(message.equals("Permission Denied")){
            viewHolder.errorText.setText("Contacts Permission");
            viewHolder.errorTextSecondary.setText("Please Allow Contacts Permission to add your Friends on PennyPal");
            viewHolder.proceedText.setText("Allow");
        }else if(message.equals("Permission Denied Settings")){
            viewHolder.errorText.setText("Contacts Permission");
            viewHolder.errorTextSecondary.setText("Please Allow Contacts Permission to add your Friends on PennyPal");
            viewHolder.proceedText.setText("Go to Settings");
        }else if(message.equals("No Contacts Found")){
            viewHolder.errorText.setText("No Contacts Found");
            viewHolder.errorTextSecondary.setText("You don't have any Contacts on device.");
            viewHolder.proceedText.setText("New Contact");
        }
    }

    /**
     * Holder for type-1 rows; clicks on the whole row go to onClick, which reads the item from
     * displayedItems at the current adapter position.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatarImage;
        TextView nameText;
        TextView phoneText;
        TextView initialsText;
        TextView titleText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.tvContactName);
            phoneText = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
            avatarImage = (ImageView) itemView.findViewById(R.id.ivContactImage);
            initialsText = (TextView) itemView.findViewById(R.id.initials);
            titleText = (TextView) itemView.findViewById(R.id.title);

            // Only the name and title views get the typeface; the phone number and initials keep
            // the layout's font.
            nameText.setTypeface(typeface);
            titleText.setTypeface(typeface);
        }

        @Override
        public void onClick(View v) {
            int currPos = getAdapterPosition();
            // NO_POSITION means the row is no longer backed by an item, so there is nothing to
            // look up.
            if (currPos == RecyclerView.NO_POSITION) {
                return;
            }
            // ignore clicks within a second of the previous one
            if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            // The timestamp is updated only after a click passes both guards, so ignored clicks do
            // not extend the one-second window.
            lastClickTime = SystemClock.elapsedRealtime();
            ApiResult comboItem = (ApiResult) displayedItems.get(currPos);
            // Successful items are reported to AddFriendActivity with code 2, and nothing happens
            // if the host is another activity; other items open a bottom sheet carrying the title
            // and detail as "name" and "number".
            if(comboItem.isSuccess()){
                if(activity instanceof AddFriendActivity){
                    ((AddFriendActivity)activity).onExpenseResult(comboItem.getTitle(), comboItem.getDetail(), 2);
                }
            }else{

                Bundle bundle = new Bundle();
                bundle.putInt("from", 42);
                bundle.putString("name", comboItem.getTitle());
                bundle.putString("number", comboItem.getDetail());
                bundle.putBoolean("is_added", false);
                BaseBottomSheetDialogFragment bottomSheetDialogFragment = new BaseBottomSheetDialogFragment();
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.setCancelable(true);
                bottomSheetDialogFragment.show(activity.getSupportFragmentManager(), "baseBottomsheetDialogFragment");
            }
        }

    }

    /**
     * Picks one of ten drawables item_0 to item_9 from the position modulo 10, e.g. position 23
     * gives item_3. getIdentifier returns 0 when no such drawable exists, so item_0 is used
     * instead. The avatar follows the position, so the same contact can get a different one after
     * filtering.
     */
    public void setAvatar(int position, ContactViewHolder contactViewHolder) {
        int num = position % 10;
        int resourceId = context.getResources().getIdentifier(appPackageName + ":drawable/" + "item_" + num, null, null);
        if (resourceId != 0) {
            contactViewHolder.avatarImage.setImageResource(resourceId);
        } else {
            contactViewHolder.avatarImage.setImageResource(R.drawable.item_0);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Uses the type stored on the holder when it was created, which matches getItemViewType
        // for the item being bound.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                bindContact((ContactViewHolder) viewHolder, position);
                break;
            case 2:
                bindUserList((HorizontalListViewHolder) viewHolder, position);
                break;
            case 3:
                bindErrorMessage((ErrorViewHolder) viewHolder, position);
                break;
            case 4:
                BlankViewHolder blankViewHolder = (BlankViewHolder) viewHolder;
                bindBlank();
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                View contactView = inflater.inflate(R.layout.contactitem_vertical, parent, false);
                viewHolder = new ContactViewHolder(contactView);
                break;
            case 2:
                View userView = inflater.inflate(R.layout.horizontal_reycler_view, parent, false);
                viewHolder = new HorizontalListViewHolder(userView);
                break;
            case 3:
                View errorView = inflater.inflate(R.layout.error_layout_type_2, parent, false);
                viewHolder = new ErrorViewHolder(errorView);
                break;
            case 4:
                View blankView = inflater.inflate(R.layout.blank_layout, parent, false);
                viewHolder= new BlankViewHolder(blankView);
                break;
        }
        return viewHolder;
    }

    /**
     * Holder for the type-2 row that hosts the horizontal strip; its header texts and visibility
     * are fixed when it is built from showHeaders and viewMode.
     */
    class HorizontalListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RecyclerView userRecyclerView;
        TextView titleText, titleBelowText;

        public HorizontalListViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            userRecyclerView = (RecyclerView) itemView.findViewById(R.id.user_recycler_view);
            titleText = (TextView) itemView.findViewById(R.id.title_tv);
            titleBelowText = (TextView) itemView.findViewById(R.id.title_tv_below);

            // Without showHeaders both titles keep whatever text the layout gives them.
            if(showHeaders){
                titleText.setText("Added Friends");
                titleBelowText.setText("Not Added");
            }

            if (viewMode == 1) {
                titleText.setVisibility(View.GONE);
                userRecyclerView.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                userRecyclerView.setVisibility(View.VISIBLE);
            }
            titleText.setTypeface(typeface);
            titleBelowText.setTypeface(typeface);

        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Holder for type-4 rows; it registers a click listener whose handler does nothing.
     */
    class BlankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BlankViewHolder(View blankView) {
            super(blankView);
            blankView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

    }


    /**
     * Holder for type-3 message cards; the proceed button's action depends on which of the three
     * message strings sits at the row's position.
     */
    class ErrorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView errorText, errorTextSecondary, proceedText;
        RelativeLayout proceedButton;
        LinearLayout errorLayout;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            errorLayout = (LinearLayout)itemView.findViewById(R.id.error_layout);
            errorText = (TextView) itemView.findViewById(R.id.error_text);
            errorTextSecondary = (TextView) itemView.findViewById(R.id.error_text_2);
            proceedButton = (RelativeLayout) itemView.findViewById(R.id.proceed_button);
            proceedText = (TextView) itemView.findViewById(R.id.proceed_tv);

            // The padding is 16 scaled by utils.getDensity(context) and truncated to an int; with
            // a density of 2 it is 32 pixels on each side.
            int padding = (int)(utils.getDensity(context) * 16);
            itemView.setPadding(padding, padding, padding, padding);

            utils.applyRoundedBackground(context, errorLayout, "#ffebeb", "#ffebeb", 12, 1);

            // The whole item and the proceed button both use this listener, but onClick acts only
            // when the clicked view's id is the button's.
            proceedButton.setOnClickListener(this);
            errorText.setTypeface(typeface);

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.proceed_button && getAdapterPosition() != RecyclerView.NO_POSITION) {
                String message = (String) displayedItems.get(getAdapterPosition());
                // For the two permission messages, the activity's message state is updated (flag 0
                // for the in-app request, 1 for settings), the list is redrawn, and then the
                // permission request or the settings screen is started; "No Contacts Found" only
                // opens the add-contact sheet.
                if(message.equals("Permission Denied")){
                    ((AddFriendActivity)activity).updateNoContactsMessage(false, 0);
                    notifyDataSetChanged();
                    ((AddFriendActivity)activity).requestContactsPermission();
                }else if(message.equals("Permission Denied Settings")){
                    ((AddFriendActivity)activity).updateNoContactsMessage(false, 1);
                    notifyDataSetChanged();
                    ((AddFriendActivity)activity).openAppSettingsRequest600();
                }else if(message.equals("No Contacts Found")){
                    ((AddFriendActivity)activity).showAddContactSheet();
                }
            }
        }

    }

}
