/*
 * Adapter that lists Currency2 items in a RecyclerView and reports the tapped currency back to the
 * screen that opened the list. Each row shows the code and "name (symbol)". The tag given to the
 * constructor picks the receiver: with one tag it updates AddExpenseActivity and has it recompute
 * the paid and split amounts, with the other it notifies AddPersonalExpenseActivity. The tap has
 * an effect only when the stored context is that activity. The list, tag and context live on the
 * adapter and are shared by every row holder.
 */
package com.alnovel.android;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;

import java.util.List;

public class CurrencyAdapter extends RecyclerView.Adapter{
    /**
     * Raw list; elements are cast to Currency2 both when binding and on tap, so any other element
     * type throws ClassCastException.
     */
    List items;
    private String tag;
    private Context context;



    /**
     * Inner rather than static, so the click handler can read the adapter's items, tag and
     * context.
     */
    public class CurrencyItemHolder extends RecyclerView.ViewHolder {
        private TextView codeView;
        private TextView nameView;

        public CurrencyItemHolder(View itemView) {
            super(itemView);
            codeView = (TextView) itemView.findViewById(R.id.currCode);
            nameView = (TextView) itemView.findViewById(R.id.currName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the holder is detached or its
                    // position awaits a layout pass; the check below ignores taps in that window.
                    int position = getAdapterPosition();

                    if(position != RecyclerView.NO_POSITION){
                       String symbol = ((Currency2) items.get(position)).symbolText();
                        String code = ((Currency2) items.get(position)).codeText();

                        if(tag == "currency_listing_fragment"){
                            // The instanceof guard makes the tap a no-op when the adapter was
                            // built with any other context.
                            if(context instanceof AddExpenseActivity){
                                AddExpenseActivity a = (AddExpenseActivity) context;
                                TextView currencyText = (TextView) a.findViewById(R.id.rs);

                                // Symbols longer than two characters drop to 16sp; "$" keeps 20sp,
                                // while a three-letter symbol such as "CHF" gets 16sp. A null
                                // symbol throws NullPointerException here.
                                if(symbol.length() > 2){
                                    currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                }else {
                                    currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                                }
                                currencyText.setText(symbol);
                                // The code is stored before both recalculations run, and the
                                // currency list is closed only after them.
                                a.setCurrencyCode(code);
                                a.recalculatePaid();
                                a.recalculateSplit();
                                a.closeCurrencyList();

                            }
                        }

                        // This is a separate if, not an else-if, so both tags are tested on every
                        // tap; a stored tag can match at most one of them.
                        if(tag == "currency_listing_personal_fragment"){
                            if(context instanceof AddPersonalExpenseActivity){
                                AddPersonalExpenseActivity a = (AddPersonalExpenseActivity) context;
                                TextView currencyText = (TextView) a.findViewById(R.id.rs);

                                if(symbol.length() > 2){
                                    currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                                }else {
                                    currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                                }
                                currencyText.setText(symbol);
                                // The personal-expense screen receives the code through a single
                                // callback and then dismisses the currency fragment; no
                                // recalculation is triggered from here.
                                a.onCurrencyChanged(code);
                                a.dismissCurrencyFragment();


                            }
                        }
                    }
                }
            });
        }

        /**
         * The name line includes a trailing space: a currency named Euro with symbol € is shown as
         * "Euro (€) ".
         */
        public void bindCurrency(Currency2 item){
            codeView.setText(item.codeText());
            nameView.setText(item.nameText()+" ("+item.symbolText()+") ");
        }
    }

    /**
     * Called from onBindViewHolder; the item at position must be a Currency2.
     */
    public void bindItem(CurrencyItemHolder holder,int position){
        holder.bindCurrency((Currency2)items.get(position));
    }

    /**
     * The list is kept by reference, so changes to it reach the rows only after the adapter is
     * notified.
     */
    public CurrencyAdapter(Context cont, List items,String tag){
        this.context = cont;
        this.items = items;
        this.tag = tag;
    }

    @Override
    public CurrencyAdapter.CurrencyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater lf = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the XML layout params apply.
        View view = lf.inflate(R.layout.currency_list_item,parent,false);
        return new CurrencyAdapter.CurrencyItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CurrencyItemHolder.
        bindItem((CurrencyAdapter.CurrencyItemHolder) holder,position);
    }
}
