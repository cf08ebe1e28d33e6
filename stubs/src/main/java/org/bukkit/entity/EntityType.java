// Stand-in for the Paper server API (BoardGames host stand-in): the entity types the stand-in world can hold.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only six entity types exist in this stub, unlike Bukkit's enum, which lists every entity in the
 * game.
 */
public enum EntityType implements Keyed {
    ITEM_FRAME(ItemFrame.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    ITEM(Item.class),
    PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() { return clazz; }

    public boolean isSpawnable() { return clazz != null && this != PLAYER; }

    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("EntityType.UNKNOWN has no key");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
