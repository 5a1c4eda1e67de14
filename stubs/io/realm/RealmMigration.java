// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** Run when a store is opened with a higher schema version than it was built with. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
