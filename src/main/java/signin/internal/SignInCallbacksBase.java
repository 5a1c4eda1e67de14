/*
 * Defaults that throw UnsupportedOperationException, so a subclass overrides only the result it
 * expects; any other result that arrives raises the exception.
 */
package signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksBase extends SignInCallbacksStub {
    @Override
    public void onRevokeResult(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSignInResult(GoogleSignInAccount googleSignInAccount, Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSignOutResult(Status status) {
        throw new UnsupportedOperationException();
    }
}
