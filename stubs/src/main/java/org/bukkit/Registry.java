// Stand-in for the Paper server API (BoardGames host stand-in): keyed registries (banner patterns).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.banner.PatternType;

public interface Registry<T extends Keyed> {
    Registry<PatternType> BANNER_PATTERN = new SimpleRegistry<>(PatternType.valuesStandIn());

    T get(NamespacedKey key);

    /** Stand-in: a registry backed by a fixed map. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        public SimpleRegistry(Iterable<T> values) {
            for (T value : values) entries.put(value.getKey(), value);
        }

        @Override
        public T get(NamespacedKey key) { return entries.get(key); }
    }
}
