/*
 * Operation run by GoogleSignInCommon.signOut through GoogleApiClient.execute. doExecute sends a
 * sign-out request with the client's options and a SignOutCallback, which sets this operation's
 * result.
 */
package signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class SignOutOperation extends SignInOperation {
    SignOutOperation(com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected final com.google.android.gms.common.api.Result createFailedResult(Status status) {
        // The failure Status serves directly as the result.
        return status;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient anyClient) throws RemoteException {
        SignInClient client = (SignInClient) anyClient;
        ((SignInServiceProxy) client.getService()).signOut(new SignOutCallback(this), client.getOptions());
    }
}
