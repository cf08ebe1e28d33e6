// Stand-in for the Paper server API (BoardGames host stand-in): a 128x128 pixel canvas of a map view (colours kept as ARGB).
package org.bukkit.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class MapCanvas {
    public static final int SIZE = 128;

    private final int[] argb = new int[SIZE * SIZE];

    private static boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < SIZE && y < SIZE; }

    public Color getPixelColor(int x, int y) {
        if (!inside(x, y)) return null;
        int c = argb[y * SIZE + x];
        return (c >>> 24) == 0 ? null : new Color(c, true);
    }

    /** Copies the image's pixels (ARGB) onto the canvas with its top-left corner at (x, y). */
    public void drawImage(int x, int y, Image image) {
        BufferedImage img;
        if (image instanceof BufferedImage b) {
            img = b;
        } else {
            img = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        for (int iy = 0; iy < img.getHeight(); iy++) {
            for (int ix = 0; ix < img.getWidth(); ix++) {
                if (inside(x + ix, y + iy)) argb[(y + iy) * SIZE + x + ix] = img.getRGB(ix, iy);
            }
        }
    }
}
