/*
 * Caller side of the sign-in service for the two requests used here. Each writes the callback as a
 * strong interface followed by the options, then sends code 103 for revoke or 102 for sign-out.
 * These are the same numbers SignInCallbacksStub uses for the matching results.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInServiceProxy extends c4.a_2 {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    public final void revokeAccess(SignInCallbacks signInCallbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = a();
        data.writeStrongInterface(signInCallbacks);
        // Flag 0 writes the options with no parcelable flags; null options are written as a null
        // marker.
        data.writeTypedObject(googleSignInOptions, 0);
        d(103, data);
    }

    public final void signOut(SignInCallbacks signInCallbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = a();
        data.writeStrongInterface(signInCallbacks);
        data.writeTypedObject(googleSignInOptions, 0);
        d(102, data);
    }
}
