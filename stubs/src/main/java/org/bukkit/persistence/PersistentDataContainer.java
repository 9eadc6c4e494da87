// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): values by key, of the primitive types.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        Class<C> cls = type.getComplexType();
        if (cls.isInstance(value)) return cls.cast(value);
        // Numbers are converted across Integer, Long and Double here, unlike Paper, which throws
        // IllegalArgumentException when the stored primitive type differs.
        if (value instanceof Number n) {
            if (cls == Integer.class) return cls.cast(n.intValue());
            if (cls == Long.class) return cls.cast(n.longValue());
            if (cls == Double.class) return cls.cast(n.doubleValue());
        }
        throw new IllegalArgumentException("The found tag of " + key + " is not a " + cls.getSimpleName());
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }

    /** Stand-in: the raw values, for saving and printing. */
    public Map<NamespacedKey, Object> raw() { return values; }

    /** Stand-in: a copy (item metas are copied). */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
