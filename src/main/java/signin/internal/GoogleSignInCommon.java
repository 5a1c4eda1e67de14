package signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;

public abstract class GoogleSignInCommon {
    private static final s3.a_2 logger = new s3.a_2("GoogleSignInCommon");

    public static com.google.android.gms.common.api.f_2 revokeAccess(com.google.android.gms.common.api.e_2 googleApiClient, Context context, boolean skipClient) {
        logger.a("Revoking access");
        // The saved token is read before local state is cleared. With skipClient it is revoked
        // through TokenRevoker, and googleApiClient is not used.
        String token = SignInAccountStore.getInstance(context).getSavedToken();
        clearLocalState(context);
        if (skipClient) {
            return TokenRevoker.revoke(token);
        }
        return googleApiClient.a(new RevokeAccessOperation(googleApiClient));
    }

    public static com.google.android.gms.common.api.f_2 signOut(com.google.android.gms.common.api.e_2 googleApiClient, Context context, boolean skipClient) {
        logger.a("Signing out");
        clearLocalState(context);
        // With skipClient the service is not contacted. A result already holding Status.o is
        // returned.
        if (skipClient) {
            return com.google.android.gms.common.api.g_2.b(Status.o, googleApiClient);
        }
        return googleApiClient.a(new SignOutOperation(googleApiClient));
    }

    /**
     * Clears the account cache, calls e() on every client from e_2.b(), then calls c_2.a().
     */
    private static void clearLocalState(Context context) {
        AccountCache.getInstance(context).clear();
        Iterator it = com.google.android.gms.common.api.e_2.b().iterator();
        while (it.hasNext()) {
            ((com.google.android.gms.common.api.e_2) it.next()).e();
        }
        com.google.android.gms.common.api.internal.c_2.a();
    }
}
