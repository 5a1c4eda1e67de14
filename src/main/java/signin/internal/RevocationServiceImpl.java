package signin.internal;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class RevocationServiceImpl extends RevocationServiceStub {
    private final Context context;

    public RevocationServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Throws SecurityException with the calling UID unless v3.q_2.a accepts it. Both public calls
     * run this check first.
     */
    private final void enforceGooglePlayCaller() {
        if (!v3.q_2.a(this.context, Binder.getCallingUid())) {
            int callingUid = Binder.getCallingUid();
            StringBuilder sb = new StringBuilder(52);
            sb.append("Calling UID ");
            sb.append(callingUid);
            sb.append(" is not Google Play services.");
            throw new SecurityException(sb.toString());
        }
    }

    @Override
    public final void revokeAccess() {
        enforceGooglePlayCaller();
        SignInAccountStore store = SignInAccountStore.getInstance(this.context);
        GoogleSignInAccount account = store.getSavedAccount();
        // Without a saved account the default options u are used and e() is called. With one, the
        // saved options are used and d() is called.
        GoogleSignInOptions options = GoogleSignInOptions.u;
        if (account != null) {
            options = store.getSavedOptions();
        }
        com.google.android.gms.auth.api.signin.b_2 client = com.google.android.gms.auth.api.signin.a_2.a(this.context, options);
        if (account != null) {
            client.d();
        } else {
            client.e();
        }
    }

    @Override
    public final void clearCache() {
        enforceGooglePlayCaller();
        AccountCache.getInstance(this.context).clear();
    }
}
