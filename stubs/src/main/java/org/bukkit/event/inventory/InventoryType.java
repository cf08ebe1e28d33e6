// Stand-in for the Paper server API (BoardGames host stand-in): kinds of inventories.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST("Chest"), PLAYER("Player"), CRAFTING("Crafting");

    private final String title;

    InventoryType(String title) {
        this.title = title;
    }

    public String getDefaultTitle() { return title; }
}
