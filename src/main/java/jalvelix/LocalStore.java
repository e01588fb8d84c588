/*
 * Keeps records in memory, one copy-on-write list per concrete record class, and finds them by
 * comparing named fields read through reflection. Lookups scan a list in insertion order and
 * return the first match or every match; numbers compare by long value. insertOrReplace takes its
 * key columns from KEYS, uuid by default, and overwrites the matching entry in place, which keeps
 * the order. A table is created the first time it is used, and clear drops every table.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's local store: records kept in memory per record class. A column names a declared field
 * (searched up the class hierarchy); a comma-separated column list takes its values as an Object[].
 */
public class LocalStore {
    /**
     * Key columns for insertOrReplace, looked up by the record's exact class, so a subclass of a
     * listed class falls back to uuid.
     */
    private static final Map<Class<?>, String> KEYS = Map.of(FeatureRecord.class, DbColumns.DEVID_ID,
            SensorDataEntity.class, DbColumns.SENSOR_DATA_WHERE, ProductModel.class, "modelId");
    /**
     * Tables are keyed by exact class, and insertOrReplace files a record under record.getClass().
     * A lookup with DeviceEntity.class therefore never sees records stored under another class,
     * even a subclass.
     */
    private final Map<Class<?>, List<Object>> tables = new ConcurrentHashMap<>();

    private List<Object> table(Class<?> cls) {
        // computeIfAbsent creates an empty table on any access, so even a query for an unknown
        // class leaves an empty list behind. The copy-on-write list lets iteration go on without
        // ConcurrentModificationException while other threads add or remove.
        return tables.computeIfAbsent(cls, c -> new CopyOnWriteArrayList<>());
    }

    private static Object read(Object record, String column) {
        // Walks from the record's class up to Object looking for a declared field with this exact
        // name, whatever its visibility. The first class that declares it wins, so a subclass
        // field hides a superclass field of the same name. A missing or denied field yields null,
        // which matches only a null value.
        for (Class<?> c = record.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(column);
                field.setAccessible(true);
                return field.get(record);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        // Any two Numbers compare by longValue, so Integer 5 equals Long 5L. Fractions are cut
        // off, so 2.7 also matches 2.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean matches(Object record, String columns, Object value) {
        // The split does not trim, so a space in a column list becomes part of the field name. For
        // a single column the value is used as given. For a list the value must be an Object[]
        // with one entry per column, in the same order, such as {"d1", 7} for "devId,id". A
        // shorter array throws ArrayIndexOutOfBoundsException, and a value that is not an array
        // throws ClassCastException.
        String[] names = columns.split(",");
        Object[] values = names.length == 1 ? new Object[]{value} : (Object[]) value;
        for (int i = 0; i < names.length; i++) {
            if (!same(read(record, names[i]), values[i])) {
                return false;
            }
        }
        return true;
    }

    public Object getItem(Class<?> cls, String column, Object value) {
        // Linear scan that returns the earliest stored match, or null when nothing matches.
        for (Object record : table(cls)) {
            if (matches(record, column, value)) {
                return record;
            }
        }
        return null;
    }

    public Object getItem(Class<?> cls, Class<?> as, String column, Object value) {
        // Class.cast lets null through, so a miss returns null; a match of another type throws
        // ClassCastException.
        return as.cast(getItem(cls, column, value));
    }

    public Collection getItems(Class<?> cls, String column, Object value) {
        // Always a new list, empty when nothing matches.
        List<Object> items = new ArrayList<>();
        for (Object record : table(cls)) {
            if (matches(record, column, value)) {
                items.add(record);
            }
        }
        return items;
    }

    public <T> Collection<T> getItems(Class<?> cls, Class<T> as, String column, Object value) {
        // An unchecked cast; as never checks the elements, so a wrong type fails only where an
        // element is used.
        return (Collection<T>) getItems(cls, column, value);
    }

    public <T> Collection<T> getAll(Class<?> cls, Class<T> as) {
        // A snapshot copy, so later inserts and deletes do not show in it. The elements are the
        // stored objects themselves, so changing one changes the store.
        return new ArrayList<>((Collection<T>) (Collection<?>) table(cls));
    }

    /**
     * Replaces the stored record with the same key (uuid, or the class's key columns), or adds it.
     */
    public synchronized void insertOrReplace(Object record) {
        // Filed under the record's runtime class, the same class a later lookup must name.
        List<Object> table = table(record.getClass());
        String key = KEYS.getOrDefault(record.getClass(), "uuid");
        String[] names = key.split(",");
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = read(record, names[i]);
        }
        for (int i = 0; i < table.size(); i++) {
            Object old = table.get(i);
            // The same object always replaces itself. Any other match needs a non-null first key
            // value, so a record whose first key column is null is always appended. For example, a
            // FeatureRecord with devId "d1" and id 7 replaces the stored entry that has "d1" and
            // 7, at the same index.
            if (old == record || (values[0] != null && matches(old, key, names.length == 1 ? values[0] : values))) {
                table.set(i, record);
                return;
            }
        }
        table.add(record);
    }

    public void delete(Object record) {
        // remove uses equals and takes out only the first equal entry.
        table(record.getClass()).remove(record);
    }

    public void deleteItems(Class<?> cls, String column, Object value) {
        // Removes every record of that class that matches, by the same rules as getItem.
        table(cls).removeIf(record -> matches(record, column, value));
    }

    public void clear() {
        // Drops every table; the next access to a class creates an empty one.
        tables.clear();
    }
}
