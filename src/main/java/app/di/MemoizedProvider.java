/*
 * Wraps a provider so its get result is computed once and then returned to every caller. The first
 * get takes the instance lock and re-reads the volatile value field before calling the delegate.
 * It then stores the result and drops the delegate so it can be collected. Later calls read the
 * field without locking, and of never wraps twice.
 */
package app.di;

import javax.inject.Provider;

public final class MemoizedProvider implements Provider {
    /**
     * Sentinel that no delegate can return, so a stored null still counts as computed and is not
     * recomputed.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    private volatile Object value = UNINITIALIZED;

    private MemoizedProvider(Provider delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the given provider with a memoizing behavior if it isn't already memoized.
     */
    public static Provider of(Provider provider) {
        java.util.Objects.requireNonNull(provider);
        if (provider instanceof MemoizedProvider) {
            return provider;
        }
        return new MemoizedProvider(provider);
    }

    /**
     * Returns {@code newResult}; fails if a different result was already stored.
     */
    public static Object checkSameResult(Object previous, Object newResult) {
        if (previous != UNINITIALIZED && previous != newResult) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + previous
                            + " & "
                            + newResult
                            + ". This is likely due to a "
                            + "circular dependency.");
        }
        return newResult;
    }

    @Override
    public Object get() {
        Object value = this.value;
        if (value == UNINITIALIZED) {
            synchronized (this) {
                value = this.value;
                if (value == UNINITIALIZED) {
                    value = delegate.get();
                    // Java monitors are reentrant, so a delegate that calls back into this get on
                    // the same thread may already have stored a value; a different object then
                    // throws.
                    this.value = checkSameResult(this.value, value);
                    delegate = null;
                }
            }
        }

        return value;
    }
}
