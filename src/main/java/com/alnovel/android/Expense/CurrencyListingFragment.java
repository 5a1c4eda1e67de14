/*
 * Shows the currencies stored in the local Realm database, lets the user search them, and returns
 * the picked one to an expense screen. onCreateView opens the default Realm and calls
 * loadCurrencies, which binds the views and starts an async query sorted by name. currencyListener
 * fills the main list with USD, EUR and INR at the top and hides the fetching layout. Touching the
 * input or the search icon opens a search panel whose TextWatcher starts filtered queries;
 * searchListener writes their rows into currencyList, which the inner CurrencyAdapter shows.
 * Tapping a row writes the symbol and code into the host activity, and onDestroyView detaches the
 * listeners and closes the Realm.
 */
package com.alnovel.android.Expense;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;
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

@SuppressWarnings({"rawtypes","unchecked","NumericOverflow", "deprecation"})
public class CurrencyListingFragment extends Fragment implements View.OnClickListener  {

    // Opened in onCreateView and closed in onDestroyView; the load query and every search query
    // run on this instance.
    Realm realm;
    ImageView closeIcon, searchButton, searchIcon;
    App app;
    View rootView;
    RecyclerView listView, searchRecycler;
    int lastPosition = 0;
    EditText currencyInput;
    TextView labelView, titleView, subtitleView;
    // Read by other classes: -1 while the first load is pending, 0 when the plain list shows, 1
    // while the search panel is open.
    public int panelState = -1;
    ProgressDialog progressDialog;

    CurrencyAdapter currencyAdapter;

    // dataLoaded gates every way into search and becomes true only after a query result arrives;
    // viewsBound is set once bindViews has finished.
    boolean dataLoaded = false, viewsBound = false;

    Typeface myriadFont, myriadRegularFont;

    FrameLayout searchLayout, searchCardLayout;

    InputMethodManager inputMethodManager;

    // Backs the search adapter, which keeps this same list object, so clearing or refilling it and
    // then notifying the adapter updates the search panel.
    List currencyList = new ArrayList();

    RealmResults currencyResults;
    RealmResults searchResults;

    RelativeLayout errorLayout;

    // Backs the main list: the three fixed currencies first, then the stored rows in name order.
    ArrayList currencies = new ArrayList();

    RelativeLayout fetchingLayout;

    public CurrencyListingFragment(){

    }

    // Handles the first delivery of the sorted load query, then removes its own registration, so
    // later Realm writes do not append the rows a second time.
    private OrderedRealmCollectionChangeListener currencyListener = new OrderedRealmCollectionChangeListener() {
        @Override
        public void onChange(Object element, OrderedCollectionChangeSet changeSet) {
            RealmResults results = (RealmResults)element;
            new Utils().logDebug();
            currencyResults = results;
            currencyResults.removeAllChangeListeners();
            for (int i=0; i<currencyResults.size(); i++){
                currencies.add(i, (Currency2) currencyResults.get(i));
            }
            dataLoaded = true;

            // The input was disabled in bindViews, so search can only begin once this first result
            // has arrived.
            currencyInput.setEnabled(true);
            // custom currencies

            Currency2 usd = new Currency2("USD", "US Dollar", "$");
            Currency2 eur = new Currency2("EUR", "EURO", "€");
            Currency2 inr = new Currency2("INR", "Indian Rupee", "₹");

            // Inserting at indexes 0, 1 and 2 pushes the loaded rows down by three; with 150
            // stored rows the list shows 153 entries, USD first.
            currencies.add(0, usd);
            currencies.add(1, eur);
            currencies.add(2, inr);

            // If the fragment is detached by now, the list is filled but no adapter is attached
            // and the fetching layout stays visible.
            if (getActivity() == null){ return; }
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The main list uses the app-level CurrencyAdapter, given a tag for this screen, and
            // not the inner adapter below.
            com.alnovel.android.CurrencyAdapter currencyListAdapter = new com.alnovel.android.CurrencyAdapter(getContext(), currencies,
                    "currency_listing_fragment");
            listView.setAdapter(currencyListAdapter);

            panelState = 0;
            fetchingLayout.setVisibility(View.GONE);


        }
    };

