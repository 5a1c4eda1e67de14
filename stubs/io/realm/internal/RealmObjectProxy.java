// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm.internal;

/** Implemented by Realm's generated proxies; the stand-in keeps plain model objects, so nothing does. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
