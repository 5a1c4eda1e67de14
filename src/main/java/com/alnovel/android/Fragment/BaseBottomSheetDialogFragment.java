/*
 * Hosts one child fragment inside a bottom-sheet dialog and picks which child from the integer
 * from argument. onCreate and onCreateView both read from, mob_no and intent from the arguments.
 * onCreateDialog uses from to set the peek height and back-key handling, and onCreateView picks
 * the child and commits it into the frame layout. The sheet is held expanded, because any drag is
 * turned back into the expanded state. onCancel, which the back-key handler also calls, passes
 * some from values back into the hosting activity.
 */
package com.alnovel.android.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnovel.android.App;
import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.AddFriendConfirmationFragment;
import com.alnovel.android.Expense.EditPaidSplitAmountFragment;
import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;
import com.alnovel.android.Expense.PersonalExpense.PersCategoryFragment;
import com.alnovel.android.Expense.SettleExpenseFragment;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BaseBottomSheetDialogFragment extends BaseBottomSheetFragment {

    /**
     * from stays -1 when there are no arguments, which falls through to the default
     * MessageBottomSheetFragment branch in onCreateView.
     */
    int from = -1, counter = 0;
    boolean cancelable;
    String mobNo, intent;
    FrameLayout frameLayout;
    Utils utils;
    View rootView;
    App app;

    /**
     * Dismisses only if the dialog exists, so calling this before onCreateDialog or once the
     * dialog is gone does nothing.
     */
    public void dismissDialog() {
        if (getDialog() != null)
            getDialog().dismiss();
    }

    /**
     * Requires onCreateView to have set frameLayout first. commitNow runs the replace
     * synchronously, so the back-key handler can find the child by its tag right away, and replace
     * leaves at most one child in the frame.
     */
    public void showChildFragment(final Fragment fragment, String tag) {
        frameLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(frameLayout.getId(), fragment, tag);
        transaction.commitNow();
    }

    /**
     * Cancel is routed by from. For 46 and 56 it needs arguments and the matching host activity,
     * and when notBought_expired is 1 it only dismisses and returns before calling back into the
     * activity. For 43 it just dismisses, and other values run only the superclass cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (from == 46 &&
                getActivity() instanceof AddExpenseActivity) {
            if (getArguments().getInt("notBought_expired") == 1) {
                dismissDialog();
                return;
            }
            ((AddExpenseActivity) getActivity()).openPromoOrChat();
        }

        if (from == 56) {
            if (getActivity() instanceof AddPersonalExpenseActivity) {
                if (getArguments().getInt("notBought_expired") == 1) {
                    dismissDialog();
                    return;
                }
                ((AddPersonalExpenseActivity) getActivity()).finishWithPromo();
            }
        }

        if (from == 43) {
            dismissDialog();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application context is the App class; the cast throws otherwise.
        app = (App) getContext().getApplicationContext();
        if (getArguments() != null) {
            from = getArguments().getInt("from");
            mobNo = getArguments().getString("mob_no");
            intent = getArguments().getString("intent");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // The superclass must return a BottomSheetDialog for this cast to hold.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                // Looked up in onShow, after the dialog's content exists; if the id is absent, no
                // behavior is configured.
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    if (from == 37) {
                        // Peek height is 95% of the screen height, truncated to int: a display
                        // 2000 px tall gives 1900 px.
                        if (getActivity() != null)
                            behavior.setPeekHeight((int) (requireActivity().getResources().getDisplayMetrics().heightPixels * 0.95));
                    }
                    behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                            // A new touch listener is installed on every slide callback, replacing
                            // the previous one on the same view.
                            bottomSheet.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int action = event.getAction();
                                    // Consume every touch except the initial press
                                    if (action != MotionEvent.ACTION_DOWN) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }

                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            // Dragging snaps the sheet back to fully expanded
                            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }
                    });
                }
            }
        });

        if (from == 46 || from == 56 ||
                from == 43) {
            // For 46, 56 and 43 the back key is handled on release: onDismiss and onCancel run
            // directly and true is returned, so the dialog's own back handling does not run.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        onDismiss(dialog);
                        onCancel(dialog);
                        return true;
                    } else
                        return false;
                }
            });
        } else if (from == 42
                || from == 45) {
            // For 42 and 45 the handler returns false, so default back behaviour proceeds, except
            // for 42 when the child found under addFriendConfirmationFragment reports addResult 1;
            // then the dialog is dismissed and the key consumed.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        if (from == 42) {
                            AddFriendConfirmationFragment  fragment= (AddFriendConfirmationFragment) getChildFragmentManager().findFragmentByTag("addFriendConfirmationFragment");
                            if(fragment!=null&&fragment.addResult==1){
                                dismissDialog();
                                return true;

                            }
                        }
                    }
                    return false;
                }
            });
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is set only while attached to an activity, and the findViewById below depends
        // on it.
        if (getActivity() != null)
            rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_basebottomsheet_dialog, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // Keeps the keyboard hidden on open and lets the window resize when the keyboard does
            // appear.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        frameLayout = rootView.findViewById(R.id.framelayout);
        utils = new Utils();
        // from is read again before branching; if the key is missing, getInt yields 0, which lands
        // in the default branch.
        if (getArguments() != null) {
            from = getArguments().getInt("from");
            mobNo = getArguments().getString("mob_no");
            intent = getArguments().getString("intent");
        }
        // Each numbered case gives its child the full argument bundle and shows it under a fixed
        // tag; that tag is how other code, such as the back-key handler for 42, finds the child
        // later.
        if (from == 26) {
            Fragment fragment = new DatePickerFragment2();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "dateFragment");
        } else if (from == 32) {
            Fragment fragment = new BackConfirmationFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "confirmationBackFragment");
        } else if (from == 37) {
            Fragment fragment = new KnowMoreFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "knowMoreFragment");
        } else if (from == 42) {
            Fragment fragment = new AddFriendConfirmationFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "addFriendConfirmationFragment");
        } else if (from == 43) {
            Fragment fragment = new EditPaidSplitAmountFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "editPaidSplitAmountFragment");
        } else if (from == 44) {
            Fragment fragment = new SettleExpenseFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "settleExpenseFragment");
        } else if (from == 45) {
            Fragment fragment = new com.alnovel.android.Expense.DeleteExpenseFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "deleteExpenseFragment");
        } else if (from == 54) {
            Fragment fragment = new com.alnovel.android.Expense.PersonalExpense.DeleteExpenseFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "deletePersExpenseFragment");
        } else if (from == 55) {
            Fragment fragment = new PersCategoryFragment();
            fragment.setArguments(getArguments());
            showChildFragment(fragment, "persCategoryFragment");
        } else {
            Fragment fragment = new MessageBottomSheetFragment();
            // getArguments returns this fragment's own bundle, so the put calls below also change
            // the parent's arguments; a new bundle is made only when there were none.
            Bundle bundle = getArguments();
            if (bundle == null)
                bundle = new Bundle();
            bundle.putInt("from", from);
            if (from == 23)
                bundle.putString("mob_no", mobNo);
            fragment.setArguments(bundle);
            showChildFragment(fragment, "customfragment");
        }
        return rootView;
    }

    public void setCancelableFlag(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Takes effect only once the dialog exists; before that nothing is applied and the cancelable
     * flag is not recorded.
     */
    public void configureDialog(boolean cancelable, boolean canceledOnTouchOutside) {
        if (getDialog() != null) {
            getDialog().setCancelable(cancelable);
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
            setCancelableFlag(cancelable);
        }
    }
}
