/*
 * Unpacks incoming calls by code: 101 reads an account and then a Status for onSignInResult, 102
 * reads a Status for onSignOutResult, and 103 reads a Status for onRevokeResult. The read order
 * must match the order in which the sender wrote the values.
 */
package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends c4.b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        if (code != 101) {
            if (code != 102) {
                if (code != 103) {
                    // Unknown codes return false without writing a reply.
                    return false;
                }
                onRevokeResult((Status) data.readTypedObject(Status.CREATOR));
            } else {
                onSignOutResult((Status) data.readTypedObject(Status.CREATOR));
            }
        } else {
            onSignInResult((GoogleSignInAccount) data.readTypedObject(GoogleSignInAccount.CREATOR), (Status) data.readTypedObject(Status.CREATOR));
        }
        // Every handled code records "no exception" in the reply before returning true.
        reply.writeNoException();
        return true;
    }
}
