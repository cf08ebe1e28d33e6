// Stand-in for the Paper server API (BoardGames host stand-in): an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    /** Stand-in constructor; use World.dropItemNaturally(location, item). */
    public Item(World world, Location location, ItemStack stack) {
        super(world, location, null);
        this.stack = stack.clone();
    }

    @Override
    public EntityType getType() { return EntityType.ITEM; }

    public ItemStack getItemStack() { return stack.clone(); }
}