    // Receives the result of the latest search query; the watcher clears currencyList before
    // starting each query, so this fills an empty list.
    private OrderedRealmCollectionChangeListener searchListener = new OrderedRealmCollectionChangeListener() {
        @Override
        public void onChange(Object element, OrderedCollectionChangeSet changeSet) {
            RealmResults results = (RealmResults)element;
            new Utils().logDebug();
            searchResults = results;
            searchResults.removeAllChangeListeners();
            for (int i=0; i<searchResults.size(); i++){
                currencyList.add(i, (Currency2) searchResults.get(i));
            }

            dataLoaded = true;

            currencyInput.setEnabled(true);

            if (getActivity() == null){ return; }
            // The first search result creates the adapter over currencyList; later results only
            // notify, because the adapter already holds that list.
            if (currencyAdapter == null) {
                searchRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                currencyAdapter = new CurrencyAdapter(currencyList, getContext(),
                        myriadFont, myriadRegularFont);
                searchRecycler.setAdapter(currencyAdapter);
            }else{
                currencyAdapter.notifyDataSetChanged();
            }

            // A result can arrive after hideSearch has closed the panel, so the state follows the
            // panel's actual visibility instead of assuming search is open.
            panelState = searchLayout.getVisibility() == View.VISIBLE ? 1 : 0;
            fetchingLayout.setVisibility(View.GONE);


        }
    };

