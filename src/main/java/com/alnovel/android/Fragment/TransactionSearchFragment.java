/*
 * Searches an in-memory friend list, supplied through setContacts, by display name or user id as
 * the user types. Each field change of three or more characters starts a ContactSearchTask. Its
 * background step filters the contacts and posts the matches into searchResults on the main
 * thread, and its completion step shows the list or an add-friend row depending on the result
 * code. The adapter is built once over searchResults, so later searches refill that list and only
 * notify. The fragment also tracks soft keyboard visibility and opens AddFriendActivity from the
 * contact row or proceed button.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ExpenseUserAdapter;
import model.ExpenseItem;

import com.alnovel.android.App;
import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class TransactionSearchFragment extends Fragment implements View.OnClickListener {
    ExpenseUserAdapter adapter;
    App app;
    EditText editText;
    ImageView imgSearchCross;
    InputMethodManager inputMethodManager;
    /**
     * Set by the first showResults call. After that the adapter exists and only
     * notifyDataSetChanged runs.
     */
    boolean listInitialized = false;
    RelativeLayout contactLayout;
    RelativeLayout mainLayoutChat;
    RelativeLayout newLayout;
    ProgressBar progressBar;
    SharedPreferences prefs;
    String prefsFileName = "MyPrefsFile";
    RecyclerView recyclerView;
    View rootView;
    TextView txtContactPro;
    Typeface typefaceMyriadNormal;
    ImageView imgClose;
    /**
     * showResults builds the adapter over this very list.
     */
    ArrayList searchResults = new ArrayList();
    Typeface typeface;
    Utils utils;
    NameFormatter expenseHelper;
    /**
     * The source list for filtering. setContacts swaps the reference, and each search walks it on
     * a background thread.
     */
    ArrayList contacts = new ArrayList();
    TextView btn;
    RelativeLayout contactLayout1;
    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        // Length is measured before trimming. For example, "ab " has three characters and starts a
        // search for "ab". A new task starts on every qualifying change.
        public void onTextChanged(CharSequence charSequence, int i, int i2, int count) {
            if (charSequence.length() < 3) {
                if (TransactionSearchFragment.this.searchResults != null) {
                    TransactionSearchFragment.this.searchResults.clear();
                    if (TransactionSearchFragment.this.adapter != null) {
                        TransactionSearchFragment.this.adapter.notifyDataSetChanged();
                    }
                }
                TransactionSearchFragment.this.imgSearchCross.setVisibility(View.GONE);
                TransactionSearchFragment.this.newLayout.setVisibility(View.GONE);
            } else if (charSequence.length() >= 3) {
                new ContactSearchTask(charSequence.toString()).execute(new Void[0]);
                TransactionSearchFragment.this.imgSearchCross.setVisibility(View.VISIBLE);
            }
        }
    };
    TextView txtContact;
    /**
     * keyboardVisible and keyboardHidden flip only on a change of state, so repeated layout passes
     * with the keyboard up leave them alone. keyboardHidden stays false until the keyboard has
     * been seen open and then closed.
     */
    public boolean keyboardHidden = false;
    boolean keyboardVisible = false;

    /**
     * One task per search string. onPreExecute shows the progress bar on the main thread before
     * filterContacts runs in the background.
     */
    private class ContactSearchTask extends AsyncTask<Void, Void, Integer> {
        String query;

        public ContactSearchTask(String str) {
            this.query = str;
        }

        public Integer doInBackground(Void... voidArr) {
            return filterContacts(this.query);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPostExecute(Integer num) {
            handlePostExecute(num);
        }

        public void handlePostExecute(Integer num) {
            super.onPostExecute(num);
            // A detached fragment returns here, leaving the progress bar as it was.
            if (!TransactionSearchFragment.this.isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // The field may have dropped below three characters while the task ran. In that case
            // results are cleared and the add-friend row stays hidden.
            if (editText.getText() == null || editText.getText().toString().length() <= 2) {
                if (newLayout != null) {

                    newLayout.setVisibility(View.GONE);
                    imgSearchCross.setVisibility(View.GONE);
                }
                if (searchResults != null) {
                    searchResults.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (searchResults == null || searchResults.isEmpty()) {
                // The result list is empty here, so the typed text is wrapped in parentheses, e.g.
                // "abc" shows as "(abc)", and earlier matches leave the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (num == 1) {
                    txtContact.setText("(" + editText.getText().toString() + ")");
                    newLayout.setVisibility(View.VISIBLE);
                } else {
                    newLayout.setVisibility(View.GONE);
                }
            } else {
                // Reached whenever the list is non-empty, so code 1 does not arrive here.
                if (num == 1) {
                    txtContact.setText(editText.getText().toString());
                    newLayout.setVisibility(View.VISIBLE);
                } else {
                    newLayout.setVisibility(View.GONE);
                }
                // Builds or notifies the adapter so the posted matches appear.
                showResults();
            }
        }
    }

    // Returns 0 when matches were found, 1 otherwise
    public int filterContacts(String str) {
        // Runs on the background thread. searchResults is replaced in place with the matches on
        // the main thread.
        ArrayList arrayList = new ArrayList();
        // Trimmed once before matching. Example: with users "u100" and "u200" and the query " u1
        // ", the search uses "u1", and if neither display name matches, only u100 is kept through
        // the id test. Name matching is tried first, so each item is added at most once. Null
        // items are skipped.
        String trim = str.trim();
        Iterator it = this.contacts.iterator();
        while (it.hasNext()) {
            ExpenseItem expensefeeditem = (ExpenseItem) it.next();
            if (expensefeeditem != null) {
                String resolveDisplayName = this.expenseHelper.resolveDisplayName(this.app, expensefeeditem.getUserId());
                // A null display name falls straight through to the user id test.
                if (resolveDisplayName != null && utils.matchesQuery(resolveDisplayName, trim)) {
                    arrayList.add(expensefeeditem);
                } else if (expensefeeditem.getUserId().contains(trim)) {
                    arrayList.add(expensefeeditem);
                }
            }
        }
        // Matches are copied into the existing list rather than assigned as a new one, so the
        // adapter's reference stays valid.
        if (this.searchResults != null) {
            final ArrayList results = this.searchResults;
            final ArrayList matches = arrayList;
            // Posted before the task's result, so the list is filled when handlePostExecute runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    results.clear();
                    results.addAll(matches);
                }
            });
        }
        return arrayList.size() > 0 ? 0 : 1;
    }

    public void setContacts(ArrayList arrayList) {
        this.contacts = arrayList;
    }

    /**
     * The first call builds the adapter with this fragment's typeface and the host cast to
     * ExpenseMainActivity, so the host must be that type. It sets a vertical layout manager,
     * orientation 1, and returns without a separate notify.
     */
    public void showResults() {
        if (!this.listInitialized) {
            this.adapter = new ExpenseUserAdapter(this.searchResults, getContext(), this.typeface, (ExpenseMainActivity) getActivity());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(1);
            this.recyclerView.setLayoutManager(linearLayoutManager);
            this.recyclerView.setAdapter(this.adapter);
            this.listInitialized = true;
            return;
        }
        this.adapter.notifyDataSetChanged();
    }
    /**
     * Needs rootView, utils and typeface to be set first, as onCreateView does. It wires this
     * fragment as the click listener for the reset, close, proceed and contact views.
     */
    void initViews() {

        this.contactLayout = rootView.findViewById(R.id.contactlayout);
        this.contactLayout1 = rootView.findViewById(R.id.proceed_button);
        this.btn = rootView.findViewById(R.id.proceed_tv);
        this.newLayout = rootView.findViewById(R.id.newlayout);
        this.recyclerView = rootView.findViewById(R.id.searchrecyclerview);
        this.editText = rootView.findViewById(R.id.edittext);
        this.imgSearchCross = rootView.findViewById(R.id.reset);
        this.editText.addTextChangedListener(textWatcher);
        this.mainLayoutChat = rootView.findViewById(R.id.rootlayout);
        this.imgClose = rootView.findViewById(R.id.close);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.inputMethodManager = inputMethodManager;
        this.progressBar = rootView.findViewById(R.id.progressbar);
        this.txtContact = rootView.findViewById(R.id.newtext);
        this.txtContactPro = rootView.findViewById(R.id.newtext_title);
        this.editText.setHint("Search Added Friends...");
        this.imgSearchCross.setOnClickListener(this);
        this.imgClose.setOnClickListener(this);
        this.contactLayout1.setOnClickListener(this);
        this.contactLayout.setOnClickListener(this);
        this.editText.requestFocus();
        txtContactPro.setTypeface(this.typeface);
        btn.setText("Add");
        utils.setRoundedBackground(getContext(), this.newLayout, "#f7f7f7", "#f7f7f7", 8, 1);
        // Focus is requested just above, and the keyboard request follows 150 ms later.
        showKeyboardDelayed(editText, inputMethodManager);
        // Tracks whether the soft keyboard is shown by comparing the visible frame with the root height
        mainLayoutChat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect rect = new Rect();
                TransactionSearchFragment.this.mainLayoutChat.getWindowVisibleDisplayFrame(rect);
                int height = TransactionSearchFragment.this.mainLayoutChat.getRootView().getHeight();
                // Example: a root height of 1920 with a visible frame from 0 to 1100 gives
                // hiddenHeight 820, which is above 640 (one third of the root height), so the
                // keyboard counts as open. A 100 px gap for system bars stays under that
                // threshold.
                int hiddenHeight = height - (rect.bottom - rect.top);
                boolean keyboardOpen = hiddenHeight > height / 3;
                if (keyboardOpen && !TransactionSearchFragment.this.keyboardVisible) {
                    TransactionSearchFragment.this.keyboardVisible = true;
                    TransactionSearchFragment.this.keyboardHidden = false;
                } else if (!keyboardOpen && TransactionSearchFragment.this.keyboardVisible) {
                    TransactionSearchFragment.this.keyboardVisible = false;
                    TransactionSearchFragment.this.keyboardHidden = true;
                }
            }
        });

    }

    public void onClick(View view) {
        int id = view.getId();
        // Both the contact row and the proceed button open AddFriendActivity with request code 1.
        // It is started from the activity, so the result is delivered to the activity. Passing 0,0
        // to overridePendingTransition removes the transition animation.
        if (id == R.id.contactlayout || id == R.id.proceed_button) {
            Intent intent=new Intent(getActivity(), AddFriendActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showConfirmSuccess",true);
            bundle.putBoolean("showAddedUsers",false);
            intent.putExtras(bundle);
            getActivity().startActivityForResult(intent,1);
            getActivity().overridePendingTransition(0,0);
        }else if (id == R.id.close) {
            if (getActivity() instanceof ExpenseMainActivity) {
                ((ExpenseMainActivity) getActivity()).handleBack();
            }
        }else if (id == R.id.reset) {
            // Clearing the text fires the watcher with length 0, which empties the results and
            // hides the reset icon and the add row.
            editText.setText("");
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * The objects that initViews uses are created before it runs. Without an activity, app and
     * both typefaces stay null, yet initViews still runs.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.activity_transaction_search, viewGroup, false);
        if (getActivity() != null) {
            this.prefs = getActivity().getSharedPreferences(this.prefsFileName, Context.MODE_PRIVATE);
            this.app = (App) getActivity().getApplicationContext();
            this.typefaceMyriadNormal = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            this.typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }
        this.utils = new Utils();
        expenseHelper = new NameFormatter();

        initViews();
        return rootView;
    }

    /**
     * Flag 1 is InputMethodManager.SHOW_IMPLICIT. The request runs 150 ms after being posted to
     * the field.
     */
    public void showKeyboardDelayed(EditText appCompatEditText, InputMethodManager inputMethodManager) {
        appCompatEditText.postDelayed(new Runnable() {
            public void run() {
                inputMethodManager.showSoftInput(appCompatEditText, 1);
            }
        }, 150);

    }

}
