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
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override
    protected int storageSize() { return 36; }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[36];
        for (int i = 0; i < 36; i++) out[i] = getItem(i);
        return out;
    }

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

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(40);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(index(slot));
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }
}
