// Stand-in for the Paper server API (BoardGames host stand-in): one coloured banner layer.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public class Pattern {
    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Pattern p && p.color == color && p.pattern == pattern; }

    @Override
    public int hashCode() { return color.hashCode() * 31 + pattern.hashCode(); }

    @Override
    public String toString() { return color + " " + pattern.getKey(); }
}
