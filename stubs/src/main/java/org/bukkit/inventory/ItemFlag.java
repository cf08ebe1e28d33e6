// Stand-in for the Paper server API (BoardGames host stand-in): tooltip parts an item hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ADDITIONAL_TOOLTIP
}
