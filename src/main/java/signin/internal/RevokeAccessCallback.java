/*
 * Completes a RevokeAccessOperation by passing the revoke Status to its setResult; the other
 * callbacks keep the throwing defaults.
 */
package signin.internal;

import com.google.android.gms.common.api.Status;

final class RevokeAccessCallback extends SignInCallbacksBase {
    final RevokeAccessOperation operation;

    RevokeAccessCallback(RevokeAccessOperation revokeAccessOperation) {
        this.operation = revokeAccessOperation;
    }

    @Override
    public final void onRevokeResult(Status status) {
        this.operation.setResult(status);
    }
}
