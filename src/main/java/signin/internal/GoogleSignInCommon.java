/*
 * Static entry points that sign out of or revoke Google sign-in. Both first clear the stored
 * account and call maybeSignOut on every client. They then either run an operation through
 * GoogleApiClient.execute or, with skipClient, bypass the client. The service's reply reaches the
 * caller through the returned PendingResult.
 */
package signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;

public abstract class GoogleSignInCommon {
    private static final com.google.android.gms.common.logging.Logger logger = new com.google.android.gms.common.logging.Logger("GoogleSignInCommon");

    public static com.google.android.gms.common.api.PendingResult revokeAccess(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Context context, boolean skipClient) {
        logger.d("Revoking access");
        // The refresh token is read before clearLocalState, because that call clears the storage
        // it comes from.
        String token = com.google.android.gms.auth.api.signin.internal.Storage.getInstance(context).getSavedRefreshToken();
        clearLocalState(context);
        if (skipClient) {
            // With skipClient, revocation goes through TokenRevoker with the saved token instead
            // of the client.
            return TokenRevoker.revoke(token);
        }
        // Otherwise a RevokeAccessOperation is queued on the client, and its result arrives
        // through RevokeAccessCallback.
        return googleApiClient.execute(new RevokeAccessOperation(googleApiClient));
    }

    public static com.google.android.gms.common.api.PendingResult signOut(com.google.android.gms.common.api.GoogleApiClient googleApiClient, Context context, boolean skipClient) {
        logger.d("Signing out");
        clearLocalState(context);
        // With skipClient the service is not contacted. A result already holding
        // Status.RESULT_SUCCESS is returned.
        if (skipClient) {
            return com.google.android.gms.common.api.PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, googleApiClient);
        }
        return googleApiClient.execute(new SignOutOperation(googleApiClient));
    }

    /**
     * Clears the saved account, calls maybeSignOut() on every client from
     * GoogleApiClient.getAllClients(), then calls GoogleApiManager.reportSignOut().
     */
    private static void clearLocalState(Context context) {
        com.google.android.gms.auth.api.signin.internal.Storage.getInstance(context).clear();
        Iterator it = com.google.android.gms.common.api.GoogleApiClient.getAllClients().iterator();
        while (it.hasNext()) {
            ((com.google.android.gms.common.api.GoogleApiClient) it.next()).maybeSignOut();
        }
        com.google.android.gms.common.api.internal.GoogleApiManager.reportSignOut();
    }
}
