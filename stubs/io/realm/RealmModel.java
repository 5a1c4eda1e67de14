// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** Marks a class whose objects the store keeps. */
public interface RealmModel {
}
