// Stands in for Realm Java (io.realm), whose AAR holds only Android native code and cannot run on
// the JVM: an in-memory object store, one per configuration name, shared by every Realm of it.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmFileException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * A handle on a store. Writes happen inside a transaction, which holds the store's write lock,
 * copies unmanaged objects in (links and lists with them) and can be rolled back. A commit posts a
 * refresh of every live RealmResults to the main looper, where change listeners are called.
 * executeTransactionAsync runs later on the main looper and reports there too, never inline.
 */
public final class Realm {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> stores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    final RealmConfiguration configuration;
    final Store store;
    private volatile boolean closed;
    private volatile boolean inTransaction;
    private Undo undo;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            setDefaultConfiguration(new RealmConfiguration.Builder().build());
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /** Opens the store of the configuration's name; a store keeps the key it was made with. */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = stores.get(configuration.name);
        if (store == null) {
            store = new Store(configuration);
            stores.put(configuration.name, store);
        } else if (!Arrays.equals(store.key, configuration.encryptionKey)) {
            throw new RealmFileException("Unable to open a realm at path '" + configuration.name
                    + "': invalid encryption key.");
        } else if (configuration.schemaVersion < store.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                    + " is less than last set version " + store.schemaVersion + ".");
        } else if (configuration.schemaVersion > store.schemaVersion) {
            if (configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(configuration), store.schemaVersion,
                        configuration.schemaVersion);
            }
            store.schemaVersion = configuration.schemaVersion;
        }
        // Each call gives a new handle with its own closed flag. Realm Java instead hands back one
        // cached instance per thread and configuration, and counts the opens so that close() only
        // takes effect on the last one.
        return new Realm(configuration, store);
    }

    /** Empties the store of the configuration's name; its objects become invalid. */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        Store store = stores.remove(configuration.name);
        if (store != null) {
            store.clear();
        }
        // Always true, even while handles on the store are still open. Realm Java throws
        // IllegalStateException when asked to delete a Realm that still has open instances.
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Always false here: this stub never makes a frozen Realm, while Realm Java returns true for a
     * Realm obtained from freeze().
     */
    public boolean isFrozen() {
        return false;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        inTransaction = true;
        undo = store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        end();
        store.postRefresh();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.rollback(undo);
        end();
    }

    private void end() {
        undo = null;
        inTransaction = false;
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Runs the transaction here and commits it; on an exception it rolls back and rethrows. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction later on the main looper with a Realm of its own, then posts onSuccess
     * (after the change listeners) or onError with what it threw.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // In Realm Java the transaction runs on a background thread. Here the transaction runs on
        // the main looper, in a later message, so it shares the thread with the caller's
        // listeners.
        checkOpen();
        post(() -> {
            Throwable failure = null;
            Realm bgRealm = null;
            try {
                bgRealm = getInstance(configuration);
                bgRealm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                if (bgRealm != null) {
                    bgRealm.close();
                }
            }
            final Throwable error = failure;
            post(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                } else {
                    throw new RuntimeException("Async transaction failed", error);
                }
            });
        });
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return put(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return put(object, true);
    }

    public void insert(RealmModel object) {
        put(object, false);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        putAll(objects, false);
    }

    public void insertOrUpdate(RealmModel object) {
        put(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        putAll(objects, true);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return put(newInstance(clazz), false);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E put(E object, boolean update) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.put(object, update, new IdentityHashMap<>());
    }

    private void putAll(Collection<? extends RealmModel> objects, boolean update) {
        checkInTransaction();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel object : objects) {
            store.put(object, update, done);
        }
    }

    /** An unmanaged deep copy (links and lists included) that no later write changes. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkManaged(object);
        return (E) detach(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            checkManaged(object);
            copies.add((E) detach(object, done));
        }
        return copies;
    }

    private static void checkManaged(Object object) {
        if (!(object instanceof RealmObject) || !((RealmObject) object).isManaged()
                || !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    private static Object detach(Object object, Map<Object, Object> done) {
        Object copy = done.get(object);
        if (copy == null) {
            copy = newInstance(object.getClass());
            done.put(object, copy);
            for (Field field : fields(object.getClass())) {
                write(field, copy, copyValue(read(field, object), value -> detach(value, done)));
            }
        }
        return copy;
    }

    /**
     * Only the closed flag is checked. Realm Java also throws IllegalStateException when an
     * instance is used from a thread other than the one that opened it, and there is no such check
     * here.
     */
    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- reflection over the models' stored fields ----

    /** The fields the store keeps: declared below RealmObject, neither static, transient nor @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (fieldCache) {
            List<Field> fields = fieldCache.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0
                                && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                fieldCache.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    /** A field value as stored: linked objects through model, lists element by element, dates copied. */
    static Object copyValue(Object value, Function<Object, Object> model) {
        if (value instanceof RealmModel) {
            return model.apply(value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, model));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The stored values of an object, links followed to depth, to tell whether a commit changed it. */
    static Object print(Object value, int depth) {
        if (value instanceof RealmModel) {
            if (depth < 0) {
                return System.identityHashCode(value);
            }
            List<Object> values = new ArrayList<>();
            for (Field field : fields(value.getClass())) {
                values.add(print(read(field, value), depth - 1));
            }
            return values;
        }
        if (value instanceof List) {
            List<Object> values = new ArrayList<>();
            for (Object element : (List<?>) value) {
                values.add(print(element, depth));
            }
            return values;
        }
        return value instanceof Date ? (Object) ((Date) value).getTime() : value;
    }

    /** What a transaction rolls back to: each table's rows and each row's field values. */
    static final class Undo {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final Map<Object, Object[]> values = new IdentityHashMap<>();
    }

    /** The objects of one configuration, a list per class. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        final byte[] key;
        long schemaVersion;
        /** Counts additions and deletions, so results read inside a transaction know to refresh. */
        volatile long version;
        private final Map<Class<?>, List<Object>> tables = new HashMap<>();
        private final List<WeakReference<RealmResults<?>>> live = new ArrayList<>();

        Store(RealmConfiguration configuration) {
            key = configuration.encryptionKey;
            schemaVersion = configuration.schemaVersion;
        }

        synchronized List<Object> rows(Class<?> clazz) {
            List<Object> rows = tables.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }

        private List<Object> table(Class<?> clazz) {
            List<Object> rows = tables.get(clazz);
            if (rows == null) {
                rows = new ArrayList<>();
                tables.put(clazz, rows);
            }
            return rows;
        }

        /**
         * Stores a copy of an unmanaged object, or with update writes it over the row with the
         * same primary key; returns the stored object. done maps what one call already stored.
         */
        synchronized Object put(Object object, boolean update, Map<Object, Object> done) {
            if (object instanceof RealmObject && ((RealmObject) object).managedBy == this) {
                return object;
            }
            Object stored = done.get(object);
            if (stored != null) {
                return stored;
            }
            Class<?> clazz = object.getClass();
            List<Object> table = table(clazz);
            Field primaryKey = primaryKey(clazz);
            if (primaryKey != null) {
                Object key = read(primaryKey, object);
                for (Object row : table) {
                    if (Objects.equals(read(primaryKey, row), key)) {
                        if (!update) {
                            throw new RealmPrimaryKeyConstraintException("Value already exists: " + key);
                        }
                        stored = row;
                        break;
                    }
                }
            }
            boolean added = stored == null;
            if (added) {
                stored = newInstance(clazz);
            }
            done.put(object, stored);
            for (Field field : fields(clazz)) {
                Object value = copyValue(read(field, object), linked -> put(linked, update, done));
                Object old = read(field, stored);
                if (old instanceof RealmList && value instanceof RealmList) {
                    ((RealmList<Object>) old).clear();
                    ((RealmList<Object>) old).addAll((RealmList<?>) value);
                } else {
                    write(field, stored, value);
                }
            }
            if (added) {
                ((RealmObject) stored).managedBy = this;
                table.add(stored);
                version++;
            }
            return stored;
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            return null;
        }

        synchronized void remove(RealmObject object) {
            List<Object> table = table(object.getClass());
            for (Iterator<Object> rows = table.iterator(); rows.hasNext(); ) {
                if (rows.next() == object) {
                    rows.remove();
                }
            }
            object.removed = true;
            version++;
        }

        void checkWriting() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        synchronized Undo snapshot() {
            Undo undo = new Undo();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                undo.tables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (Object row : table.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] values = new Object[fields.size() * 2];
                    for (int i = 0; i < fields.size(); i++) {
                        values[2 * i] = read(fields.get(i), row);
                        if (values[2 * i] instanceof RealmList) {
                            values[2 * i + 1] = new ArrayList<>((RealmList<?>) values[2 * i]);
                        }
                    }
                    undo.values.put(row, values);
                }
            }
            return undo;
        }

        @SuppressWarnings("unchecked")
        synchronized void rollback(Undo undo) {
            for (List<Object> rows : tables.values()) {
                for (Object row : rows) {
                    ((RealmObject) row).removed = true;
                }
            }
            tables.clear();
            for (Map.Entry<Class<?>, List<Object>> table : undo.tables.entrySet()) {
                tables.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
            for (Map.Entry<Object, Object[]> row : undo.values.entrySet()) {
                List<Field> fields = fields(row.getKey().getClass());
                Object[] values = row.getValue();
                for (int i = 0; i < fields.size(); i++) {
                    write(fields.get(i), row.getKey(), values[2 * i]);
                    if (values[2 * i] instanceof RealmList) {
                        ((RealmList<Object>) values[2 * i]).clear();
                        ((RealmList<Object>) values[2 * i]).addAll((List<Object>) values[2 * i + 1]);
                    }
                }
                ((RealmObject) row.getKey()).removed = false;
            }
            version++;
        }

        synchronized void clear() {
            for (List<Object> rows : tables.values()) {
                for (Object row : rows) {
                    ((RealmObject) row).removed = true;
                }
            }
            tables.clear();
            version++;
            postRefresh();
        }

        synchronized void register(RealmResults<?> results) {
            live.add(new WeakReference<>(results));
        }

        /** Later on the main looper, each live RealmResults re-runs its query and tells its listeners. */
        void postRefresh() {
            post(() -> {
                List<RealmResults<?>> current = new ArrayList<>();
                synchronized (this) {
                    for (Iterator<WeakReference<RealmResults<?>>> it = live.iterator(); it.hasNext(); ) {
                        RealmResults<?> results = it.next().get();
                        if (results == null || !results.isValid()) {
                            it.remove();
                        } else {
                            current.add(results);
                        }
                    }
                }
                for (RealmResults<?> results : current) {
                    results.refresh(true);
                }
            });
        }
    }
}
