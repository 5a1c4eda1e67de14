// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

import java.util.ArrayList;

/** A list field of a model; stored with its parent, element by element. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
