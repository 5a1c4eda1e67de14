/*
 * Stand-in for the sign-in library's revoke-by-token helper, which asks Google's sign-in service to
 * revoke a token. That service is not rebuilt here: the token can't be revoked, and the result says
 * so with a network error.
 */
package signin.internal;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

final class TokenRevoker {
    static PendingResult<Status> revoke(String token) {
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.NETWORK_ERROR, "Google's sign-in service is not reachable"));
    }
}
