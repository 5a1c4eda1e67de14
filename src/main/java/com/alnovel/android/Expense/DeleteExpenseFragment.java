/*
 * Asks the user to confirm deleting one record, then deletes it on the server and in the local
 * Realm database, inside a BaseBottomSheetDialogFragment parent. onCreate reads the uid and type
 * from the arguments and opens a Realm, which onDestroy closes. Pressing Delete shows the progress
 * bar, locks the parent dialog through setLoading(false) and posts the uid through ApiClient. A
 * successful reply is saved in an async Realm transaction, a snackbar on ExpenseUserChatActivity
 * reports the result, and the parent is dismissed. Every failure path brings back the Delete
 * button, shows an error text and unlocks the dialog with setLoading(true).
 */
package com.alnovel.android.Expense;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Networking.Response.UpdExpenseSettleObjRes;
import com.alnovel.android.R;
import com.alnovel.android.ApiClient;
import com.alnovel.android.Util.Utils;

import io.realm.Realm;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteExpenseFragment extends Fragment implements View.OnClickListener {

    Utils utils;
    View rootView;
    TextView descView, cancelButton, proceedText, errorView;
    ProgressBar progressBar;
    RelativeLayout layoutOne, mainLayout,proceedButton;
    Typeface myriadFont, myriadRegularFont;
    /**
     * Identifies the record sent to the server; it stays null when no arguments were given.
     */
    String expenseUid;
    /**
     * Stays -1 without arguments; it only selects the description text in initViews.
     */
    int expenseType = -1;
    Realm realm;
    App app;
    public int pendingAction = -1;

    public DeleteExpenseFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null){

            app  = (App)getActivity().getApplicationContext();
            myriadRegularFont = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/myriadregular.ttf");

            myriadFont = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/myriad.ttf");
        }


        if (getArguments() != null){

            expenseUid = getArguments().getString("uid");
            expenseType = getArguments().getInt("type");
        }
        // This Realm lives until onDestroy, beyond the view, so the network callback checks
        // isClosed before using it.
        realm = Realm.getDefaultInstance();
        utils = new Utils();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delete_expense, container, false);
        initViews();
        return rootView;
    }


    public void initViews(){

        layoutOne = (RelativeLayout) rootView.findViewById(R.id.layout_one);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        descView = (TextView) rootView.findViewById(R.id.desc);

        cancelButton = (TextView) rootView.findViewById(R.id.cancel);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        proceedButton = (RelativeLayout) rootView.findViewById(R.id.proceed_button);
        proceedText = (TextView) rootView.findViewById(R.id.proceed_tv);

        errorView = (TextView) rootView.findViewById(R.id.error1);


        cancelButton.setOnClickListener(this);
        proceedText.setText("Delete");

        // Both branches set the same question, so expenseType does not change the text that is
        // shown.
        if (expenseType == 0){
            descView.setText("Are you sure you want to delete the Record?");
        }else{
            descView.setText("Are you sure you want to delete the Record?");
        }
        proceedButton.setOnClickListener(this);
    }

    /**
     * Building the API client can throw the declared exceptions, which onClick catches. The delete
     * call is queued, and its callbacks decide between a local save, a server-reported failure and
     * a transport failure.
     */
    public void deleteExpense() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {

        ApiClient.createApi(getActivity().getApplicationContext(),"")
                .post_Del_Expenses_Settl(expenseUid)
                .enqueue(new Callback<UpdExpenseSettleObjRes>() {
                    @Override
                    public void onResponse(Call<UpdExpenseSettleObjRes> call, Response<UpdExpenseSettleObjRes> response) {

                        if (response.isSuccessful()) {

                            // Only a success value of 1 leads to the local save; any other value
                            // is shown as the generic error.
                            if (response.body().getSuccess() == 1) {

                                // The current user's number, with "" when it is not stored, is
                                // compared with the server's delBy to tell who deleted the record.
                                final String mobileNo = (String)app.customPrefs.get("mobile_no", "");

                                final String delBy = response.body().getExpenseSettleObj().getDelBy();

                                // Once onDestroy has closed the Realm, the reply is dropped with
                                // no local save and no change to the UI.
                                if (realm.isClosed()) { return; }

                                //edit locally
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {

                                        // This runs on a background thread with its own Realm; if
                                        // the fragment has been detached, nothing is written and
                                        // the transaction commits empty.
                                        if (getActivity() == null){ return;}

                                        utils.saveExpenseSettleObj(getActivity().getApplicationContext(), realm, response.body().getExpenseSettleObj());

                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {

                                        // If delBy is "A" and the user is "B", the snackbar says
                                        // "Record Already Deleted."; a null delBy or a matching
                                        // number gives "Record Deleted.". The host must be an
                                        // ExpenseUserChatActivity for the cast.
                                        if (delBy != null && !delBy.equals(mobileNo)) {
                                            if (getActivity() != null){
                                                ((ExpenseUserChatActivity)getActivity())
                                                        .showSnackbar(((ExpenseUserChatActivity)getActivity())
                                                                .coordinatorLayout, "Record Already Deleted."
                                                                , 2, -1);
                                            }
                                        }else {
                                            if (getActivity() != null) {
                                                ((ExpenseUserChatActivity)getActivity())
                                                        .showSnackbar(((ExpenseUserChatActivity)getActivity())
                                                                .coordinatorLayout, "Record Deleted."
                                                                , 2, -1);
                                            }

                                        }

                                        // closeFragment only runs while the fragment is still
                                        // attached to its parent.
                                        if (isAdded()){
                                            closeFragment();
                                        }

                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        // Even when the local save fails, a record deleted by
                                        // another user is still reported as already deleted and
                                        // the sheet closes. Otherwise the Delete button returns
                                        // with the error message.
                                        if (isAdded()){

                                            if (delBy != null && !delBy.equals(mobileNo)) {
                                                if (getActivity() != null){
                                                    ((ExpenseUserChatActivity)getActivity())
                                                            .showSnackbar(((ExpenseUserChatActivity)getActivity())
                                                                    .coordinatorLayout, "Record Already Deleted."
                                                                    , 2, -1);
                                                }
                                                closeFragment();
                                            }else {
                                                progressBar.setVisibility(View.GONE);
                                                proceedButton.setVisibility(View.VISIBLE);
                                                errorView.setVisibility(View.VISIBLE);
                                                errorView.setText(error.getMessage());
                                                setLoading(true);
                                            }

                                        }
                                    }
                                });

                            }else{

                                if (isAdded()){

                                    progressBar.setVisibility(View.GONE);
                                    proceedButton.setVisibility(View.VISIBLE);
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.setText(getResources().getString(R.string.errorSubHeading));
                                }
                                // Runs even when the fragment is no longer added, so the parent
                                // dialog is unlocked in either case.
                                setLoading(true);
                            }
                        }else{

                            if (isAdded()){

                                progressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(getResources().getString(R.string.errorSubHeading));
                            }
                            setLoading(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdExpenseSettleObjRes> call, Throwable throwable) {
                        if (isAdded()){

                            progressBar.setVisibility(View.GONE);
                            proceedButton.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(((BaseActivity)getActivity()).errorSubMessage(throwable));
                        }
                        setLoading(true);
                    }
                });

    }


    /**
     * Passes the flag twice to the parent's configureDialog: false while a request runs and true
     * afterwards. If the parent cannot be cast to BaseBottomSheetDialogFragment, the exception is
     * caught and printed.
     */
    public void setLoading(boolean bool) {

        if (getParentFragment() != null) {

            try {

                ((BaseBottomSheetDialogFragment) getParentFragment())
                        .configureDialog(bool, bool);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                // Cancel is ignored while the progress bar shows a request in flight.
                if (progressBar.getVisibility() != View.VISIBLE) {

                    closeFragment();
                }
                break;
            case R.id.proceed_button:

                // The button becomes INVISIBLE for the length of a request, so this check blocks a
                // second submission.
                if (proceedButton.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);
                    setLoading(false);

                    //call api
                    try {
                        deleteExpense();
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getResources().getString(R.string.errorSubHeading));
                        setLoading(true);
                    }

                }
                break;

            default:
                break;
        }

    }

    /**
     * Dismisses the enclosing bottom sheet; with no parent fragment it does nothing.
     */
    public void closeFragment(){

        if (getParentFragment() != null) {

            try{

                ((BaseBottomSheetDialogFragment) getParentFragment())
                        .dismissDialog();

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

}
