// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
