// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/** The Realm a migration gets; this stand-in never freezes a Realm. */
public class DynamicRealm {
    private final RealmConfiguration configuration;

    DynamicRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isFrozen() {
        return false;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }
}
