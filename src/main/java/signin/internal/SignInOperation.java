package signin.internal;

/**
 * Shared base that passes Auth.GOOGLE_SIGN_IN_API and the given client to the superclass.
 */
abstract class SignInOperation extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl {
    public SignInOperation(com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
        super(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, googleApiClient);
    }
}
