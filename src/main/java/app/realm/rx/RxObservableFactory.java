package app.realm.rx;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmModel;

/**
 * Creates RxJava streams for Realm objects.
 */
public interface RxObservableFactory {
    /**
     * The change methods return Observable and the others return Flowable. The dynamic variants
     * take DynamicRealm and DynamicRealmObject.
     */
    Flowable objectFlowable(Realm realm, RealmModel object);

    Observable dynamicObjectChanges(DynamicRealm realm, final DynamicRealmObject object);

    Observable objectChanges(final Realm realm, final RealmModel object);

    Flowable dynamicObjectFlowable(DynamicRealm realm, final DynamicRealmObject object);
}
