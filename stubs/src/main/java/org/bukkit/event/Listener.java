// Stand-in for the Paper server API (BoardGames host stand-in): marker for classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
