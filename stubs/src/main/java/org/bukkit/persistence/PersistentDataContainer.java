// Stand-in for the Paper server API (BoardGames host stand-in): typed key/value data stored on entities and item metas.
package org.bukkit.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** Stand-in constructor; the plug-in gets containers from getPersistentDataContainer(). */
    public PersistentDataContainer() {
    }

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        // The primitive is stored whatever its class, whereas the server supports only a fixed set
        // of primitive types and throws an IllegalArgumentException for any other.
        values.put(key, copy(type.toPrimitive(value, this)));
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(value)), this);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    public synchronized Set<NamespacedKey> getKeys() {
        // In this stub the set keeps insertion order and cannot be changed, whereas the server's
        // getKeys builds a fresh modifiable set whose changes do not reach the container.
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized void copyTo(PersistentDataContainer other, boolean replace) {
        synchronized (other) {
            for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
                if (replace || !other.values.containsKey(e.getKey())) other.values.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    private static Object copy(Object value) {
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    /** Stand-in: an independent copy (item metas copy their data). */
    public synchronized PersistentDataContainer copyStandIn() {
        PersistentDataContainer c = new PersistentDataContainer();
        copyTo(c, true);
        return c;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other)) return false;
        Map<NamespacedKey, Object> a = values;
        Map<NamespacedKey, Object> b;
        synchronized (other) {
            b = new LinkedHashMap<>(other.values);
        }
        if (!a.keySet().equals(b.keySet())) return false;
        for (NamespacedKey key : a.keySet()) {
            if (!Arrays.deepEquals(new Object[] {a.get(key)}, new Object[] {b.get(key)})) return false;
        }
        return true;
    }

    @Override
    public synchronized int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            Object v = e.getValue();
            sb.append(e.getKey()).append('=').append(v instanceof String ? "\"" + v + "\"" : Arrays.deepToString(new Object[] {v}).replaceAll("^\\[|\\]$", ""));
        }
        return sb.append('}').toString();
    }
}
