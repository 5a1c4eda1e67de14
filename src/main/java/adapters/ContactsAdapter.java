/*
 * Shows a list of ApiResult rows in a RecyclerView, where a code of -1 marks a loader row, -2 a
 * footer row and any other code a contact row. getItemViewType picks the type from the code,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the holder to
 * bindContact or bindLoader. A contact row shows a display name, its detail without hyphens, an
 * initial and a picture chosen by position. A tap on a contact either reports it to the hosting
 * AddFriendActivity or opens a bottom sheet for it, depending on isSuccess.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.ApiResult;
import com.alnovel.android.App;
import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsAdapter extends RecyclerView.Adapter {

    private List contacts;

    /**
     * These are compile-time constants, which lets onBindViewHolder use them as case labels.
     */
    final int typeContact = 1;
    final int typeLoader = 2;
    final int typeFooter = 3;

    Context context;
    Typeface regularTypeface, boldTypeface;
    AppCompatActivity activity;
    String placeholder = "temp";
    static String packageName;
    private int layoutMode;
    App app;

    public ContactsAdapter(Context context,
                           Typeface regular, Typeface bold, int layoutMode,
                           AppCompatActivity activity) {
        this.context = context;
        this.regularTypeface = regular;
        this.boldTypeface = bold;
        this.layoutMode = layoutMode;
        this.activity = activity;
        // The application object is cast to App, and bindContact reads its pendingParams to name
        // contacts that have no title.
        app = (App) context.getApplicationContext();
    }

    /**
     * Rewrites every run of ASCII letters so that its first letter is upper case and the rest are
     * lower case, leaving other characters in place. For example, "jOHN o'neil" matches "jOHN",
     * "o" and "neil" and becomes "John O'Neil". The replacement holds only letters, so
     * appendReplacement finds no $ or backslash to interpret.
     */
    public String capitalizeWords(String str) {
        StringBuffer resBuffer = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find())
            matcher.appendReplacement(resBuffer, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        return matcher.appendTail(resBuffer).toString();
    }

    public void bindContact(final ContactViewHolder holder, int position) {

        final ApiResult contact = (ApiResult) contacts.get(position);

        // Holders are reused, so the bank line is hidden again on each bind.
        holder.bankText.setVisibility(View.GONE);

        // The name falls back in this order: the capitalized title if it is non-empty, then the
        // pendingParams entry keyed by the detail, then the raw detail.
        if(contact.getTitle() != null && !contact.getTitle().isEmpty()){
            holder.nameText.setText(capitalizeWords(contact.getTitle()));
        }else if(app != null && app.pendingParams != null
                && app.pendingParams.containsKey(contact.getDetail())) {
            holder.nameText.setText((CharSequence) app.pendingParams.get(contact.getDetail()));
        }else {
            holder.nameText.setText(contact.getDetail());
        }

        // Hyphens are stripped, so "12-34" shows as "1234".
        holder.phoneText.setText(contact.getDetail().replace("-",""));

        // This reads back whichever name was chosen above, so the initial follows the fallback.
        // The name text must be non-empty here, because charAt(0) throws on an empty text.
        Character firstChar = holder.nameText.getText().charAt(0);
        holder.initialsText.setText(firstChar.toString().toUpperCase());

        holder.initialsText.setTypeface(boldTypeface);
        holder.nameText.setTypeface(regularTypeface);
        holder.phoneText.setTypeface(boldTypeface);


        loadContactImage(position, holder);

    }

    public void bindLoader(LoaderViewHolder holder, int position) {
        ApiResult contact = (ApiResult) contacts.get(position);
        int code = contact.getCode();

    }

    /**
     * Replaces the list without notifying observers, so the caller must refresh the view. It must
     * run before the adapter is queried, because contacts starts out null.
     */
    public void setContacts(List contacts) {
        this.contacts = contacts;
    }


    public void loadContactImage(int pos, ContactViewHolder holder) {

        // Ten picture resources are cycled by position and looked up by name at run time, so
        // position 23 gives item_3. getIdentifier returns 0 when no such drawable exists, and that
        // case falls back to item_0.
        int colorCode = pos % 10;
        int drawableResourceId = context.getResources().getIdentifier(packageName + ":drawable/item_" + colorCode, null, null);
        if (drawableResourceId != 0) {
            holder.photo.setImageResource(drawableResourceId);
        } else {
            holder.photo.setImageResource(R.drawable.item_0);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int pos) {


        if(((ApiResult) contacts.get(pos)).getCode() == -1)
            return typeLoader;
        else if(((ApiResult) contacts.get(pos)).getCode() == -2)
            return typeFooter;
        else
            return typeContact;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {

        // The holder keeps the type it was created with, so the cast in each case matches the
        // layout it was built from.
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case typeContact:
                bindContact((ContactViewHolder) holder, pos);
                break;
            case typeLoader:
                bindLoader((LoaderViewHolder) holder, pos);
                break;
            // Footer rows share the loader holder and its binding.
            case typeFooter:
                bindLoader((LoaderViewHolder) holder, pos);
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // packageName is static and set here, and RecyclerView creates a holder before binding it,
        // so loadContactImage always sees it set.
        packageName = context.getPackageName();

        View view;
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == typeContact) {
            view = inflater.inflate(R.layout.contactitem, parent, false);
            viewHolder =  new ContactViewHolder(view);
        }

        else if(viewType == typeLoader){
            view = inflater.inflate(R.layout.circle_loader_item, parent, false);
            viewHolder = new LoaderViewHolder(view);
        }

        else{
            view = inflater.inflate(R.layout.circle_loader_item, parent, false);
            viewHolder = new LoaderViewHolder(view);
        }


        return viewHolder;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText, phoneText, bankText, initialsText;
        ImageView photo;

        ContactViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            photo = (ImageView) view.findViewById(R.id.ivContactImage);
            nameText = (TextView) view.findViewById(R.id.tvContactName);
            phoneText = (TextView) view.findViewById(R.id.tvPhoneNumber);
            initialsText = (TextView) view.findViewById(R.id.initials);
            bankText = (TextView) view.findViewById(R.id.bankname);

        }

        @Override
        public void onClick(View v) {
            Context context = itemView.getContext();
            int pos = getAdapterPosition();
            // NO_POSITION comes back when the row no longer maps to an adapter item, such as
            // during a removal, and the tap is then ignored.
            if (pos == RecyclerView.NO_POSITION) return;
            final ApiResult contact = (ApiResult) contacts.get(pos);

            // A successful contact is passed on with its title, its detail and the value 2 when
            // the activity is an AddFriendActivity; otherwise the tap does nothing for it.
            if(contact.isSuccess()){

                if(activity instanceof AddFriendActivity){
                    ((AddFriendActivity)ContactsAdapter.this.context).
                            onExpenseResult(contact.getTitle(),contact.getDetail(),2);
                }

            }else {

                // Any other contact opens a cancelable bottom sheet carrying its name, its number
                // and a false is_added flag, shown through the activity's fragment manager.
                Bundle bundle=new Bundle();
                bundle.putInt("from",42);
                bundle.putString("name",contact.getTitle());
                bundle.putString("number",contact.getDetail());
                bundle.putBoolean("is_added",false);

                BaseBottomSheetDialogFragment baseBottomsheetDialogFragment=new BaseBottomSheetDialogFragment();
                baseBottomsheetDialogFragment.setArguments(bundle);
                baseBottomsheetDialogFragment.setCancelable(true);
                baseBottomsheetDialogFragment.show(activity.getSupportFragmentManager(),"baseBottomsheetDialogFragment");
            }
        }


    }

    private class LoaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public LoaderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
