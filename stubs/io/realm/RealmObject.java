// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/**
 * Base of the models. An object is managed once the store keeps it (the stored object is the one
 * that queries return, so its getters see every later write), and invalid once deleted.
 */
public abstract class RealmObject implements RealmModel {
    transient Realm.Store managedBy;
    transient boolean removed;

    public final boolean isValid() {
        return managedBy == null || !removed;
    }

    public final boolean isManaged() {
        return managedBy != null;
    }

    public final void deleteFromRealm() {
        if (managedBy == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (removed) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        managedBy.checkWriting();
        managedBy.remove(this);
    }
}
