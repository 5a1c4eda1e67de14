package app.realm.rx;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.k0_2;
import io.realm.n_2;
import io.realm.p_2;
import io.realm.x0_2;

/**
 * Creates RxJava streams for Realm objects.
 */
public interface RxObservableFactory {
    /**
     * The change methods return Observable and the others return Flowable. The dynamic variants
     * take n_2 and p_2.
     */
    Flowable objectFlowable(k0_2 realm, x0_2 object);

    Observable dynamicObjectChanges(n_2 realm, final p_2 object);

    Observable objectChanges(final k0_2 realm, final x0_2 object);

    Flowable dynamicObjectFlowable(n_2 realm, final p_2 object);
}
