// Stand-in for the Paper server API (BoardGames host stand-in): anything carrying a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
