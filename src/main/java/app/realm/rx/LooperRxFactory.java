/*
 * Builds RxJava streams over Realm objects for the calling thread, implementing
 * RxObservableFactory. Every method first checks whether the Realm is frozen. A frozen Realm
 * yields a one-item stream that completes at once. A live Realm needs a Looper on the calling
 * thread, and the scheduler for that Looper is captured through getLooperScheduler and used for
 * both subscribeOn and unsubscribeOn. The Flowable methods share the LATEST backpressure strategy,
 * three per-thread IdentityCache holders sit alongside, and equality treats every instance of the
 * factory as the same.
 */
package app.realm.rx;

import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.realm.Realm;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import java.util.IdentityHashMap;
import java.util.Map;

public class LooperRxFactory implements RxObservableFactory {

    /**
     * LATEST keeps only the newest pending item when the subscriber lags, dropping the older ones.
     */
    private static final BackpressureStrategy backpressureStrategy = BackpressureStrategy.LATEST;
    /**
     * Overriding initialValue gives each thread its own IdentityCache, created on that thread's
     * first get(); the two caches below work the same way.
     */
    private ThreadLocal objectCache = new ThreadLocal() {
        @Override
        protected IdentityCache initialValue() {
            return new IdentityCache();
        }
    };
    private ThreadLocal listCache = new ThreadLocal() {
        @Override
        protected IdentityCache initialValue() {
            return new IdentityCache();
        }
    };
    private ThreadLocal dynamicCache = new ThreadLocal() {
        @Override
        protected IdentityCache initialValue() {
            return new IdentityCache();
        }
    };
    /**
     * Set once in the constructor; equals and hashCode ignore it.
     */
    private final boolean deliverOnLooper;

    public LooperRxFactory(boolean deliverOnLooper) {
        this.deliverOnLooper = deliverOnLooper;
    }

    /**
     * Looper.myLooper() returns the Looper bound to the calling thread, or null on a plain thread
     * without one, in which case this throws instead of returning a scheduler.
     */
    private Scheduler getLooperScheduler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("No looper found");
        } else {
            return io.reactivex.android.schedulers.AndroidSchedulers.from(looper);
        }
    }

    @Override
    public Flowable objectFlowable(final Realm realm, final RealmModel object) {
        // When isFrozen() is true, the object is emitted once, the stream completes, and no Looper is
        // needed. Otherwise the calling thread must have a Looper.
        if (realm.isFrozen()) {
            return Flowable.just(object);
        } else {
            RealmConfiguration config=realm.getConfiguration();
            // Called while the stream is being built, so a thread without a Looper fails here at
            // call time rather than at subscription, and the scheduler is bound to the caller's
            // Looper.
            Scheduler scheduler = getLooperScheduler();
            // subscribeOn runs the subscribe callback on the captured Looper and unsubscribeOn
            // runs disposal there too, so both happen on the caller's thread.
            return Flowable.create(new FlowableOnSubscribe(){
                public void subscribe(final FlowableEmitter flowableEmitter) throws Exception {

                }
            }, backpressureStrategy).subscribeOn(scheduler).unsubscribeOn(scheduler);
        }
    }

    @Override
    public Observable dynamicObjectChanges(DynamicRealm realm, DynamicRealmObject object) {
        if (realm.isFrozen()) {
            // The frozen case emits one ObjectChange with a null changeset and then completes.
            return Observable.just(new ObjectChange(object, null));
        } else {
            RealmConfiguration config=realm.getConfiguration();
            Scheduler scheduler = getLooperScheduler();
            return Observable.create(new ObservableOnSubscribe(){
                public void subscribe(final ObservableEmitter observableEmitter) throws Exception{

                }
            }).subscribeOn(scheduler).unsubscribeOn(scheduler);
        }
    }

    @Override
    public Observable objectChanges(final Realm realm, final RealmModel object) {
        if (realm.isFrozen()) {
            return Observable.just(new ObjectChange(object, null));
        } else {
            RealmConfiguration config=realm.getConfiguration();
            Scheduler scheduler = getLooperScheduler();
            return Observable.create(new ObservableOnSubscribe(){
                public void subscribe(final ObservableEmitter observableEmitter) throws Exception{

                }
            }).subscribeOn(scheduler).unsubscribeOn(scheduler);
        }
    }

    @Override
    public Flowable dynamicObjectFlowable(DynamicRealm realm, final DynamicRealmObject object) {
        if (realm.isFrozen()) {
            return Flowable.just(object);
        } else {
            RealmConfiguration config=realm.getConfiguration();
            Scheduler scheduler = getLooperScheduler();
            return Flowable.create(new FlowableOnSubscribe(){
                public void subscribe(final FlowableEmitter flowableEmitter) {

                }
            }, backpressureStrategy).subscribeOn(scheduler).unsubscribeOn(scheduler);
        }
    }
    private static class IdentityCache {
        private final Map map = new IdentityHashMap<>();

        private IdentityCache() {
        }
    }

    /**
     * Any two LooperRxFactory instances compare equal, even with different deliverOnLooper values,
     * and hashCode returns the constant 37 so that equal instances share a hash.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LooperRxFactory;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
