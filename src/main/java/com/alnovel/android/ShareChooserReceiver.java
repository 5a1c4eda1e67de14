package com.alnovel.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The share chooser's callback (InviteActivity hands it to Intent.createChooser as the
 * IntentSender): the app the user picked arrives as EXTRA_CHOSEN_COMPONENT, and its label is kept
 * in App.cachedToken, as InviteActivity does itself for an app tile it sends to directly.
 */
public class ShareChooserReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen == null || !(context.getApplicationContext() instanceof App)) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ((App) context.getApplicationContext()).cachedToken = packageManager
                    .getApplicationInfo(chosen.getPackageName(), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            ((App) context.getApplicationContext()).cachedToken = chosen.getPackageName();
        }
    }
}
