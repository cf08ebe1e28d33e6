// Stand-in for the Paper server API (BoardGames host stand-in): how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT;
}
