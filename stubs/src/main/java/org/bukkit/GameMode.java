// Stand-in for the Paper server API (BoardGames host stand-in): player game modes.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
