// Stand-in for the Paper server API (BoardGames host stand-in): a player's 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand) and held slot.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    /** Stand-in constructor; players create their own inventory. */
    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, InventoryType.PLAYER, null);
    }

    @Override
    protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** The held stack itself (changes to it show in the inventory), or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(heldSlot);
        return s != null ? s : new ItemStack(Material.AIR);
    }
}
