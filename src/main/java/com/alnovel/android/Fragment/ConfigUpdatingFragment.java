/*
 * Before normal attachment, pushes this fragment's resource configuration onto the attaching
 * context's resources, keeping that context's display metrics.
 */
package com.alnovel.android.Fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class ConfigUpdatingFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        context.getResources().updateConfiguration(getResources().getConfiguration(), context.getResources().getDisplayMetrics()
        );
        super.onAttach(context);
    }
}
