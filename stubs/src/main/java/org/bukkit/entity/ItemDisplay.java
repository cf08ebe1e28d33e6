// Stand-in for the Paper server API (BoardGames host stand-in): a display showing an item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack itemStack;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    /** Stand-in constructor; use World.spawn(location, ItemDisplay.class, ...). */
    public ItemDisplay(World world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() { return EntityType.ITEM_DISPLAY; }

    public ItemStack getItemStack() { return itemStack == null ? null : itemStack.clone(); }

    public void setItemStack(ItemStack item) { this.itemStack = item == null ? null : item.clone(); }

    public ItemDisplayTransform getItemDisplayTransform() { return transform; }

    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }

    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED
    }
}
