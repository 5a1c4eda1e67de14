package signin.internal;

/**
 * Shared base that passes e3.a_2.c and the given client to the superclass.
 */
abstract class SignInOperation extends com.google.android.gms.common.api.internal.b_2 {
    public SignInOperation(com.google.android.gms.common.api.e_2 googleApiClient) {
        super(e3.a_2.c, googleApiClient);
    }
}
