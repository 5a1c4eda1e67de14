/*
 * Pairs a Realm object with the change set that goes with it, and gives the pair value equality.
 */
package app.realm.rx;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;

public class ObjectChange {
    private final RealmModel object;
    private final ObjectChangeSet changeset;

    public ObjectChange(RealmModel object, ObjectChangeSet changeset) {
        this.object = object;
        this.changeset = changeset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectChange that = (ObjectChange) o;

        // changeset may be null, so it is compared null-aware; object is compared with its own
        // equals.
        if (!object.equals(that.object)) return false;
        return changeset != null ? changeset.equals(that.changeset) : that.changeset == null;
    }

    @Override
    public int hashCode() {
        // Mixes both fields the same way equals compares them; for an object hash of 5 and a null
        // changeset the result is 31 * 5 + 0 = 155.
        int result = object.hashCode();
        result = 31 * result + (changeset != null ? changeset.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ObjectChange{" +
                "object=" + object +
                ", changeset=" + changeset +
                '}';
    }
}
