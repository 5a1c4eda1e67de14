/*
 * Lets the user pick a currency for a personal expense from a Realm-backed list, with a search
 * mode laid over it. onCreateView opens a Realm instance and calls loadData, which binds the views
 * and starts an asynchronous query for every Currency2 sorted by name. That query's one-shot
 * listener fills currencyItems, puts USD, EUR and INR at the top and shows them through the
 * top-level adapter. Until that data arrives, the input stays disabled and dataLoaded blocks
 * opening search. Opening search installs a text watcher whose queries fill the shared currencies
 * list shown by the inner CurrencyAdapter; tapping a search row hands the choice to
 * AddPersonalExpenseActivity and asks it to dismiss the fragment.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.App;
import com.alnovel.android.Currency2;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import io.realm.Case;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class CurrencyListingFragment extends Fragment implements View.OnClickListener{

    RecyclerView currencyList;
    ImageView closeIcon;
    ImageView searchIcon;
    TextView titleView;
    EditText currencyInput;
    TextView textView;
    TextView subtitleView;
    ImageView searchButton;
    RelativeLayout errorLayout;
    FrameLayout searchLayout;
    FrameLayout searchCardLayout;
    RecyclerView searchList;

    Typeface myriadFont;
    Typeface myriadRegularFont;
    /**
     * Opened in onCreateView and closed in onDestroyView; the search watcher queries through it,
     * so it must stay open while the view exists.
     */
    Realm realm;
    RealmResults allCurrencies;
    InputMethodManager inputMethodManager;
    ProgressDialog progressDialog;
    RelativeLayout fetchingLayout;
    int flag = 0;
    /**
     * Holds -1 while the full list loads, 0 once a list is shown or search is closed, and 1 while
     * the search panel is open.
     */
    public int mode = -1;
    /**
     * Set by either listener once results arrive; every path that opens search does nothing while
     * it is false.
     */
    boolean dataLoaded = false;
    /**
     * Backing list of the inner search adapter, which keeps this same instance, so every clear or
     * add here must be followed by notifyDataSetChanged to keep the RecyclerView consistent.
     */
    List currencies = new ArrayList<>();
    RealmResults searchResults;
    CurrencyAdapter searchAdapter;
    boolean viewsBound = false;
    View rootView;
    /**
     * Full list for the top-level adapter; it is emptied in onDestroyView, so each new view fills
     * it again from index 0.
     */
    ArrayList<Currency2> currencyItems = new ArrayList<>();
    App app;

    /**
     * Fires when the async query in loadData finishes loading; it detaches itself after the first
     * delivery, so later Realm changes to Currency2 do not rebuild the list.
     */
    private OrderedRealmCollectionChangeListener allCurrenciesListener = new OrderedRealmCollectionChangeListener<RealmResults<Currency2>>() {
        @Override
        public void onChange(RealmResults<Currency2> currencyRealmResults, OrderedCollectionChangeSet changeSet) {
            onAllCurrenciesChanged(currencyRealmResults, changeSet);
        }

        public void onAllCurrenciesChanged(RealmResults<Currency2> currencyRealmResults, OrderedCollectionChangeSet changeSet){
            new Utils().logDataFetched();
            allCurrencies = currencyRealmResults;
            allCurrencies.removeAllChangeListeners();
            for(int i=0;i<allCurrencies.size();i++){
                currencyItems.add(i, (Currency2)(allCurrencies.get(i)));
            }
            dataLoaded = true;
            // Typing a search becomes possible only now, since bindViews disabled the input.
            currencyInput.setEnabled(true);
            //$ symbol
            Currency2 usdCurrency = new Currency2("USD", "US Dollar", "$");
            //euro symbol
            Currency2 euroCurrency = new Currency2("EUR", "EURO", "€");
            //INR symbol
            Currency2 inrCurrency = new Currency2("INR", "Indian Rupee", "₹");
            // Inserting at 0, 1 and 2 after the copy shifts every queried row down by three: with
            // 150 queried rows the list holds 153, with USD, EUR and INR first and the sorted rows
            // from index 3.
            currencyItems.add(0, usdCurrency);
            currencyItems.add(1, euroCurrency);
            currencyItems.add(2, inrCurrency);
            // The result may arrive after the fragment has detached; then fetchingLayout stays
            // visible and mode stays -1.
            if (getActivity() != null) {
                currencyList.setLayoutManager(new LinearLayoutManager(getContext()));
                // This is the top-level com.alnovel.android.CurrencyAdapter, not the inner class
                // below, which serves only search results.
                com.alnovel.android.CurrencyAdapter currencyAdapter = new com.alnovel.android.CurrencyAdapter(getContext(), currencyItems, "currency_listing_personal_fragment");
                currencyList.setAdapter(currencyAdapter);
                mode = 0;
                fetchingLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Receives each search query's results once and then detaches, so a later Realm write does not
     * append the same rows again.
     */
    private OrderedRealmCollectionChangeListener searchListener = new OrderedRealmCollectionChangeListener<RealmResults<Currency2>>() {
        @Override
        public void onChange(RealmResults<Currency2> currencyRealmResults, OrderedCollectionChangeSet changeSet) {
            onSearchChanged(currencyRealmResults, changeSet);
        }

        public void onSearchChanged(RealmResults<Currency2> currencyRealmResults, OrderedCollectionChangeSet changeSet){
            new Utils().logDataFetched();
            searchResults = currencyRealmResults;
            searchResults.removeAllChangeListeners();
            // Rows land at indexes 0 to n-1 of currencies, which the text watcher emptied before
            // it started this query.
            for(int i=0;i<searchResults.size();i++){
                currencies.add(i, (Currency2)(searchResults.get(i)));
            }
            dataLoaded = true;
            currencyInput.setEnabled(true);
            if (getActivity() != null) {
                // The adapter is created on the first delivery and reused afterwards, since it
                // already holds the currencies list.
                if(searchAdapter!=null){
                    searchAdapter.notifyDataSetChanged();
                }else {
                    searchList.setLayoutManager(new LinearLayoutManager(getContext()));
                    searchAdapter = new CurrencyAdapter(currencies, getContext(), myriadFont, myriadRegularFont);
                    searchList.setAdapter(searchAdapter);
                }
                mode = 0;
                fetchingLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fonts and App are loaded only when an activity is attached; otherwise they stay null, and
     * closeSearch then picks the other close icon because app is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            myriadRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            myriadFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            app = (App)getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_currency_listing_personal, viewGroup, false);
        // One instance is opened per view and closed in onDestroyView, so it pairs with the view
        // lifecycle rather than the fragment's.
        realm = Realm.getDefaultInstance();
        loadData(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Managed objects become invalid once the instance is closed, so drop the held ones.
        currencyItems.clear();
        currencies.clear();
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Needs realm already open, since it queries through it; the listener, not this method, fills
     * the list and hides the loading layout.
     */
    public void loadData(View view){
        if (getActivity() != null) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            bindViews(view);
            // findAllAsync returns at once with an unloaded result; the rows arrive through
            // allCurrenciesListener.
            allCurrencies = realm.where(Currency2.class).sort("name", Sort.ASCENDING).findAllAsync();
            allCurrencies.addChangeListener(allCurrenciesListener);
            mode = -1;
        }
    }

    /**
     * Handles the search icon, the currency input and the close icon; taps on searchLayout and
     * searchCardLayout, which bindViews also registers, match no case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchIcon: {
                if (dataLoaded) {
                    searchLayout.setVisibility(View.VISIBLE);
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    currencyInput.setVisibility(View.VISIBLE);
                    currencyInput.requestFocus();
                    // Only this path forces the soft keyboard open; the entercurr path just
                    // focuses the input.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    inputMethodManager.showSoftInput(currencyInput, InputMethodManager.SHOW_FORCED);
                    currencies.clear();
                    setupSearchWatcher();
                    mode = 1;
                }
            }
            break;

            case R.id.entercurr: {
                if (dataLoaded) {
                    searchLayout.setVisibility(View.VISIBLE);
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    currencyInput.setVisibility(View.VISIBLE);
                    currencyInput.requestFocus();
                    currencies.clear();
                    setupSearchWatcher();
                    mode = 1;
                }
            }
            break;

            case R.id.close: {
                closeSearch();
            }
            break;
        }
    }

    /**
     * Looks up every view, disables the input until the full list loads, and wires the listeners;
     * loadData calls it before starting the query, so the views exist before any listener touches
     * them.
     */
    public void bindViews(View view){
        currencyList = view.findViewById(R.id.rclView);
        closeIcon = view.findViewById(R.id.close);
        searchIcon = view.findViewById(R.id.searchIcon);
        titleView = view.findViewById(R.id.title);
        currencyInput = view.findViewById(R.id.entercurr);
        textView = view.findViewById(R.id.text);
        subtitleView = view.findViewById(R.id.text2);
        searchButton = view.findViewById(R.id.search);
        errorLayout = view.findViewById(R.id.error_layout);
        searchLayout= view.findViewById(R.id.searchlayout);
        searchCardLayout= view.findViewById(R.id.searchcardlayout);
        searchList= view.findViewById(R.id.searchrecyclerview);
        currencyInput.setEnabled(false);
        if(getActivity()!=null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        fetchingLayout = view.findViewById(R.id.fetchinglayout);
        // ACTION_UP opens the same search panel as the search icon and is consumed even when data
        // is not loaded yet; every other action returns false and reaches the EditText's own
        // handling.
        currencyInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (dataLoaded) {
                        searchLayout.setVisibility(View.VISIBLE);
                        closeIcon.setImageResource(R.drawable.closesvgnormal);
                        searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                        currencyInput.setVisibility(View.VISIBLE);
                        currencyInput.requestFocus();
                        if (inputMethodManager != null) {
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            inputMethodManager.showSoftInput(currencyInput, InputMethodManager.SHOW_FORCED);
                        }

                        if (currencies == null || currencies.size() <= 0) {
                            currencies.clear();
                        }
                        setupSearchWatcher();
                        mode = 1;
                    }
                    return true;
                }
                return false;
            }
        });
        closeIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);
        titleView.setTypeface(myriadFont);
        textView.setTypeface(myriadFont);
    viewsBound = true;
    }


    /**
     * Shows search results from the list passed in, which is the fragment's currencies list; the
     * list is held by reference, so changes show after notifyDataSetChanged.
     */
    public class CurrencyAdapter extends RecyclerView.Adapter {
        private List items;
        private Context context;
        Typeface typeface;
        Typeface regularTypeface;


        public CurrencyAdapter(List data, android.content.Context context, android.graphics.Typeface typeface, android.graphics.Typeface regularTypeface) {
            this.items = data;
            this.context = context;
            this.regularTypeface = regularTypeface;
            this.typeface = typeface;
        }

        public void bindItem(CurrencyListingFragment.CurrencyAdapter.CurrencyViewHolder holder, int position){
            Currency2 currency = (Currency2) items.get(position);
            // Shows the name followed by the symbol in parentheses: name US Dollar with symbol $
            // reads "US Dollar ($) ", trailing space included.
            holder.nameView.setText(currency.nameText()+" (" + currency.symbolText() + ") ");
            holder.codeView.setText(currency.codeText());

        }

        @Override
        public CurrencyListingFragment.CurrencyAdapter.CurrencyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.currency_list_item, null);
            return new CurrencyListingFragment.CurrencyAdapter.CurrencyViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            CurrencyListingFragment.CurrencyAdapter.CurrencyViewHolder vhItem = (CurrencyListingFragment.CurrencyAdapter.CurrencyViewHolder) viewHolder;
            bindItem(vhItem,i);
        }


        public class CurrencyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameView;
            TextView codeView;

            public CurrencyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameView = itemView.findViewById(R.id.currName);
                codeView = itemView.findViewById(R.id.currCode);

                // This listener replaces the one set above, so the holder's own onClick is not the
                // one that runs on a tap.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the row is no longer bound to a position; using it as
                        // an index would fail.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (inputMethodManager != null) {
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        Currency2 model = (Currency2)items.get(position);
                        String currencySymbol = model.symbolText();
                        // Outside AddPersonalExpenseActivity a tap only toggles the keyboard;
                        // inside it, the symbol is written into the activity's R.id.rs view, the
                        // code is reported, then this fragment is dismissed.
                        if (getActivity() instanceof AddPersonalExpenseActivity) {
                            AddPersonalExpenseActivity activity = (AddPersonalExpenseActivity) getActivity();
                            TextView symbolText = (TextView)activity.findViewById(R.id.rs);
                            symbolText.setText(currencySymbol);
                            activity.onCurrencyChanged(model.codeText());
                            activity.dismissCurrencyFragment();
                        }
                    }
                });

            }

            @Override
            public void onClick(View view) {

            }
        }
    }

    /**
     * Reruns the search on every edit of currencyInput; the results reach the list only through
     * searchListener.
     */
    public void setupSearchWatcher(){
       currencyInput
               .addTextChangedListener(new TextWatcher() {
                   @Override
                   public void beforeTextChanged(CharSequence query, int i, int i1, int i2) {

                   }

                   @Override
                   public void onTextChanged(CharSequence query, int i, int i1, int i2) {
                       // An empty query shows no rows rather than the full list: the pending query
                       // is detached and the shared list emptied.
                       if(query.length() == 0){
                           if (searchResults != null) {
                               searchResults.removeAllChangeListeners();
                           }
                           if (currencies != null) {
                               currencies.clear();
                           }
                           if (searchAdapter != null) {
                               searchAdapter.notifyDataSetChanged();
                           }
                       } else {
                           currencies.clear();
                           // Detaching the previous query first keeps a slower, earlier search
                           // from appending its rows after the newer query's results.
                           if (searchResults != null) {
                               searchResults.removeAllChangeListeners();
                           }
                           // Each query becomes a Realm like-pattern on both name and code: typing
                           // eu builds *eu*, matching any name or code that contains eu in any
                           // case, such as the code EUR.
                           searchResults = realm.where(Currency2.class).beginGroup().like("name", "*"+query+"*", Case.INSENSITIVE).or()
                                     .like("code", "*"+query+"*", Case.INSENSITIVE).endGroup().findAllAsync();
                           searchResults.addChangeListener(searchListener);
                       }
                   }

                   @Override
                   public void afterTextChanged(Editable editable) {

                   }
               });
    }

    /**
     * Acts as back for this screen: with the search panel open it closes the panel and returns to
     * the full list; otherwise it dismisses the whole fragment through AddPersonalExpenseActivity.
     */
    public void closeSearch(){
        if(searchLayout!=null){
            if(searchLayout.getVisibility()==View.VISIBLE){
                searchLayout.setVisibility(View.GONE);
                // Clearing the text fires the watcher's empty-query branch, which detaches any
                // pending search and empties the results.
                currencyInput.setText("");
                currencyInput.setVisibility(View.VISIBLE);
                if(inputMethodManager!=null) {
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
                // The icon chosen here depends only on whether onCreate obtained the App.
                if(app!=null){
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                } else{
                    closeIcon.setImageResource(R.drawable.kj_search_final_f);
                }
                mode = 0;
            }else{
                ((AddPersonalExpenseActivity)getActivity()).dismissCurrencyFragment();
            }
        }
    }
}
