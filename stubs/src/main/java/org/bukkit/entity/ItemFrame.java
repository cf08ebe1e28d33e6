// Stand-in for the Paper server API (BoardGames host stand-in): an item frame: item (stored as a copy), rotation, fixed and visible flags.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Hanging {
    private ItemStack item;
    private Rotation rotation = Rotation.NONE;
    private boolean fixed;
    private boolean visible = true;

    /** Stand-in constructor; use World.spawn(location, ItemFrame.class, ...). */
    public ItemFrame(World world, Location location) {
        super(world, location, null);
    }

    @Override
    public EntityType getType() { return EntityType.ITEM_FRAME; }

    /** A copy of the framed item, an air stack when empty. */
    public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }

    public void setItem(ItemStack item, boolean playSound) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            this.item = null;
            return;
        }
        ItemStack copy = item.clone();
        copy.setAmount(1);
        this.item = copy;
        if (playSound && isValid()) world.playSound(getLocation(), Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 1.0f, 1.0f);
    }

    public Rotation getRotation() { return rotation; }

    public void setRotation(Rotation rotation) {
        if (rotation == null) throw new IllegalArgumentException("Rotation cannot be null");
        this.rotation = rotation;
    }

    public boolean isFixed() { return fixed; }

    public void setFixed(boolean fixed) { this.fixed = fixed; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
