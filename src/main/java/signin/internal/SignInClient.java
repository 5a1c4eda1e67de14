/*
 * GmsClient for the sign-in service. It fixes its GoogleSignInOptions once at construction and
 * hands out a SignInServiceProxy for the bound service. SignOutOperation and RevokeAccessOperation
 * read getOptions() and send those options with each request.
 */
package signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class SignInClient extends com.google.android.gms.common.internal.GmsClient {
    private final GoogleSignInOptions options;

    public SignInClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, GoogleSignInOptions googleSignInOptions, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener) {
        super(context, looper, 91, settings, callbacks, listener);
        GoogleSignInOptions.Builder builder;
        // Null options start from an empty builder; otherwise the given options are copied into
        // the builder and then extended.
        if (googleSignInOptions != null) {
            builder = new GoogleSignInOptions.Builder(googleSignInOptions);
        } else {
            builder = new GoogleSignInOptions.Builder();
        }
        builder.setLogSessionId(c4.c_2.a());
        // Every scope requested in ClientSettings is added on top of the options' own scopes; an
        // empty set leaves them unchanged.
        if (!settings.getAllRequestedScopes().isEmpty()) {
            for (Scope scope : (Set<Scope>) settings.getAllRequestedScopes()) {
                builder.requestScopes(scope);
            }
        }
        this.options = builder.build();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    public final GoogleSignInOptions getOptions() {
        return this.options;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // With no binder there is no service interface. A local interface that is already a
        // SignInServiceProxy is reused; otherwise the binder is wrapped in a new proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
        if (queryLocalInterface instanceof SignInServiceProxy) {
            return (SignInServiceProxy) queryLocalInterface;
        }
        return new SignInServiceProxy(iBinder);
    }
}
