// Stand-in for the Paper server API (BoardGames host stand-in): item rotation inside an item frame, in 45° steps.
package org.bukkit;

public enum Rotation {
    NONE, CLOCKWISE, FLIPPED, COUNTER_CLOCKWISE;
}
