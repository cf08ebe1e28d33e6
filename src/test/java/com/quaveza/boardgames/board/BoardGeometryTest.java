/*
 * Checks that the three kinds of board geometry agree for each grid size, border and rotation: the
 * cell drawn on a rotated map, the cell a UV point maps to, and the cell a highlight marks in the
 * world. The first test paints one cell red on a 128-pixel image, renders it as a map under each
 * rotation, measures the red box and maps its centre back to a cell. The second test stores the
 * grid settings on a frame, spawns a highlight at a cell, aims the player at the highlight's
 * centre and checks that raycastBoard reports that same cell.
 */
package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.quaveza.boardgames.Main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * A board cell under each rotation: where the rotated map draws it, where its highlight stands in
 * the world, and which cell a click there maps back to must all agree.
 */
class BoardGeometryTest {
    /** {cells, border px}: chess with a border, ludo, tic-tac-toe. */
    private static final int[][] GRIDS = {{8, 4}, {15, 0}, {3, 0}};

    @TempDir
    Path dir;

    /**
     * Picks four cells that cover the corners and an inner cell; for n = 3 these are (0,0), (2,0),
     * (1,1) and (2,2).
     */
    private static int[][] cellsOf(int n) {
        return new int[][]{{0, 0}, {n - 1, 0}, {1, n - 2}, {n - 1, n - 1}};
    }

    @Test
    void theRotatedMapShowsEachCellWhereAClickFindsIt() throws Exception {
        Host host = Host.start(dir);
        for (int[] grid : GRIDS) {
            // Cells are square, so one size and one start function serve both axes.
            int n = grid[0], border = grid[1], size = BoardFrame.cellSize(n, border);
            for (int[] cell : cellsOf(n)) {
                BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 128, 128);
                g.setColor(Color.RED);
                // Only the chosen cell is red; everything else on the image stays white.
                g.fillRect(BoardFrame.cellPixelStart(cell[0], n, border), BoardFrame.cellPixelStart(cell[1], n, border), size, size);
                g.dispose();
                File file = dir.resolve("grid" + n + "-" + cell[0] + "-" + cell[1] + ".png").toFile();
                ImageIO.write(image, "png", file);
                for (int rot = 0; rot < 4; rot++) {
                    MapMeta meta = (MapMeta) BoardFrame.loadMapItem(host.world(), file, rot).getItemMeta();
                    MapCanvas canvas = meta.getMapView().renderStandIn(host.player());
                    // The bounds start inverted, so the first red pixel found sets them.
                    int minX = 128, minY = 128, maxX = -1, maxY = -1;
                    for (int y = 0; y < 128; y++) {
                        for (int x = 0; x < 128; x++) {
                            Color c = canvas.getPixelColor(x, y);
                            // Red is the only colour here with a green value of 0, so white pixels
                            // and empty (null) pixels are skipped, leaving the red box.
                            if (c == null || c.getGreen() != 0) continue;
                            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                        }
                    }
                    String what = n + "x" + n + " cell " + cell[0] + "," + cell[1] + " rotation " + rot;
                    // Under any rotation the red box must still be exactly one cell wide and one
                    // cell high.
                    assertEquals(size, maxX - minX + 1, what);
                    assertEquals(size, maxY - minY + 1, what);
                    // The box centre as a fraction of 128; max is inclusive, so 1 is added, e.g. a
                    // box from 4 to 19 gives (4+19+1)/2 = 12, so u = 12/128.
                    double u = (minX + maxX + 1) / 2.0 / 128, v = (minY + maxY + 1) / 2.0 / 128;
                    // A UV click at the drawn centre and the cell passed through findCellForUv
                    // must both come back to the cell that was painted.
                    assertArrayEquals(cell, BoardFrame.toMapPixels(u, v, n, n, rot, border), what);
                    assertArrayEquals(cell, BoardFrame.findCellForUv(cell[0], cell[1], n, n, rot, border), what);
                }
            }
        }
        // Clicks on the border or the leftover pixels clamp to the edge cells
        assertArrayEquals(new int[]{0, 7}, BoardFrame.toMapPixels(0.0, 0.9999, 8, 8, 0, 4));
        // On a 3×3 grid with no border, u = 0.9999 falls in the leftover pixels past the last cell
        // and clamps to column 2.
        assertArrayEquals(new int[]{2, 0}, BoardFrame.toMapPixels(0.9999, 0.001, 3, 3, 0, 0));
    }

    @Test
    void aHighlightedCellIsTheCellTheRayHits() {
        Host host = Host.start(dir);
        host.run("frame 5 63 5");
        ItemFrame frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        // One frame is reused for every grid; only the rows, columns, border and rotation stored
        // on it change between cases.
        pdc.set(Main.BOARD_TYPE_KEY, PersistentDataType.STRING, "chess");
        double frameY = frame.getLocation().getY();
        for (int[] grid : GRIDS) {
            int n = grid[0], border = grid[1];
            pdc.set(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER, n);
            pdc.set(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER, n);
            pdc.set(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER, border);
            for (int rot = 0; rot < 4; rot++) {
                pdc.set(Main.BOARD_ROTATION_KEY, PersistentDataType.INTEGER, rot);
                for (int[] cell : cellsOf(n)) {
                    BlockDisplay display = HighlightManager.spawnBlockDisplay(host.plugin(), frame, cell[0], cell[1], n, n, rot,
                            Material.LIME_STAINED_GLASS, true);
                    Transformation t = display.getTransformation();
                    // Half the display's x and z scale, turned by its left rotation and added to
                    // its location, gives the highlight's centre in world coordinates.
                    Vector3f half = new Vector3f(t.getScale().x / 2, 0, t.getScale().z / 2);
                    t.getLeftRotation().transform(half);
                    Location at = display.getLocation();
                    double x = at.getX() + half.x, z = at.getZ() + half.z;
                    // The highlight is removed before the ray is cast.
                    display.remove();
                    // Locale.ROOT keeps a dot as the decimal separator so the command parses; the
                    // offset of +0.7 in x and -0.4 in z makes the view oblique.
                    host.run(String.format(Locale.ROOT, "tp %.5f 64 %.5f", x + 0.7, z - 0.4));
                    host.run(String.format(Locale.ROOT, "look %.5f %.5f %.5f", x, frameY, z));
                    // A cast within 5 blocks must hit the board and report the same cell the
                    // highlight was spawned at.
                    Main.BoardHit hit = Main.raycastBoard(host.player(), 5.0);
                    String what = n + "x" + n + " cell " + cell[0] + "," + cell[1] + " rotation " + rot;
                    assertNotNull(hit, what);
                    assertArrayEquals(cell, hit.getUvCell(), what);
                }
            }
        }
    }
}
