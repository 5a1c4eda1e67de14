/*
 * Binder interface for clearing stored sign-in data and revoking access.
 */
package signin.internal;

import android.os.IInterface;

public interface RevocationService extends IInterface {
    void clearCache();

    void revokeAccess();
}
