// Stand-in for the Paper server API (BoardGames host stand-in): kinds of inventories.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), HOPPER(5, "Item Hopper"), DISPENSER(9, "Dispenser");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }

    public String getDefaultTitle() { return title; }
}
