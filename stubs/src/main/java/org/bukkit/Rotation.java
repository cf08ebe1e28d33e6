// Stand-in for the Paper server API (BoardGames host stand-in): item rotation inside an item frame, in 45° steps.
package org.bukkit;

public enum Rotation {
    NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45;

    public Rotation rotateClockwise() { return values()[(ordinal() + 1) % 8]; }

    public Rotation rotateCounterClockwise() { return values()[(ordinal() + 7) % 8]; }
}
