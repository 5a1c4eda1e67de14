package signin.internal;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class ConnectionWaiter extends androidx.loader.content.AsyncTaskLoader implements com.google.android.gms.common.api.internal.SignInConnectionListener {
    private final Set clients;
    private final Semaphore semaphore;

    public ConnectionWaiter(Context context, Set set) {
        super(context);
        this.semaphore = new Semaphore(0);
        this.clients = set;
    }

    /**
     * Counts the clients whose maybeSignIn(this) returned true, then waits up to 5 seconds for that
     * many permits, one released by each onComplete(). It always returns null, even on timeout.
     */
    @Override
    public final Object loadInBackground() {
        Iterator it = this.clients.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (((com.google.android.gms.common.api.GoogleApiClient) it.next()).maybeSignIn(this)) {
                i++;
            }
        }
        try {
            this.semaphore.tryAcquire(i, 5L, TimeUnit.SECONDS);
            return null;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Called once by each client whose sign-in this loader waits for.
     */
    @Override
    public final void onComplete() {
        this.semaphore.release();
    }

    /**
     * Drop leftover permits so the next load does not return early.
     */
    @Override
    protected final void onStartLoading() {
        this.semaphore.drainPermits();
        forceLoad();
    }
}
