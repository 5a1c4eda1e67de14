/*
 * Completes a SignOutOperation with the Status from onSignOutResult; the other callbacks keep the
 * throwing defaults.
 */
package signin.internal;

import com.google.android.gms.common.api.Status;

final class SignOutCallback extends SignInCallbacksBase {
    final SignOutOperation operation;

    SignOutCallback(SignOutOperation signOutOperation) {
        this.operation = signOutOperation;
    }

    @Override
    public final void onSignOutResult(Status status) {
        this.operation.setResult(status);
    }
}
