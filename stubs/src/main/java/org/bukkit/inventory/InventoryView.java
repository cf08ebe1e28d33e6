// Stand-in for the Paper server API (BoardGames host stand-in): what a player sees: a top inventory above their own; raw slots count the top first.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    /** Stand-in constructor; views come from HumanEntity.openInventory / getOpenInventory. */
    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public HumanEntity getPlayer() { return player; }

    public InventoryType getType() { return top.getType(); }

    public String getTitle() { return top.getTitleStandIn(); }

    public String getOriginalTitle() { return getTitle(); }

    public Component title() { return top.titleStandIn(); }

    public int countSlots() { return top.getSize() + 36; }

    /** The slot index inside the inventory the raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) return rawSlot;
        if (top.getType() == InventoryType.CRAFTING) {
            if (rawSlot < 9) return 39 - (rawSlot - 5);
            if (rawSlot < 36) return rawSlot;
            if (rawSlot < 45) return rawSlot - 36;
            return 40;
        }
        int index = rawSlot - topSize;
        return index < 27 ? index + 9 : index - 27;
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots() + (top.getType() == InventoryType.CRAFTING ? 5 : 0)) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return cursor; }

    public void setCursor(ItemStack item) { cursor = item; }

    public void close() { player.closeInventory(); }
}
