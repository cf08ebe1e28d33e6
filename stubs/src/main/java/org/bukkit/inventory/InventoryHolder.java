// Stand-in for the Paper server API (BoardGames host stand-in): something owning an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
