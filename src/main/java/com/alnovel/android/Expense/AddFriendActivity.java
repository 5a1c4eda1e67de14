/*
 * Shows a searchable list of contacts that a user can pick for an expense, built from the app's
 * cached users, its pending parameters and contacts saved as JSON in shared preferences. onCreate
 * reads the intent flags and saved contacts, then either loads at once or goes through the base
 * class's contact fetch or permission request. loadContacts posts work to loadHandler that fills
 * the shared displayList and then sends a message; handling that message creates the adapter once
 * and only refreshes it after that. Typing in the search box filters the adapter, and a picked row
 * comes back through onExpenseResult, which sets a result or starts another screen and then
 * finishes.
 */
package com.alnovel.android.Expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.ApiResult;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.IndexListener;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomEditText2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;


/**
 * Acts as its own click listener, as the ExpenseCallback handed to the adapter for row picks, and
 * as the IndexListener whose index reruns loadContacts with that index as its message code.
 */
public class AddFriendActivity extends BaseActivity implements View.OnClickListener, ExpenseCallback, IndexListener {

    ExpenseContactsAdapter contactAdapter;
    LinearLayoutManager layoutManager;
    Utils utils3;
    App app4;
    ImageView addImage, closeImage, clearButton;
    TextView addNewContactText;
    LinearLayout addNewContactLayout;
    com.alnovel.android.Fragment.BaseBottomSheetDialogFragment bottomSheetFragment2;
    CustomEditText2 searchEditText;
    RelativeLayout searchLayout;
    /**
     * Shared preferences file whose "contacts" key holds the saved contacts as a JSON map from
     * number to name.
     */
    String prefsFileName2 = "MyPrefsFile";
    SharedPreferences sharedPreferences;
    /**
     * Own number, read in onCreate and skipped when building rows so the user never lists
     * themselves.
     */
    String mobileNumber="";
    public boolean showConfirmSuccess = false;
    /**
     * Switches buildContactList between listing cached users and listing saved contacts, and
     * changes how pending rows are marked as added.
     */
    boolean showAddedUsers = false;
    int fromExpenseMain = 0;
    /**
     * Parsed from the preferences JSON and may be null, which is why every use checks it first.
     */
    LinkedHashMap savedContacts;
    ShimmerFrameLayout shimmerView;
    /**
     * Set through setExistedName and passed on as "existed_name" by click types 2 and 3, but only
     * when it is non-empty.
     */
    String existedName = "";

