// Stand-in for the Paper server API (BoardGames host stand-in): a fixed number of item slots; getItem returns the stored stack (a live mirror), setItem stores a copy.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.StandInText;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    protected final ItemStack[] items;
    private final InventoryType type;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();
    /**
     * Never changed in this stub, unlike Bukkit, which offers setMaxStackSize.
     */
    private int maxStackSize = 64;

    /** Stand-in constructor; the plug-in creates inventories with Bukkit.createInventory. */
    public Inventory(InventoryHolder holder, int size, InventoryType type, Component title) {
        // The holder argument is not kept, unlike Bukkit, where getHolder returns it.
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title == null ? Component.text(type.getDefaultTitle()) : title;
    }

    public int getSize() { return items.length; }

    public InventoryType getType() { return type; }

    /** Stand-in: the title as plain text. */
    public String getTitleStandIn() { return StandInText.plain(title); }

    /** Stand-in: viewer bookkeeping used by HumanEntity.openInventory/closeInventory. */
    public void addViewerStandIn(HumanEntity viewer) { if (!viewers.contains(viewer)) viewers.add(viewer); }

    public void removeViewerStandIn(HumanEntity viewer) { viewers.remove(viewer); }

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    public ItemStack getItem(int index) {
        ItemStack stack = items[index];
        if (empty(stack)) {
            items[index] = null;
            return null;
        }
        return stack;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    /** Slots addItem may fill, in order. */
    protected int storageSize() { return items.length; }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    public boolean isEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    /** Merges into similar stacks first, then fills empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) throw new IllegalArgumentException("ItemStack cannot be null");
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), maxStackSize);
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int moved = Math.min(max - s.getAmount(), remaining);
                s.setAmount(s.getAmount() + moved);
                remaining -= moved;
            }
            while (remaining > 0) {
                int slot = firstEmpty();
                if (slot < 0) break;
                ItemStack copy = item.clone();
                copy.setAmount(Math.min(max, remaining));
                items[slot] = copy;
                remaining -= copy.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public void clear() { Arrays.fill(items, null); }
}
