/*
 * Three result callbacks, for sign-in, sign-out and revoke; SignInCallbacksStub maps incoming
 * codes onto them.
 */
package signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
    void onRevokeResult(Status status);

    void onSignInResult(GoogleSignInAccount googleSignInAccount, Status status);

    void onSignOutResult(Status status);
}
