/*
 * Base for bottom sheets that applies a fixed dialog style and shows itself with its own fragment
 * transaction. If the fragment manager throws IllegalStateException while committing, the sheet is
 * simply not shown.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.alnovel.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BaseBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public void onAttach(Context context) {
        // Pushes this fragment's configuration onto the attaching context's resources before the
        // superclass attaches.
        context.getResources().updateConfiguration(getResources().getConfiguration(), context.getResources().getDisplayMetrics());
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setStyle(0, R.style.bottomsheet_dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
           androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException ignored) {
        }
    }
}
