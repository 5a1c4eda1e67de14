/*
 * Shows a four-column grid of category icons with expense and income tabs, and reports the icon
 * the user picks. onCreate decodes the selected icon and both lists from JSON arguments with Gson
 * and pads the shorter list. bindViews then checks the tab matching the selected icon's type,
 * which fires the radio listener to mark the matching category and fill the grid. The adapter
 * calls back into onIconUrlsReceived, which forwards the icon to the host activity and asks the
 * parent fragment to dismiss, as the close button also does.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PersCategoryFragment extends Fragment implements View.OnClickListener, IconUrlsCallback {

    PersonalCategoryAdapter adapter;
    View rootView;
    RecyclerView recyclerView;
    RadioGroup radioGroup;
    RadioButton expenseRadio, incomeRadio;
    TextView titleView;
    Typeface myriadRegularTypeface;
    Typeface myriadTypeface;
    ImageView closeButton;
    /**
     * Raw lists holding the PersExpIconUrls entries decoded in onCreate, padded to equal length.
     */
    List expenseList;
    List incomeList;
    /**
     * Host activity callback; it stays null when the host is not an AddPersonalExpenseActivity.
     */
    IconUrlsCallback listener;
    PersExpIconUrls selectedIcon;
    /**
     * Elapsed-realtime of the last accepted tap, used for the one-second debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Set from the "type" argument when present, -1 otherwise.
     */
    int categoryType = -1;
    Utils utils;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of another type makes the cast throw; the exception is swallowed and listener
        // stays null, so picks are not forwarded.
        try {
            listener = (AddPersonalExpenseActivity) getActivity();
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            myriadRegularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            myriadTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("type")) {
                categoryType = getArguments().getInt("type");
            }
            // The lists are decoded only alongside the selected icon, and bindViews needs
            // selectedIcon, so this argument must be supplied.
            if (getArguments().containsKey("selectedPersExpIconUrlsObj")) {
                String se = getArguments().getString("selectedPersExpIconUrlsObj");

                selectedIcon = new Gson().fromJson(se, PersExpIconUrls.class);
                expenseList = new Gson().fromJson(getArguments().getString("expenseList"), new TypeToken<List<PersExpIconUrls>>() {
                }.getType());
                incomeList = new Gson().fromJson(getArguments().getString("incomeList"), new TypeToken<List<PersExpIconUrls>>() {
                }.getType());

                equalizeListSizes();
            }
        }

        utils = new Utils();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pers_category_fragment, container, false);

        bindViews();
        return rootView;
    }

    /**
     * Built as a field initializer so it exists before bindViews attaches it. rb_1 shows the
     * expense list (grid index 0) and rb_2 the income list (index 1), each after marking the
     * selected category.
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {

                case R.id.rb_1:
                    markCheckedCategory(expenseList);
                    showCategoryGrid(0);
                    break;
                case R.id.rb_2:
                    markCheckedCategory(incomeList);
                    showCategoryGrid(1);
                    break;
                default:
                    break;
            }
        }
    };


    // Pads the shorter list with placeholder entries (type -99) so both tabs have the same length
    void equalizeListSizes() {
        // Runs only when both lists are non-empty; e.g. 10 expense and 7 income entries append
        // three type -99 placeholders to the income list.
        if (expenseList != null && expenseList.size() > 0 && incomeList != null && incomeList.size() > 0) {
            int iSize = expenseList.size();
            int iSize2 = incomeList.size();

            if (iSize > iSize2) {
                for (int i = 0; i < (iSize - iSize2); i++) {
                    PersExpIconUrls persExpIconUrls = new PersExpIconUrls();
                    persExpIconUrls.setType(-99);
                    incomeList.add(persExpIconUrls);
                }
            } else if (iSize < iSize2) {
                for (int i = 0; i < (iSize2 - iSize); i++) {
                    PersExpIconUrls persExpIconUrls = new PersExpIconUrls();
                    persExpIconUrls.setType(-99);
                    expenseList.add(persExpIconUrls);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Taps within 1000 ms of the last accepted tap are ignored; lastClickTime starts at 0, so
        // a first tap passes once the device has been up over a second.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {

            case R.id.close:
                closeParent();
                break;
        }
    }


    public void bindViews() {
        recyclerView = rootView.findViewById(R.id.mrecyclerview);
        radioGroup = rootView.findViewById(R.id.radiogroup);
        expenseRadio = rootView.findViewById(R.id.rb_1);
        incomeRadio = rootView.findViewById(R.id.rb_2);
        titleView = rootView.findViewById(R.id.title);
        closeButton = rootView.findViewById(R.id.close);

        // The listener is attached before setChecked so the initial check triggers it and fills
        // the grid.
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

        // Type 1 opens the income tab; any other type opens the expense tab.
        if (selectedIcon.getType() == 1) {
            incomeRadio.setChecked(true);
        } else {
            expenseRadio.setChecked(true);
        }

        closeButton.setOnClickListener(this);
        titleView.setTypeface(myriadTypeface);
    }


    // Marks the first entry sharing a category with the selected icon as checked
    void markCheckedCategory(List list) {
        // Categories are compared ignoring case; e.g. selected ["Food"] against entries ["Travel"]
        // and ["food","drink"] checks the second entry. An empty or null selected category list
        // checks nothing.
        int parentLoop = 0, childLoop = 0;
        for (parentLoop = 0; parentLoop < list.size(); parentLoop++) {
            for (childLoop = 0; childLoop < ((PersExpIconUrls) list.get(parentLoop)).getCat().size(); childLoop++) {
                boolean isFound = false;

                if (selectedIcon.getCat() != null && selectedIcon.getCat().size() > 0) {
                    for (int i = 0; i < selectedIcon.getCat().size(); i++) {
                        if (selectedIcon.getCat().get(i).equalsIgnoreCase((String) ((PersExpIconUrls) list.get(parentLoop)).getCat().get(childLoop))) {
                            isFound = true;
                            break;
                        }
                    }

                    if (isFound) {
                        ((PersExpIconUrls) list.get(parentLoop)).setChecked(true);
                        // Returning here ends both loops, so later matching entries stay
                        // unchecked.
                        return;
                    }
                }

            }
        }

    }

    /**
     * The first call creates the adapter with this fragment as its icon callback and a four-column
     * grid; later calls swap the item list and notify the adapter.
     */
    void showCategoryGrid(int categoryType) {
        if (adapter == null) {
            adapter = new PersonalCategoryAdapter(getContext(), this);
            if (categoryType == 0) {
                adapter.setItems(expenseList);
            } else {
                adapter.setItems(incomeList);
            }
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.setAdapter(adapter);
        } else {
            if (categoryType == 0) {
                adapter.setItems(expenseList);
            } else {
                adapter.setItems(incomeList);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void closeParent() {
        // Only a BaseBottomSheetDialogFragment parent is dismissed. Any other parent type is logged and
        // left open.
        if (getParentFragment() != null) {
            try {
                ((BaseBottomSheetDialogFragment) getParentFragment()).dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the adapter for a picked icon; forwards it to the host when one was captured in
     * onAttach, then closes the parent.
     */
    @Override
    public void onIconUrlsReceived(PersExpIconUrls persExpIconUrls) {
        if (listener != null)
            listener.onIconUrlsReceived(persExpIconUrls);
        closeParent();
    }
}
