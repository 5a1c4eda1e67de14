// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

/**
 * What a commit did to a RealmResults: deletions are indices in the old list, insertions and
 * changes indices in the new one. The first delivery after loading has all three empty.
 */
public interface OrderedCollectionChangeSet {
    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();
}
