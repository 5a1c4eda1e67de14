package signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Client for the sign-in service, bound through the interface and action names returned below.
 */
public final class SignInClient extends com.google.android.gms.common.internal.c_2 {
    private final GoogleSignInOptions options;

    public SignInClient(Context context, Looper looper, p3.c_2 settings, GoogleSignInOptions googleSignInOptions, com.google.android.gms.common.api.e_2.a_2 callbacks, com.google.android.gms.common.api.e_2.b_2 listener) {
        super(context, looper, 91, settings, callbacks, listener);
        GoogleSignInOptions.a_2 builder;
        // With no caller options the builder starts from defaults. Otherwise it copies them.
        if (googleSignInOptions != null) {
            builder = new GoogleSignInOptions.a_2(googleSignInOptions);
        } else {
            builder = new GoogleSignInOptions.a_2();
        }
        builder.e(c4.c_2.a());
        // Every scope from the client settings is added on top of the caller's options.
        if (!settings.d().isEmpty()) {
            for (Scope scope : (Set<Scope>) settings.d()) {
                builder.d(scope);
            }
        }
        this.options = builder.a();
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public final int h() {
        return 12451000;
    }

    public final GoogleSignInOptions getOptions() {
        return this.options;
    }

    /**
     * A null binder yields null. A binder already backed by a local SignInServiceProxy is reused,
     * and any other binder is wrapped in a new proxy.
     */
    @Override
    protected final IInterface s(IBinder iBinder) {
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
