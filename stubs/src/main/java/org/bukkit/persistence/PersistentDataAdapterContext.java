// Stand-in for the Paper server API (BoardGames host stand-in): context handed to PersistentDataType conversions.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
