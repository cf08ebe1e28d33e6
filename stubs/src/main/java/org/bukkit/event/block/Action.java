// Stand-in for the Paper server API (BoardGames host stand-in): what kind of interaction a PlayerInteractEvent is.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK;
}
