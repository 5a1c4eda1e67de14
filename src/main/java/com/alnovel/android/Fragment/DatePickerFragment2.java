/*
 * Date picker page shown inside a parent bottom sheet, working in one of two modes chosen by the
 * "choose_dob" argument. In date-of-birth mode the latest selectable day is capped, and an
 * optional "pre_filled_dob" string is parsed by splitDate to preset the picker. Otherwise the
 * range runs from now to 45 days ahead. The OK button copies the picker's values into calendar and
 * formats them as dd-MM-yyyy; outside date-of-birth mode it writes the result to the host
 * activity's validity2 view, then dismisses the parent. Cancel only dismisses. onCreate caches the
 * activity that saveDate later searches.
 */
package com.alnovel.android.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment2 extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    View rootView;
    Activity activity;
    Utils utils;
    /**
     * Shared by initViews, which uses it to compute range limits, and saveDate, which overwrites
     * only its year, month and day, so the time of day stays as it was.
     */
    public Calendar calendar;
    DatePicker datePicker;
    TextView okButton, cancelButton;
    Typeface myriadTypeface, myriadRegularTypeface;
    String prefsName = "MyPrefsFile";
    SharedPreferences prefs;

    /**
     * Called from onCreateView, so rootView is already inflated.
     */
    private void initViews() {
        datePicker = rootView.findViewById(R.id.datePickerContainer);
        myriadRegularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriadregular.ttf");
        myriadTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriad.ttf");

        calendar = Calendar.getInstance();

        // MUST pass choose_dob in arguments from parent fragment

        if (getArguments() != null) {
            // A missing key reads as false, which selects the 45-day range.
            if (getArguments().getBoolean("choose_dob")) {
                // Latest allowed date of birth (31st Dec, 2010)
                calendar.set(2010, 11, 31);
                datePicker.setMaxDate(calendar.getTimeInMillis());
                // The "" default keeps isEmpty from being called on null when the key is absent.
                if (!getArguments().getString("pre_filled_dob", "").isEmpty()) {
                    String[] splitFilledDOB = splitDate(getArguments().getString("pre_filled_dob", ""));
                    if (splitFilledDOB != null && !splitFilledDOB[1].isEmpty()) {
                        // Fields come back as day, month, year; the month is 1-based text, so "05"
                        // becomes 4 for DatePicker's 0-based months.
                        datePicker.updateDate(Integer.parseInt(splitFilledDOB[2]), (Integer.parseInt(splitFilledDOB[1]) - 1), Integer.parseInt(splitFilledDOB[0]));
                    }
                }
            } else {
                // The minimum is the current moment, and the maximum is calendar moved 45 days
                // from its creation time.
                datePicker.setMinDate(System.currentTimeMillis());
                calendar.add(Calendar.DAY_OF_MONTH, 45);
                datePicker.setMaxDate(calendar.getTimeInMillis());
            }
        } else {
            // Without arguments the parent sheet is dismissed; the buttons below are still wired.
            returnToParent();
        }

        okButton = rootView.findViewById(R.id.ok);
        cancelButton = rootView.findViewById(R.id.cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * A parent of another type makes the cast throw ClassCastException; it is caught and printed,
     * and the dialog stays open.
     */
    public void returnToParent() {
        if (getParentFragment() != null) {
            try {
                ((BaseBottomSheetDialogFragment) getParentFragment()).dismissDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Always returns a 3-element array ordered day, month, year; the entries stay null when the
     * input is null or the working string is not exactly 10 characters long.
     */
    public String[] splitDate(String unSplitText) {
        String[] dateList = new String[3];
        String parseTimeFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf;

        if (unSplitText != null) {
            Date date;
            String dateResult = unSplitText;
            // If parsing fails the raw input is kept, so a string already in dd-MM-yyyy form still
            // splits correctly by position.
            try {
                // convert from "MMM dd'yyyy" to dd-MM-yyyy
                sdf = new SimpleDateFormat("MMM dd''yyyy", Locale.ENGLISH);
                date = sdf.parse(unSplitText);
                SimpleDateFormat final_sdf = new SimpleDateFormat(parseTimeFormat, Locale.ENGLISH);
                String parsed_dateTime_result = final_sdf.format(date);
                dateResult = parsed_dateTime_result;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // "12-05-2019"
            if (dateResult.length() == 10) {
                // Fixed offsets match dd-MM-yyyy: characters 0-1 hold the day, 3-4 the month and
                // 6-9 the year.
                dateList[2] = dateResult.substring(6, 10);
                dateList[1] = dateResult.substring(3, 5);
                dateList[0] = dateResult.substring(0, 2);
            }
        }
        return dateList;
    }

    @Override
    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {
    }

    public void saveDate() {

        String dateFormat = "dd-MM-yyyy";
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

        datePicker.getMonth();
        // Only year, month and day change; the hours and minutes keep whatever calendar already
        // held.
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

        String parsed_dateTime_result = sdf.format(calendar.getTime());

        // Arguments must be present here; in date-of-birth mode the formatted value is computed
        // but written nowhere.
        if (!getArguments().getBoolean("choose_dob")) {
            // Searched in the activity's view hierarchy, not this fragment's, so the activity's
            // layout must contain validity2.
            TextView validity = activity.findViewById(R.id.validity2); // id of your selector textview
            validity.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            validity.setText(parsed_dateTime_result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                returnToParent();
                break;
            case R.id.ok:
                // Saving comes first, so the activity's text is updated before the parent sheet
                // closes.
                saveDate();
                returnToParent();
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached in a field so that saveDate can reach the activity when the buttons are clicked.
        activity = getActivity();
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences(prefsName, 0);
        }
        utils = new Utils();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_date_picker, container, false);
        initViews();
        return rootView;
    }
}
