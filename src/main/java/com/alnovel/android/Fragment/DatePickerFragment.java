/*
 * Shows a date picker whose limits and destination depend on the fragment arguments "choose_dob",
 * "type" and "prefilled_date". onCreateDialog reads them and builds the dialog with the matching
 * bounds or initial date. onDateSet writes the chosen day into the shared calendar field and calls
 * updateDateText. That method formats the date and passes it to the host activity or to a text
 * view in the host's layout.
 */
package com.alnovel.android.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Shared by dialog creation and onDateSet. onDateSet sets only the year, month and day, so the
     * time of day remains the one captured by Calendar.getInstance.
     */
    public Calendar calendar;

    Activity activity;
    Utils utils;

    SharedPreferences sharedPreferences;

    String prefsFileName = "MyPrefsFile";

    /**
     * -1 unless the arguments carry "type"; 3 selects the yyyy-MM-dd format and delivery to
     * AddPersonalExpenseActivity.
     */
    int pickerType = -1;

    String prefilledDate = "";

    public void updateDateText() {

        String dateStr = "";

        // Both formats use Locale.ENGLISH so that the digits stay ASCII whatever the device locale
        // is.
        if(pickerType == 3) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            dateStr = dateFormat.format(calendar.getTime());
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            dateStr = dateFormat.format(calendar.getTime());
        }

        if(getArguments().getBoolean("choose_dob")) {
            if(getArguments().getInt("type") == 2) {

            }
            else if (getArguments().getInt("type") == 3) {

            }
        }
        else {

            // Type 3 goes to the activity only if it is an AddPersonalExpenseActivity; every other
            // type writes dd-MM-yyyy into the host's validity2 view and resets its colour.
            if(pickerType == 3) {
                if (activity instanceof AddPersonalExpenseActivity) {
                    ((AddPersonalExpenseActivity)activity).onDateSelected(dateStr);
                }
            }
            else {
                TextView tv = (TextView)(activity.findViewById(R.id.validity2));
                tv.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                tv.setText(dateStr);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();

        sharedPreferences = getActivity().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        utils = new Utils();

        calendar = Calendar.getInstance();
        if(getArguments() != null) {
            if(getArguments().containsKey("type"))
                pickerType = getArguments().getInt("type");
        }

        if(getArguments() != null) {
            if(getArguments().containsKey("prefilled_date"))
                prefilledDate = getArguments().getString("prefilled_date");
        }


        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if(getArguments().getBoolean("choose_dob")) {
            DatePickerDialog dialog;
            dialog = new DatePickerDialog(getActivity(), R.style.wertyui, this, year, month, day);
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so month index 11 caps the birth date picker at the
            // last day of 2010.
            cal.set(2010, 11, 31);
            long mxD = cal.getTimeInMillis();
            dialog.getDatePicker().setMaxDate(mxD);

            return dialog;
        }
        else {
            DatePickerDialog dialog;
            if(pickerType != 3) {
                dialog = new DatePickerDialog(getActivity(), R.style.datepicker, this, year, month, day);
                // The earliest selectable day is now, and the latest is 45 days later. Adding the
                // 45 days moves the shared calendar field, but onDateSet later overwrites its
                // year, month and day.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis());

                    calendar.add(Calendar.DAY_OF_MONTH, 45);
                    dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            }
            else {

                // prefilled date is expected as yyyy-MM-dd
                if(prefilledDate!=null && !prefilledDate.isEmpty()){
                    // Reads a yyyy-MM-dd string by position: characters 0–3 are the year, 5–6 the
                    // month and 8–9 the day. One is subtracted from the month below because the
                    // dialog expects zero-based months.
                    int selectedYear=Integer.parseInt(prefilledDate.substring(0,4));
                    int selectedMonth=Integer.parseInt(prefilledDate.substring(5,7));
                    int selectedDay=Integer.parseInt(prefilledDate.substring(8,10));
                    
                    dialog = new DatePickerDialog(getActivity(), R.style.datepicker, this, selectedYear, selectedMonth-1, selectedDay);

                }
                else{
                    dialog = new DatePickerDialog(getActivity(), R.style.datepicker, this, year, month, day);

                }
            }
            return dialog;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Stores the picked day before updateDateText, which formats this calendar rather than the
        // callback's arguments.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        updateDateText();
    }

}
