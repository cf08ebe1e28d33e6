// Stand-in for the Paper server API (BoardGames host stand-in): enchantments, keyed by their minecraft: names.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    /**
     * Only this enchantment exists in the stub, whereas Paper defines every vanilla enchantment.
     */
    public static final Enchantment LUCK_OF_THE_SEA = of("luck_of_the_sea", 3);

    private static Enchantment of(String key, int maxLevel) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override
            public NamespacedKey getKey() { return k; }

            @Override
            public int getMaxLevel() { return maxLevel; }
        };
    }

    public abstract int getMaxLevel();

    public int getStartLevel() { return 1; }

    @Override
    public String toString() { return "Enchantment[" + getKey() + "]"; }
}
