/*
 * Displays personal-expense categories as icon-and-name cells and forwards taps to an
 * IconUrlsCallback. The list comes in through setItems and is drawn as given, each item's
 * isChecked flag deciding its highlight; a tap only reports the item, so the highlight changes
 * only when the items' flags change and the rows are rebound.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;
import com.alnovel.android.R;
import com.alnovel.android.Util.ImageLoader;
import com.alnovel.android.widgets.GlideApp;

import java.util.List;

public class PersonalCategoryAdapter extends RecyclerView.Adapter {
    /**
     * Null until setItems is called, and getItemCount dereferences it, so a list must be set
     * before the RecyclerView queries the adapter.
     */
    List items;
    private Context context;
    ImageLoader imageLoader;
    private RequestBuilder requestBuilder;
    static String packageName;
    /**
     * The click handler below does not change this field; its local variable of the same name
     * shadows it.
     */
    public int selectedPosition = 0;
    IconUrlsCallback listener;

     public PersonalCategoryAdapter(Context context, IconUrlsCallback listener){
        this.context = context;
        this.listener = listener;
        imageLoader = new ImageLoader();
        // One Glide request builder decoding to PictureDrawable is shared by every row's image
        // load.
        requestBuilder = GlideApp.with(context).as(PictureDrawable.class);
    }

    public void bindCategory(PersonalCategoryAdapter.CategoryViewHolder holder, int position){
        PersExpIconUrls categoryModel = (PersExpIconUrls) items.get(position);
        // Items of type -99 keep their cell in the list but are drawn invisible, so neighbouring
        // cells do not shift.
        if(categoryModel.getType() == -99){
            holder.rootLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.nameView.setText(categoryModel.getName());
            // The loader gets the item's URL, the fallback drawable and the checked flag.
            imageLoader.load(categoryModel.getUrl(), context, requestBuilder, holder.iconView, R.drawable.kj_pers_cat_default, categoryModel.isChecked());
            // Both branches set background and text colour, since a recycled holder may still
            // carry the other state.
            if(categoryModel.isChecked()){
                holder.iconView.setBackgroundResource(R.drawable.circleselector);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }else{
                holder.iconView.setBackgroundResource(R.drawable.no_drawable);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
            }
        }
    }

    @Override
    public PersonalCategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        packageName = context.getPackageName();
        View view = LayoutInflater.from(context).inflate(R.layout.pers_expense_category_item, null);
        return new PersonalCategoryAdapter.CategoryViewHolder(view);
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the new items to be drawn.
     */
    public void setItems(List items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PersonalCategoryAdapter.CategoryViewHolder vhItem = (PersonalCategoryAdapter.CategoryViewHolder) viewHolder;
        bindCategory(vhItem, i);
    }

     class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView iconView;

        TextView nameView;
        RelativeLayout rootLayout;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            iconView = itemView.findViewById(R.id.catImg);
            nameView = itemView.findViewById(R.id.cat);
            rootLayout = itemView.findViewById(R.id.root_layout);
        }

        @Override
        public void onClick(View v) {
            int selectedPosition = getAdapterPosition();
            // A holder whose position is no longer known is ignored rather than used as an index.
            if(selectedPosition == RecyclerView.NO_POSITION) return;
            PersExpIconUrls selectedItem = (PersExpIconUrls)items.get(selectedPosition);
            if(listener!=null){
                listener.onIconUrlsReceived(selectedItem);
            }
        }
    }
}
