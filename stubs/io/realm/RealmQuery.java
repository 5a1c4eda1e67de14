// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Conditions over a class's stored fields, named as in the model (a path such as
 * "splitObj.createdBy" follows links). Conditions are joined by AND; or() starts an alternative
 * within the current group; not() negates the next condition or group. sort and distinct apply in
 * the order they are called.
 */
public class RealmQuery<E> {
    private final Realm realm;
    final Class<E> clazz;
    private final RealmResults<E> base;
    private final Deque<Group> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<Object>>> steps = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
        groups.push(new Group(false));
    }

    /** Alternatives (or) of conditions that must all hold (and). */
    private static final class Group {
        final boolean negated;
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object row) {
            for (List<Predicate<Object>> conditions : alternatives) {
                if (conditions.isEmpty() && alternatives.size() > 1) {
                    continue;
                }
                boolean all = true;
                for (Predicate<Object> condition : conditions) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    /** The fields along a path, checked against the model classes. */
    private List<Field> path(String fieldPath) {
        List<Field> path = new ArrayList<>();
        Class<?> type = clazz;
        for (String name : fieldPath.split("\\.")) {
            Field field = type == null ? null : Realm.field(type, name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + fieldPath + "' not found in class '"
                        + clazz.getSimpleName() + "'.");
            }
            path.add(field);
            type = RealmModel.class.isAssignableFrom(field.getType()) ? field.getType() : null;
        }
        return path;
    }

    private static Object value(Object row, List<Field> path) {
        Object value = row;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = Realm.read(field, value);
        }
        return value;
    }

    private RealmQuery<E> match(String fieldPath, Predicate<Object> test) {
        List<Field> path = path(fieldPath);
        return add(row -> test.test(value(row, path)));
    }

    private static boolean same(Object value, Object expected) {
        if (value instanceof Number && expected instanceof Number) {
            return compare(value, expected) == 0;
        }
        return value == null ? expected == null : value.equals(expected);
    }

    /** Orders numbers by value and dates or strings naturally; null comes first. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private RealmQuery<E> compareWith(String fieldPath, Object bound, boolean greater) {
        return match(fieldPath, v -> v != null && (greater ? compare(v, bound) > 0 : compare(v, bound) < 0));
    }

    private RealmQuery<E> text(String fieldPath, String pattern, Case casing) {
        int flags = Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        Pattern compiled = Pattern.compile(pattern, flags);
        return match(fieldPath, v -> v instanceof String && compiled.matcher((String) v).matches());
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup().");
        }
        Group group = groups.pop();
        return add(row -> group.test(row) != group.negated);
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /**
     * path() only checks that the field exists. The value's type is never compared with the
     * field's type, while Realm Java rejects a value of the wrong type with
     * IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return match(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return match(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return match(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return match(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return match(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return match(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return match(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return match(fieldName, list::contains);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compareWith(fieldName, value, true);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return compareWith(fieldName, value, true);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return compareWith(fieldName, value, true);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compareWith(fieldName, value, false);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return compareWith(fieldName, value, false);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compareWith(fieldName, value, false);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return match(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return match(fieldName, v -> v != null);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    /** The value holds the text as it is ('*' and '?' are plain characters here). */
    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, ".*" + Pattern.quote(value) + ".*", casing);
    }

    public RealmQuery<E> like(String fieldName, String value) {
        return like(fieldName, value, Case.SENSITIVE);
    }

    /** The whole value matches the pattern, where '*' stands for any text and '?' for one character. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (String part : value.split("((?<=[*?])|(?=[*?]))")) {
            regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        return text(fieldName, regex.toString(), casing);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        List<Field> path = path(fieldName);
        Comparator<Object> order = (a, b) -> compare(value(a, path), value(b, path));
        Comparator<Object> sorting = sortOrder == Sort.DESCENDING ? order.reversed() : order;
        steps.add(rows -> {
            rows.sort(sorting);
            return rows;
        });
        return this;
    }

    /** Keeps the first row of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        List<Field> path = path(fieldName);
        steps.add(rows -> {
            Set<Object> seen = new HashSet<>();
            List<Object> kept = new ArrayList<>();
            for (Object row : rows) {
                if (seen.add(value(row, path))) {
                    kept.add(row);
                }
            }
            return kept;
        });
        return this;
    }

    /** Runs the query now over the store (or over the RealmResults it was made from). */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup().");
        }
        Group root = groups.peek();
        List<Object> rows = base != null ? new ArrayList<>(base) : realm.store.rows(clazz);
        rows.removeIf(row -> !root.test(row));
        for (UnaryOperator<List<Object>> step : steps) {
            rows = step.apply(rows);
        }
        return (List<E>) rows;
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this, false);
    }

    /** Returns at once; the results load later on the main looper and then tell their listeners. */
    public RealmResults<E> findAllAsync() {
        // Realm Java runs an async query on a worker thread. This stub evaluates it later on the
        // main looper, on the same thread as the caller.
        realm.checkOpen();
        return new RealmResults<>(realm, this, true);
    }

    public long count() {
        realm.checkOpen();
        return evaluate().size();
    }

    public Number sum(String fieldName) {
        realm.checkOpen();
        return sum(fieldName, evaluate());
    }

    /** A Long for whole-number fields, a Double for the others; null values are left out. */
    Number sum(String fieldName, List<?> rows) {
        List<Field> path = path(fieldName);
        Class<?> type = path.get(path.size() - 1).getType();
        boolean decimal = type == double.class || type == float.class || type == Double.class || type == Float.class;
        boolean number = Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class && type != char.class;
        if (!number) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + type.getSimpleName()
                    + ", expected a number.");
        }
        long whole = 0;
        double total = 0;
        for (Object row : rows) {
            Object value = value(row, path);
            if (value != null) {
                whole += ((Number) value).longValue();
                total += ((Number) value).doubleValue();
            }
        }
        return decimal ? (Number) total : (Number) whole;
    }
}
