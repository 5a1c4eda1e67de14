// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The fields of one object that a commit changed. */
public interface ObjectChangeSet {
}