    public ExpenseCallback listener;

    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (contactAdapter != null) {
                // The full current text is refiltered on every keystroke, so deleting characters
                // widens the list again.
                contactAdapter.getFilter().filter(s.toString());
            }
            // With text, the icon becomes a clear button and the label quotes the query: typing
            // "Ann" shows Add "Ann". With empty text, the search icon and the generic label come
            // back.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
                clearButton.setImageResource(R.drawable.kj_clear);
                addNewContactText.setText("Add \"" + s.toString() + "\"");
            } else {
                clearButton.setVisibility(View.VISIBLE);
                clearButton.setImageResource(R.drawable.kj_search_444);
                addNewContactText.setText("Add a New Contact");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Opens the add-contact bottom sheet and passes the current search text as "user_data", so
     * whatever was typed carries into the new contact.
     */
    public void showAddContactSheet() {
        Bundle bundle = new Bundle();
        bundle.putInt("from", 42);
        bundle.putBoolean("is_new_contact", true);
        bundle.putString("user_data", searchEditText.getText().toString());
        bundle.putBoolean("is_added", false);
        bottomSheetFragment2 = new com.alnovel.android.Fragment.BaseBottomSheetDialogFragment();
        bottomSheetFragment2.setArguments(bundle);
        bottomSheetFragment2.setCancelable(true);
        bottomSheetFragment2.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
    }

    /**
     * Guards the one-time adapter setup in updateContactsList; once true, later loads only notify
     * the existing adapter.
     */
    boolean adapterReady = false;
    RecyclerView recyclerView;
    /**
     * Holds mixed items: the sorted appContacts list as a single element at index 0, individual
     * ApiResult rows, and status message strings.
     */
    ArrayList displayList = new ArrayList();
    LinkedHashMap pendingContacts = new LinkedHashMap();
    ArrayList appContacts = new ArrayList();
    /**
     * Numbers with dashes stripped, used to mark pending rows as already added.
     */
    HashSet contactNumbers = new HashSet();

    /**
     * Maps the code to a message: 3 gives "No Contacts Found", 0 gives "Permission Denied", and
     * any other value gives "Permission Denied Settings". Adding appends a new copy each time,
     * while removing drops only the first equal string, so add(true, 1) followed by add(false, 1)
     * leaves the list as it was.
     */
    void updateNoContactsMessage(boolean add, int from) {
        if (displayList != null) {
            if (add) {
                if (from == 3) {
                    displayList.add("No Contacts Found");
                } else {
                    if (from == 0) {
                        displayList.add("Permission Denied");
                    } else {

                        displayList.add("Permission Denied Settings");
                    }
                }
            } else {
                if(displayList.size() > 0) {
                    if (from == 3) {
                        displayList.remove("No Contacts Found");
                    } else {
                        if (from == 0) {
                            displayList.remove("Permission Denied");
                        } else {

                            displayList.remove("Permission Denied Settings");
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 0 returns the name and number to the caller, 1 opens a chat with the number as
     * other_user_id, 2 returns them marked "already_added", and 3 opens AddExpenseActivity with
     * them. Every handled type finishes this screen, and any other value does nothing.
     */
    @Override
    public void onExpenseResult(String name, String phone, int clickType) {
        if (clickType == 0) {
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("number", phone);
            result.putExtras(bundle);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else if (clickType == 1) { //chat
            Intent startExpChat = new Intent(getBaseContext(), ExpenseUserChatActivity.class);
            Bundle b = new Bundle();
            b.putString("other_user_id", phone);
            startExpChat.putExtras(b);
            startActivity(startExpChat);
            finish();
        } else if (clickType == 2) {  //added

            Intent result2 = new Intent();
            Bundle bundle2 = new Bundle();
            bundle2.putString("name", name);
            bundle2.putString("number", phone);
            if (!existedName.isEmpty() && existedName != null)
                bundle2.putString("existed_name", existedName);
            bundle2.putString("status", "already_added");
            result2.putExtras(bundle2);
            setResult(Activity.RESULT_OK, result2);
            finish();
        } else if (clickType == 3) {

            Intent result3 = new Intent();
            Intent intent = new Intent(this, AddExpenseActivity.class);
            Bundle bundle3 = new Bundle();
            bundle3.putString("name", name);
            bundle3.putString("number", phone);
            if (!existedName.isEmpty() && existedName != null)
                bundle3.putString("existed_name", existedName);
            intent.putExtras(bundle3);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Copies into pendingContacts each pending parameter whose key is not yet in the cache. It
     * needs both maps to be non-null, and repeated calls overwrite the same keys rather than
     * duplicating them.
     */
    void collectAppContacts(){
        if(app4.pendingParams != null && app4.cache != null){
            Set s = app4.pendingParams.keySet();
            for (Object key : s) {
                if(!app4.cache.containsKey(key)){
                    pendingContacts.put(key, app4.pendingParams.get(key));
                }
            }
        }
    }

    public void setExistedName(String name) {
        existedName = name;
    }

    /**
     * Must run on the thread that owns the views. If the list is still empty on the first call,
     * the shimmer is hidden but no adapter is made, so a later call tries the setup again.
     */
    void updateContactsList() {
        if (!adapterReady) {
            if (displayList != null && displayList.size() > 0) {
                contactAdapter = new ExpenseContactsAdapter(displayList, this, typeface, regularTypeface, this, showAddedUsers,fromExpenseMain);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(contactAdapter);
                adapterReady = true;
                    shimmerView.setVisibility(View.GONE);
            } else {
                    shimmerView.setVisibility(View.GONE);
            }
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The shimmer is shown here and stays visible until updateContactsList hides it after the
     * first load.
     */
    void initViews() {
        addImage = (ImageView) findViewById(R.id.add_img);
        closeImage = (ImageView) findViewById(R.id.close);
        recyclerView = (RecyclerView) findViewById(R.id.contacts_rv);
        addNewContactLayout = (LinearLayout) findViewById(R.id.add_new_contact_layout);
        addNewContactText = (TextView) findViewById(R.id.add_new_contact);
        searchEditText = (CustomEditText2) findViewById(R.id.search);
        clearButton = (ImageView) findViewById(R.id.clear);
        searchLayout = (RelativeLayout) findViewById(R.id.searchlayout);

        shimmerView = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        shimmerView.setVisibility(View.VISIBLE);

        searchEditText.addTextChangedListener(searchTextWatcher);
        clearButton.setOnClickListener(this);


        utils3.setRoundedBackground(this, searchLayout, "#ffffff", "#ffffff", 8, 1);
        utils3.setRoundedBackground(this, addImage, "#8ed76b", "#8ed76b", 100, 1);

        addNewContactLayout.setOnClickListener(this);
        closeImage.setOnClickListener(this);

        addNewContactText.setTypeface(typeface);

        // With an empty box, gaining focus hides the icon and losing focus brings back the search
        // icon; once there is text, the clear icon is left alone.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(searchEditText.getText().toString().length() == 0)
                    clearButton.setImageResource(R.drawable.no_drawable);
                }
                else{
                    if(searchEditText.getText().toString().length() == 0)
                        clearButton.setImageResource(R.drawable.kj_search_444);
                }
            }
        });
    }

    /**
     * The runnable goes through loadHandler, so it runs on that handler's thread. The code in from
     * is passed to updateNoContactsMessage to pick which message to add or remove.
     */
    void loadContacts(int from) {
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                // appContacts is only built and sorted while it is empty, so later reloads keep
                // the first result and only redo the pending rows.
                if(appContacts != null && appContacts.isEmpty()){
                    buildContactList();
                    if (appContacts != null && appContacts.size() > 0) {
                        // Sort by name, falling back to the number when a name is missing
                        Collections.sort(appContacts, new Comparator<ApiResult>() {
                            // When both titles are non-null they are compared ignoring case, so
                            // "bob" sorts after "Alice" and an empty title sorts first. If one
                            // title is missing, its number is compared with the other's title:
                            // detail "555" against "Alice" is negative, so unnamed numbers come
                            // before letters. When both are missing, the result is 0.
                            public int compare(ApiResult obj1, ApiResult obj2) {
                                if (obj1.getTitle() != null && obj2.getTitle() != null) {
                                    return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                                } else {
                                    if ((obj1.getTitle() == null || obj1.getTitle().isEmpty()) && obj2.getTitle() != null && !obj2.getTitle().isEmpty()) {
                                        return obj1.getDetail().compareToIgnoreCase(obj2.getTitle());
                                    } else if ((obj2.getTitle() == null || obj2.getTitle().isEmpty()) && (obj1.getTitle() != null && !obj1.getTitle().isEmpty())) {
                                        return obj1.getTitle().compareToIgnoreCase(obj2.getDetail());
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        });
                        // The whole sorted list is inserted as one element at index 0, not as
                        // separate rows.
                        displayList.add(0, appContacts);
                    }
                }
                collectAppContacts();
                if (pendingContacts != null && pendingContacts.size() > 0) {
                    // Pending entries exist, so a message an earlier load may have added and the
                    // rows it appended are taken out before the entries are appended.
                    updateNoContactsMessage(false, from);
                    updateNoContactsMessage(false, 3);
                    // Walks backwards so each removal does not shift indices that are still to be
                    // visited.
                    for (int i = displayList.size() - 1; i >= 0; i--) {
                        if (displayList.get(i) instanceof ApiResult) {
                            displayList.remove(i);
                        }
                    }
                    Set s = pendingContacts.keySet();
                    for (Object key : s) {
                        ApiResult ob = new ApiResult();
                        ob.setDetail((String) key);
                        ob.setTitle((String) pendingContacts.get(key));
                        // With showAddedUsers, a row counts as added only when its number is in
                        // contactNumbers; otherwise being a saved contact also counts. The raw key
                        // is matched against dash-stripped numbers.
                        if (showAddedUsers) {
                            if (contactNumbers != null) {
                                if (contactNumbers.contains(key)) {
                                    ob.setSuccess(true);
                                }
                            }
                        } else {
                            if (contactNumbers != null && contactNumbers.contains(key)) {
                                ob.setSuccess(true);
                            } else {
                                if (savedContacts != null && savedContacts.containsKey(key)) {
                                    ob.setSuccess(true);
                                }
                            }
                        }
                        displayList.add(ob);
                    }
                } else {
                    // With no pending entries, the base-class permission check decides between the
                    // permission message for this code and "No Contacts Found".
                    if (!hasContactsPermission()) {
                        updateNoContactsMessage(true, from);
                    } else {
                        updateNoContactsMessage(true, 3);
                    }
                }
                // The result is posted to loadHandler, so the RecyclerView is only touched in
                // handleMessage.
                Message msg = loadHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("init", true);
                msg.setData(b);
                loadHandler.sendMessage(msg);
            }
        });
    }

    /**
     * With showAddedUsers, every cached user except the own number is listed and marked added,
     * using displayName, then name, then username, else the nickname; appContacts and contactNumbers
     * are replaced. Otherwise saved contacts missing from the cache are appended as not added, and
     * nothing is added unless both maps are non-empty.
     */
    void buildContactList() {
        if (showAddedUsers) {
            if (app4.cache != null) {
                appContacts = new ArrayList();
                contactNumbers = new HashSet();
                Set s = app4.cache.keySet();
                for (Object key : s) {
                    if (key != null && !key.equals(mobileNumber)) {
                        ApiResult ob = new ApiResult();
                        if (((CacheEntry) app4.cache.get(key)).getDisplayName() != null && !((CacheEntry) app4.cache.get(key)).getDisplayName().isEmpty()) {
                            ob.setTitle(((CacheEntry) app4.cache.get(key)).getDisplayName());
                        } else if (((CacheEntry) app4.cache.get(key)).getContactName() != null && !((CacheEntry) app4.cache.get(key)).getContactName().isEmpty()) {
                            ob.setTitle(((CacheEntry) app4.cache.get(key)).getContactName());
                        } else if (((CacheEntry) app4.cache.get(key)).getUserName() != null && !((CacheEntry) app4.cache.get(key)).getUserName().isEmpty()) {
                            ob.setTitle(((CacheEntry) app4.cache.get(key)).getUserName());
                        } else {
                            ob.setTitle(((CacheEntry) app4.cache.get(key)).getAlias());
                        }
                        ob.setDetail((String) key);
                        ob.setSuccess(true);
                        appContacts.add(ob);
                        contactNumbers.add(((String) key).replace("-", ""));
                    }
                }
            }
        } else {
            if (savedContacts != null && savedContacts.size() > 0) {
                if (app4.cache != null && app4.cache.size() > 0) {
                    Set s = savedContacts.keySet();
                    for (Object key : s) {
                        if (!((String) key).equals(mobileNumber)) {
                            if (!app4.cache.containsKey(key)) {
                                ApiResult ob = new ApiResult();
                                ob.setDetail((String) key);
                                ob.setTitle((String) savedContacts.get(key));
                                ob.setSuccess(false);
                                appContacts.add(ob);
                                contactNumbers.add(((String) key).replace("-", ""));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * activity, where both the posted load and this message run.
     */
    public Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // Only messages flagged "init" trigger a refresh; any other message is ignored.
            if (b.getBoolean("init")) {
                updateContactsList();
            }
        }
    };

    @Override
    public void onIndexSelected(int index) {
        loadContacts(index);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            onBackPressed();
        } else if (id == R.id.clear) {
            // Setting empty text fires the watcher, which resets the filter and restores the
            // search icon before the label is reset here.
            searchEditText.setText("");
            clearButton.setVisibility(View.VISIBLE);
            addNewContactText.setText("Add a New Contact");
        } else if (id == R.id.add_new_contact_layout) {
            showAddContactSheet();
        }
    }


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views, and savedContacts and
        // mobileNumber must be ready before any load starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        if (utils3 == null)
            utils3 = new Utils();
        sharedPreferences = getSharedPreferences(prefsFileName2, Context.MODE_PRIVATE);
        app4= (App) getApplicationContext();
        getWindow().setStatusBarColor(Color.parseColor("#e0f2c8"));
        // getExtras() is called without a null check, so the launching intent is expected to carry
        // extras.
        if (getIntent().getExtras().containsKey("showConfirmSuccess")) {
            showConfirmSuccess = getIntent().getExtras().getBoolean("showConfirmSuccess");
        }
        if (getIntent().getExtras().containsKey("showAddedUsers")) {
            showAddedUsers = getIntent().getExtras().getBoolean("showAddedUsers");
        }
        if (getIntent().getExtras().containsKey("fromExpenseMain")) {
            fromExpenseMain = getIntent().getExtras().getInt("fromExpenseMain");
        }
        mobileNumber =(String) app4.customPrefs.get("mobile_no","");
        String restoredText = sharedPreferences.getString("contacts", "");
        savedContacts = new Gson().fromJson(restoredText, new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
        initViews();
        setContactsListener(this);
        // When pending parameters exist the list loads directly; otherwise the base class fetches
        // contacts or requests the permission for them.
        if (app4.pendingParams != null && !app4.pendingParams.isEmpty()) {
            loadContacts(0);
        } else {
            if (hasContactsPermission()) {
                fetchContacts(0);
            } else {
                 requestContactsPermission();
            }
        }
        listener = this;
    }

    @Override
    protected void onDestroy() {
        // Dropping queued runnables and messages keeps a load from touching views after the
        // activity is destroyed.
        try {
            loadHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        setContactsListener(null);
        super.onDestroy();
    }

}
