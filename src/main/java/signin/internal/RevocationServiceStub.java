/*
 * Maps incoming codes onto RevocationService calls: code 1 runs revokeAccess and code 2 runs
 * clearCache.
 */
package signin.internal;

import android.os.Parcel;

public abstract class RevocationServiceStub extends c4.b_2 implements RevocationService {
    public RevocationServiceStub() {
        super("com.google.android.gms.auth.api.signin.internal.IRevocationService");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Any other code returns false, and neither method runs.
        if (code == 1) {
            revokeAccess();
        } else if (code != 2) {
            return false;
        } else {
            clearCache();
        }
        return true;
    }
}
