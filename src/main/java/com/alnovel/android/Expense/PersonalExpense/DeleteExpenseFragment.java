/*
 * Confirms and carries out deletion of one personal expense, whose uid comes from the fragment
 * arguments. Pressing proceed hides the button, shows progress and calls the server delete API;
 * only when the server reports success 1 is the local PersExpenseModel soft-deleted, by setting
 * deleted to 1 and updatedAt to now. On local success the host activity is told to finish with a
 * result and the parent bottom sheet is dismissed. Every failure path restores the button, shows
 * an error text and calls setParentLoading(true). Dismissal and setParentLoading act only when the
 * parent is a BaseBottomSheetDialogFragment.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnovel.android.ApiClient;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import io.realm.Realm;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteExpenseFragment extends Fragment implements View.OnClickListener {
    RelativeLayout layoutOne;
    RelativeLayout mainLayout;
    TextView descView;
    TextView cancelButton;
    TextView proceedText;
    TextView errorText;
    ProgressBar progressBar;
    RelativeLayout proceedButton;
    /**
     * Opened in onCreate and closed in onDestroy; the response callback checks isClosed because
     * the network reply can arrive after destruction.
     */
    Realm realm;
    /**
     * Stays null when the fragment has no arguments.
     */
    String expenseId;
    Typeface myriadRegularFont;
    Typeface myriadFont;
    View rootView;
    Utils utils;
    App app;
    public int currentState = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            app = (App) getActivity().getApplicationContext();
            myriadRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            myriadFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }

        if (getArguments() != null) {
            expenseId = getArguments().getString("uid");
        }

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

    /**
     * Used when the reply arrives after onDestroy has closed realm: it opens its own instance,
     * soft-deletes synchronously on the calling thread, and closes the instance in finally so it
     * is released even if the transaction throws.
     */
    private void markDeletedLocally(String id) {
        Realm local = Realm.getDefaultInstance();
        try {
            local.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    PersExpenseModel model = r.where(PersExpenseModel.class).equalTo("uid", id).findFirst();
                    // A row that is not stored locally is left alone, so the server-side delete
                    // still ends without an error.
                    if (model != null) {
                        model.setDeleted(1);
                        model.setUpdatedAt(new Date());
                    }
                }
            });
        } finally {
            local.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delete_expense, container, false);


        bindViews();
        return rootView;
    }

    public void bindViews() {

        layoutOne = rootView.findViewById(R.id.layout_one);
        mainLayout = rootView.findViewById(R.id.main_layout);
        descView = rootView.findViewById(R.id.desc);
        cancelButton = rootView.findViewById(R.id.cancel);
        progressBar = rootView.findViewById(R.id.progressbar);

        proceedButton = rootView.findViewById(R.id.proceed_button);
        proceedText = rootView.findViewById(R.id.proceed_tv);

        errorText = rootView.findViewById(R.id.error1);
        cancelButton.setOnClickListener(this);
        // The confirmation texts are set in code, overriding whatever the layout holds.
        proceedText.setText("Delete");
        descView.setText("Are you sure you want to Delete?");
        proceedButton.setOnClickListener(this);

    }

    /**
     * Only enqueues the request and returns; the outcome is handled in the callbacks. enqueue
     * throws none of the checked exceptions, so they can only come from building the API client,
     * and onClick handles them.
     */
    public void deleteExpense(String id) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        Call<success_message> call = ApiClient.createApi(getContext().getApplicationContext(), "").post_Del_Pers_Expense(id);
        call.enqueue(new Callback<success_message>() {
            @Override
            public void onResponse(Call<success_message> call, Response<success_message> response) {
                if (response.isSuccessful()) {
                    // HTTP success alone is not enough; the body's success flag must be 1,
                    // otherwise the generic error is shown and nothing changes locally.
                    if (response.body().getSuccess() == 1) {
                        // Once onDestroy has run, the UI is gone, so only the local soft delete
                        // happens and no navigation or error display follows.
                        if (realm.isClosed()) {
                            markDeletedLocally(id);
                            return;
                        }

                        // The asynchronous transaction runs the write on a background Realm whose
                        // parameter shadows the field, and reports back through the two callbacks
                        // below.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                                                          @Override
                                                          public void execute(Realm realm) {
                                                              PersExpenseModel model = realm.where(PersExpenseModel.class)
                                                                      .equalTo("uid", id)
                                                                      .findFirst();
                                                              if(model!=null){
                                                                  model.setDeleted(1);
                                                                  model.setUpdatedAt(new Date());

                                                              }
                                                          }
                                                      },
                                new Realm.Transaction.OnSuccess() {
                                                              // finishWithResult runs before navigateBack; isAdded
                                                              // guards the dismissal because the fragment may have
                                                              // detached while the write ran.
                                                              @Override public void onSuccess() {
                                    // Transaction was a success.
                                                                  if (getActivity() != null && getActivity() instanceof AddPersonalExpenseActivity) {
                                                                      ((AddPersonalExpenseActivity)getActivity()).finishWithResult();
                                                                  }
                                                                  if(isAdded()) {
                                                                      navigateBack();
                                                                  }
                                                              }
                                                          },
                                                          new Realm.Transaction.OnError() {
                                                              // A local write failure shows the exception's own
                                                              // message instead of the generic error string.
                                                              @Override public void onError(Throwable error) {
                                                                  // Transaction failed.
                                                                  if(isAdded()) {
                                                                      progressBar.setVisibility(View.GONE);
                                                                      proceedButton.setVisibility(View.VISIBLE);
                                                                      errorText.setVisibility(View.VISIBLE);
                                                                      errorText.setText(error.getMessage());
                                                                      setParentLoading(true);
                                                                  }
                                                              }
                                                          });

                    } else {
                        if(isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            proceedButton.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getResources().getString(R.string.errorSubHeading));

                            setParentLoading(true);
                        }
                    }
                } else {
                // A non-2xx HTTP reply gets the same recovery as a success flag other than 1.
                if(isAdded()) {
                    progressBar.setVisibility(View.GONE);
                proceedButton.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.errorSubHeading));

                    setParentLoading(true);
            }
                }
            }

            @Override
            public void onFailure(Call<success_message> call, Throwable t) {
                if(isAdded()) {
                    progressBar.setVisibility(View.GONE);
                proceedButton.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                    // The message comes from the host activity, which this cast requires to be a
                    // BaseActivity.
                    errorText.setText(((BaseActivity)getActivity()).errorSubMessage(t));
                    setParentLoading(true);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel: {
                // Cancel is ignored while the request is in flight, so the sheet cannot be
                // dismissed mid-delete.
                if(progressBar.getVisibility()!=View.VISIBLE) {
                    navigateBack();
                }
            }
            break;

            case R.id.proceed_button: {
                // The button is made invisible at once, so a second tap while the request is
                // pending does nothing; every failure path makes it visible again.
                if(proceedButton.getVisibility()==View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.GONE);

                    // Passes false to both parameters of the parent's configureDialog for the
                    // duration of the request; every failure path passes true again.
                    setParentLoading(false);
                    try {
                        deleteExpense(expenseId);
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getResources().getString(R.string.errorSubHeading));
                        setParentLoading(true);
                    }
                }
            }
            break;

        }
    }

    /**
     * Dismisses the parent bottom sheet; with no parent fragment nothing happens, and a parent of
     * another type raises a ClassCastException that is caught and printed.
     */
    public void navigateBack() {
        if(getParentFragment()!=null) {
            try {
                ((BaseBottomSheetDialogFragment)getParentFragment()).dismissDialog();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Passes the same flag as both arguments of the parent's configureDialog, with the same parent
     * checks as navigateBack.
     */
    public void setParentLoading(boolean bool){
        if(getParentFragment()!=null) {
            try {
                ((BaseBottomSheetDialogFragment)getParentFragment()).configureDialog(bool, bool);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


}