    // Loads both fonts once, for the titles and the search adapter, and keeps the App object that
    // hideSearch checks.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null){ return; }
        myriadRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        myriadFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        app = (App)getActivity().getApplication();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_currency_listing, container, false);

        // The Realm has to be open before loadCurrencies, which queries it at once.
        realm = Realm.getDefaultInstance();
        loadCurrencies(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (currencyResults != null) {
            currencyResults.removeAllChangeListeners();
        }
        if (searchResults != null) {
            searchResults.removeAllChangeListeners();
        }
        if (realm != null) {
            realm.close();
        }
    }

    // Views must be bound before the query because the change listener writes to currencyInput,
    // listView and fetchingLayout. Currencies are sorted by name ascending.
    public void loadCurrencies(final View v) {

        // With no activity, no views are bound and no query starts, so panelState keeps its value.
        if(getActivity()==null){
            return;
        }

        LayoutInflater.from(getActivity());
        bindViews(v);

        // findAllAsync returns an empty result straight away; the rows arrive later in
        // currencyListener on this thread's looper.
        currencyResults = realm.where(Currency2.class).sort("name", Sort.ASCENDING).findAllAsync();
        currencyResults.addChangeListener(currencyListener);
        panelState = -1;

    }

    // Acts as a back step. If the search panel is open, it closes it, clears the query, hides the
    // keyboard and returns to state 0. Otherwise it asks the host to close the currency list, and
    // in that branch the host must be an AddExpenseActivity, because it is cast to one.
    public void hideSearch(){


        if (searchLayout != null) {

            if (searchLayout.getVisibility() == View.VISIBLE) {

                searchLayout.setVisibility(View.GONE);
                // Clearing the text fires the watcher with an empty query, which detaches the
                // search listener and empties currencyList.
                currencyInput.setText("");
                currencyInput.setVisibility(View.VISIBLE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                            0);
                }

                if (app != null){
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                }else{
                    closeIcon.setImageResource(R.drawable.kj_search_final_f);
                }
                panelState = 0;

            }else{
                ((AddExpenseActivity)getActivity()).closeCurrencyList();
            }

        }

    }

    // Close runs hideSearch. Both the input and the search icon open the search panel, but only
    // after the first load; the icon also forces the soft keyboard up.
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.close:
                hideSearch();
                break;
            case R.id.entercurr:

                if (dataLoaded) {

                    searchLayout.setVisibility(View.VISIBLE);
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    currencyInput.setVisibility(View.VISIBLE);

                    currencyInput.requestFocus();
                    // Clearing before the watcher is attached means the panel opens empty until
                    // the user types.
                    currencyList.clear();

                    setupSearchWatcher();

                    panelState = 1;


                }

                break;
            case R.id.searchIcon:
                if (dataLoaded) {

                    searchLayout.setVisibility(View.VISIBLE);
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    currencyInput.setVisibility(View.VISIBLE);

                    currencyInput.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    inputMethodManager.showSoftInput(currencyInput, InputMethodManager.SHOW_FORCED);
                    currencyList.clear();

                    setupSearchWatcher();

                    panelState = 1;


                }
            default:
                break;

        }

    }

    // Looks up every view from the inflated root, gets the input method service, and registers the
    // touch and click listeners.
    public void bindViews(View v){

        listView = (RecyclerView) v.findViewById(R.id.rclView);
        closeIcon = (ImageView) v.findViewById(R.id.close);
        searchIcon = (ImageView) v.findViewById(R.id.searchIcon);
        titleView = (TextView) v.findViewById(R.id.title);
        currencyInput = (EditText) v.findViewById(R.id.entercurr);
        labelView = (TextView) v.findViewById(R.id.text);
        subtitleView = (TextView) v.findViewById(R.id.text2);

        searchButton = (ImageView) v.findViewById(R.id.search);
        errorLayout = (RelativeLayout) v.findViewById(R.id.error_layout);
        searchLayout = (FrameLayout) v.findViewById(R.id.searchlayout);
        searchCardLayout = (FrameLayout) v.findViewById(R.id.searchcardlayout);
        searchRecycler = (RecyclerView) v.findViewById(R.id.searchrecyclerview);
        // Kept disabled until currencyListener enables it, so the user cannot type a query before
        // any data exists.
        currencyInput.setEnabled(false);

        if (getActivity() != null) {

            inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        fetchingLayout = (RelativeLayout)v.findViewById(R.id.fetchinglayout);
        // Opens the search panel when the finger lifts. Other touch actions return false, so the
        // EditText still handles down and move events itself.
        currencyInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:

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

                            if (currencyList != null && currencyList.size() > 0) {

                            } else {

                                currencyList.clear();

                            }

                            setupSearchWatcher();

                            panelState = 1;


                        }

                        // prevents the touch event from being handled any
                        // further
                        return true;
                }
                return false;
            }

        });

        // Clicks on these four views go to onClick. The two search layouts have no case there, so
        // their clicks end in default.
        closeIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);
        // The fonts come from onCreate and are null if no activity was present at that point.
        titleView.setTypeface(myriadFont);
        labelView.setTypeface(myriadFont);
        viewsBound = true;
    }

    // Each text change restarts the search. Empty text clears the results; any other text drops
    // the previous query's listener and starts a new async query.
    public void setupSearchWatcher(){

        currencyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // The search listener is detached before the list is cleared, so a pending result
                // for the old text cannot refill the list afterwards.
                if(query.length()==0){
                    if (searchResults != null){
                        searchResults.removeAllChangeListeners();
                    }
                    if (currencyList != null){
                        currencyList.clear();
                    }

                    if (currencyAdapter != null){
                        currencyAdapter.notifyDataSetChanged();
                    }
                }else{
                    //perform 'like' search on name or code
                    currencyList.clear();
                    // Only the newest query may write to currencyList. Typing "e" and then "eu"
                    // detaches the "*e*" query before "*eu*" starts.
                    if (searchResults != null){
                        searchResults.removeAllChangeListeners();
                    }
                    // Wrapping the query in '*' lets it match anywhere in the name or the code,
                    // ignoring case; typing "us" searches "*us*" and finds the code "USD".
                    searchResults = realm.where(Currency2.class).beginGroup()
                            .like("name", "*" + query + "*", Case.INSENSITIVE)
                            .or()
                            .like("code", "*" + query + "*", Case.INSENSITIVE)
                            .endGroup()
                            .findAllAsync();

                    searchResults.addChangeListener(searchListener);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });

    }

    // Search panel adapter over the shared currencyList. Each row shows a name with its symbol and
    // a code, and a tap sends the choice to whichever of the two host activity types is running.
    public class CurrencyAdapter extends RecyclerView.Adapter {

        Typeface myriadFont, myriadRegularFont;

        /* * * * Data Member Variable * * * */
        private Context context;
        private List items;


        public CurrencyAdapter(List data_, Context context, Typeface myriadFont, Typeface myriadRegularFont) {
            this.items = data_;
            this.context = context;
            this.myriadRegularFont = myriadRegularFont;
            this.myriadFont = myriadFont;
        }

        @Override
        public CurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View recordViewLayout = inflater.inflate(R.layout.currency_list_item, null);

            CurrencyAdapter.CurrencyViewHolder holder = new CurrencyAdapter.CurrencyViewHolder(recordViewLayout);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindItem((CurrencyAdapter.CurrencyViewHolder)holder, pos);
        }

        @Override
        public int getItemCount() {
            // items is the fragment's currencyList, so the count follows every clear and refill
            // done by the watcher and searchListener.
            return items.size();
        }


        /* * * * * * * * * * * *
         * Item binding method *
         * * * * * * * * * * * */

        public void bindItem(CurrencyAdapter.CurrencyViewHolder holder, int position) {
            // The row text is the name, the symbol in brackets and a trailing space, for example
            // "Euro (€) ", with the code in its own view.
            Currency2 c = (Currency2) items.get(position);
            holder.nameView.setText(c.nameText() + " (" + c.symbolText() + ") ");
            holder.codeView.setText(c.codeText());
        }

        /* * * * * * * * * * * * * * * * * *
         * Class representing holder views *
         * * * * * * * * * * * * * * * * * */

        public class CurrencyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            /* * *  Holder metadata * * */
            TextView nameView, codeView;
            /* * * * * * * * * * * * * *
             * Constructor method *
             * * * * * * * * * * * * * */
            public CurrencyViewHolder(View itemView) {
                super(itemView);

                // The listener set a few lines below replaces this one, because a view keeps only
                // one click listener, so the holder's empty onClick never runs.
                itemView.setOnClickListener(this);
                nameView = (TextView) itemView.findViewById(R.id.currName);
                codeView = (TextView) itemView.findViewById(R.id.currCode);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is NO_POSITION while the list is changing before layout,
                        // and the guard stops items from being read at index -1.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (inputMethodManager != null) {
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        String currencySymbol = ((Currency2)items.get(position)).symbolText();
                        String currencyCode = ((Currency2)items.get(position)).codeText();

                        // For an AddExpenseActivity host, the symbol is shown in R.id.rs and the
                        // code is stored. The paid and split amounts are then recalculated and the
                        // list is closed.
                        if (getActivity() instanceof AddExpenseActivity) {
                            final AddExpenseActivity addExpenseActivity = (AddExpenseActivity) getActivity();
                            final TextView currText = (TextView) addExpenseActivity.findViewById(R.id.rs);
                            currText.setText(currencySymbol);
                            addExpenseActivity.setCurrencyCode(currencyCode);
                            addExpenseActivity.recalculatePaid();
                            addExpenseActivity.recalculateSplit();
                            addExpenseActivity.closeCurrencyList();
                        }
                        if (getActivity() instanceof AddPersonalExpenseActivity) {
                            final AddPersonalExpenseActivity addPersonalExpenseActivity = (AddPersonalExpenseActivity) getActivity();
                            final TextView currText = (TextView) addPersonalExpenseActivity.findViewById(R.id.rs);
                            // Symbols longer than two characters get 16sp instead of 20sp; a
                            // three-character symbol drops to 16sp, while "$" stays at 20sp.
                            if (currencySymbol.length() > 2) {
                                currText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }else{
                                currText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            }
                            currText.setText(currencySymbol);
                            addPersonalExpenseActivity.onCurrencyChanged(currencyCode);
                            addPersonalExpenseActivity.dismissCurrencyFragment();
                        }
                    }

                });

            }

            /* * * * * * * * * * * * * * * *
             * Listener method implementations *
             * * * * * * * * * * * * * * * */

            @Override
            public void onClick(View view) {
            }
        }

    }
}
