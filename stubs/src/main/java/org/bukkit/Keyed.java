// Stand-in for the Paper server API (BoardGames host stand-in): something named by a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
