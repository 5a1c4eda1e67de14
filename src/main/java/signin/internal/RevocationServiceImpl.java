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
     * Throws SecurityException with the calling UID unless UidVerifier.isGooglePlayServicesUid accepts it. Both public calls
     * run this check first.
     */
    private final void enforceGooglePlayCaller() {
        if (!com.google.android.gms.common.util.UidVerifier.isGooglePlayServicesUid(this.context, Binder.getCallingUid())) {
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
        com.google.android.gms.auth.api.signin.internal.Storage store = com.google.android.gms.auth.api.signin.internal.Storage.getInstance(this.context);
        GoogleSignInAccount account = store.getSavedDefaultGoogleSignInAccount();
        // Without a saved account the default options DEFAULT_SIGN_IN are used and signOut() is
        // called. With one, the saved options are used and revokeAccess() is called.
        GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
        if (account != null) {
            options = store.getSavedDefaultGoogleSignInOptions();
        }
        com.google.android.gms.auth.api.signin.GoogleSignInClient client = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this.context, options);
        if (account != null) {
            client.revokeAccess();
        } else {
            client.signOut();
        }
    }

    @Override
    public final void clearCache() {
        enforceGooglePlayCaller();
        com.google.android.gms.auth.api.signin.internal.Storage.getInstance(this.context).clear();
    }
}
