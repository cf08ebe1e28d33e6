// Stand-in for the Paper server API (BoardGames host stand-in): dye colours.
package org.bukkit;

public enum DyeColor {
    WHITE,
    BLACK
}
