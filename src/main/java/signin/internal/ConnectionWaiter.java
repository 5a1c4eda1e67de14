package signin.internal;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class ConnectionWaiter extends s0.a_2 implements n3.k_2 {
    private final Set clients;
    private final Semaphore semaphore;

    public ConnectionWaiter(Context context, Set set) {
        super(context);
        this.semaphore = new Semaphore(0);
        this.clients = set;
    }

    /**
     * Counts the clients whose d(this) returned true, then waits up to 5 seconds for that many
     * permits. It always returns null, even on timeout.
     */
    @Override
    public final Object A() {
        Iterator it = this.clients.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (((com.google.android.gms.common.api.e_2) it.next()).d(this)) {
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
     * Drop leftover permits so the next load does not return early.
     */
    @Override
    protected final void o() {
        this.semaphore.drainPermits();
        h();
    }
}
