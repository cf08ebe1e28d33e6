// Stand-in for the Paper server API (BoardGames host stand-in): sound categories.
package org.bukkit;

public enum SoundCategory {
    MASTER, BLOCKS
}
