// Stand-in for the Paper server API (BoardGames host stand-in): an ARGB colour.
package org.bukkit;

/**
 * Only fromARGB builds a colour here, and there are no channel getters, while the real Color also
 * offers fromRGB, getRed and the like.
 */
public final class Color {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        check(alpha, "Alpha");
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String name) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }

    public int asRGB() { return (red << 16) | (green << 8) | blue; }

    public int asARGB() { return (alpha << 24) | asRGB(); }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.asARGB() == asARGB(); }

    @Override
    public int hashCode() { return asARGB(); }

    @Override
    public String toString() { return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]"; }
}
