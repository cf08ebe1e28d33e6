// Stand-in for the Paper server API (BoardGames host stand-in): hands and armour slots.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
