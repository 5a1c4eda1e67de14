/*
 * Realm migration that leaves the schema and data untouched for any pair of old and new versions.
 */
package com.alnovel.android;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class NoOpRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DO NOTHING
    }
}
