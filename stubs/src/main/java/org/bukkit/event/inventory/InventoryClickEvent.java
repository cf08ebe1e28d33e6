// Stand-in for the Paper server API (BoardGames host stand-in): a click on a raw slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final int rawSlot;
    private final int whichSlot;
    private ItemStack current;

    /** Stand-in constructor: the slot is derived from the raw slot as the view numbers it. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        this.click = click;
    }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return whichSlot; }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        if (rawSlot < 0) return current;
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (rawSlot < 0) current = stack;
        else getView().setItem(rawSlot, stack);
    }

    public ItemStack getCursor() { return getView().getCursor(); }

    public ClickType getClick() { return click; }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
