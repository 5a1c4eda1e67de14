package androidx.lifecycle;

import android.content.Context;

/** What ProcessLifecycleOwnerInitializer does on a device before Application.onCreate. */
public final class ProcessLifecycleHost {

    public static void init(Context context) {
        LifecycleDispatcher.init(context);
        ProcessLifecycleOwner.init(context);
    }
}
