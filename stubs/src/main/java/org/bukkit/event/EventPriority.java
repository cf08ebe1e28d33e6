// Stand-in for the Paper server API (BoardGames host stand-in): handler order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
