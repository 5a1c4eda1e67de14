// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The live result of a query. After each commit it re-runs its query on the main looper and calls
 * its listeners with what changed; inside a write transaction it re-runs when rows were added or
 * deleted. findAllAsync results are empty until they load, later on the main looper, when the
 * listeners are called with an empty change set.
 */
public class RealmResults<E> extends AbstractList<E> {
    private static final int LINK_DEPTH = 2;

    final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows = new ArrayList<>();
    private List<Object> prints = new ArrayList<>();
    private long version = -1;
    private boolean loaded;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, boolean async) {
        this.realm = realm;
        this.query = query;
        realm.store.register(this);
        if (async) {
            Realm.post(() -> {
                if (isValid()) {
                    refresh(false);
                    loaded = true;
                    deliver(new ChangeSet(new int[0], new int[0], new int[0]));
                }
            });
        } else {
            refresh(false);
            loaded = true;
        }
    }

    /** Re-runs the query; with notify, tells the listeners what changed, if anything did. */
    void refresh(boolean notify) {
        if (notify && !loaded) {
            return;
        }
        long current = realm.store.version;
        List<E> now = query.evaluate();
        List<Object> nowPrints = new ArrayList<>();
        for (E row : now) {
            nowPrints.add(Realm.print(row, LINK_DEPTH));
        }
        ChangeSet changes = notify ? diff(now, nowPrints) : null;
        rows = now;
        prints = nowPrints;
        version = current;
        if (changes != null && changes.any()) {
            deliver(changes);
        }
    }

    /**
     * Deletions are rows gone (old indices), insertions rows new (new indices), changes rows kept
     * whose stored values differ (new indices); a kept row that moved counts as deleted and inserted.
     */
    private ChangeSet diff(List<E> now, List<Object> nowPrints) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            oldIndex.put(rows.get(i), i);
        }
        boolean[] kept = new boolean[rows.size()];
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        int last = -1;
        for (int j = 0; j < now.size(); j++) {
            Integer i = oldIndex.get(now.get(j));
            if (i == null || i < last) {
                insertions.add(j);
            } else {
                kept[i] = true;
                last = i;
                if (!prints.get(i).equals(nowPrints.get(j))) {
                    changes.add(j);
                }
            }
        }
        List<Integer> deletions = new ArrayList<>();
        for (int i = 0; i < kept.length; i++) {
            if (!kept[i]) {
                deletions.add(i);
            }
        }
        return new ChangeSet(toArray(deletions), toArray(insertions), toArray(changes));
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private void deliver(OrderedCollectionChangeSet changes) {
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            if (listeners.contains(listener)) {
                listener.onChange(this, changes);
            }
        }
    }

    private void sync() {
        if (loaded && realm.isInTransaction() && version != realm.store.version) {
            refresh(false);
        }
    }

    @Override
    public E get(int location) {
        sync();
        return rows.get(location);
    }

    @Override
    public int size() {
        sync();
        return rows.size();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        // Only the open check is made here, so a listener can be added from any thread; Realm Java
        // also throws IllegalStateException when the calling thread cannot deliver notifications,
        // such as a thread without a Looper.
        realm.checkOpen();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        // A null listener is quietly ignored here, since ArrayList.remove just returns false;
        // Realm Java's RealmResults throws IllegalArgumentException for a null listener.
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public RealmQuery<E> where() {
        realm.checkOpen();
        return new RealmQuery<>(realm, query.clazz, this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public Number sum(String fieldName) {
        return where().sum(fieldName, this);
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> deleting = new ArrayList<>(this);
        for (E row : deleting) {
            realm.store.remove((RealmObject) row);
        }
        return !deleting.isEmpty();
    }

    public void deleteFromRealm(int location) {
        realm.checkInTransaction();
        realm.store.remove((RealmObject) get(location));
    }

    private static final class ChangeSet implements OrderedCollectionChangeSet {
        private final int[] deletions;
        private final int[] insertions;
        private final int[] changes;

        ChangeSet(int[] deletions, int[] insertions, int[] changes) {
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        boolean any() {
            return deletions.length + insertions.length + changes.length > 0;
        }

        @Override
        public int[] getDeletions() {
            return deletions;
        }

        @Override
        public int[] getInsertions() {
            return insertions;
        }

        @Override
        public int[] getChanges() {
            return changes;
        }
    }
}
