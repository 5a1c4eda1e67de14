/*
 * Shows a yes/no confirmation whose wording and click handling depend on an integer "type" read
 * from the fragment arguments. onCreate reads the type, then onCreateView inflates the layout and
 * initViews binds the title and buttons. A click is reported to a listener on the hosting activity
 * as "YES" or "NO" plus the type, and in some cases the enclosing parent sheet is then dismissed.
 * Types 1 and 2 expect a MobileVerificationActivity host, and type 3 expects a NewSignUpActivity
 * host.
 */
package com.alnovel.android.Fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnovel.android.MobileVerificationActivity;
import com.alnovel.android.NewSignUpActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

public class BackConfirmationFragment extends Fragment implements View.OnClickListener{

    TextView title2Text, proceedText, cancelText;
    RelativeLayout proceedButton;
    Typeface regularTypeface, boldTypeface;
    View rootView;
    Utils utils;
    /**
     * Stays -1 unless the arguments carry "type"; with -1, no title is set, the proceed button
     * does nothing, and cancel only closes the parent.
     */
    int type = -1;



    /**
     * Closes the enclosing sheet by casting the parent fragment to BaseBottomSheetDialogFragment;
     * if the parent is of another class, the cast exception is printed and nothing is dismissed.
     */
    public void notifyParentAndClose(){
        if(getParentFragment() != null){
            try{
                ((BaseBottomSheetDialogFragment)getParentFragment()).dismissDialog();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void initViews() {
        title2Text = (TextView) rootView.findViewById(R.id.title2);
        proceedText = (TextView) rootView.findViewById(R.id.proceed_tv);
        cancelText = (TextView) rootView.findViewById(R.id.cancel);
        proceedButton = (RelativeLayout) rootView.findViewById(R.id.proceed_button);

        proceedButton.setOnClickListener(this);
        proceedText.setText("Yes");
        cancelText.setOnClickListener(this);

        // Types 1 and 2 get the same exit prompt, and type 3 gets a continue prompt; other types
        // keep the layout's own title.
        if(type == 1){
            title2Text.setText("Are you sure you want to exit Sign Up ?");
        } else if(type == 2){
            title2Text.setText("Are you sure you want to exit Sign Up ?");
        } else if(type == 3){
            title2Text.setText("Do you wish to continue?");
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.proceed_button:
                // Types 1 and 2 only notify the activity's confirmListener and leave closing to
                // it; type 3 notifies dialogListener and then closes the parent itself.
                if(type == 1) {
                    if (((MobileVerificationActivity) getActivity()).confirmListener != null)
                        (((MobileVerificationActivity) getActivity()).confirmListener).onConfirmButtonClick("YES", type);
                }
                else if(type == 2) {
                if(((MobileVerificationActivity) getActivity()).confirmListener !=null)
                    (((MobileVerificationActivity) getActivity()).confirmListener).onConfirmButtonClick("YES", type);
            }
                else if(type == 3){
                    if(((NewSignUpActivity)getActivity()).dialogListener !=null)
                        (((NewSignUpActivity)getActivity()).dialogListener).onConfirmButtonClick("YES", type);
                    notifyParentAndClose();
                }
                break;
            case R.id.cancel:
                // Only type 1 reports "NO" to the listener; types 2, 3 and -1 skip the listener
                // and just close the parent sheet.
                if(type == 1){
                    if(((MobileVerificationActivity) getActivity()).confirmListener !=null)
                        (((MobileVerificationActivity) getActivity()).confirmListener).onConfirmButtonClick("NO", type);
                }
                else{
                    notifyParentAndClose();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() != null) {

            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

        }
        // Must run before onCreateView, because initViews branches on the type read here.
        if(getArguments() != null) {
            if(getArguments().containsKey("type"))
                type = getArguments().getInt("type");
        }
        utils = new Utils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_back_confirmation, container, false);
        initViews();
        return rootView;
    }



}
