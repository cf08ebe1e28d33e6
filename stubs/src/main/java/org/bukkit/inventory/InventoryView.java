// Stand-in for the Paper server API (BoardGames host stand-in): what a player sees: a top inventory above their own; raw slots count the top first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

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
}
