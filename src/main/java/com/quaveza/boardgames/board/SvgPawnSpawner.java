package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.attributes.ViewBox;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Draws a pawn from an SVG file as block displays on one cell of a board, and moves them.
 * The SVG is rasterised to a small grid; every rectangle of same-coloured opaque pixels becomes
 * one block display of the nearest wool or concrete colour.
 */
public final class SvgPawnSpawner {

    /** Side of the raster grid in pixels. */
    private static final int RASTER = 12;
    /** Each raster pixel is the majority of SUPER x SUPER rendered pixels. */
    private static final int SUPER = 4;
    /** Share of the cell the pawn covers, leaving a small margin to its neighbours. */
    private static final double PAWN_FILL = 0.9;
    /** Height above the frame, on top of the cell highlight (0.02 + 0.02). */
    private static final double PAWN_Y_OFFSET = 0.04;
    /** Ticks a slide takes; below the 8 ticks DraughtsGame waits between steps. */
    private static final int SLIDE_TICKS = 6;
    /** Ticks a hop takes; below the 10 ticks DraughtsGame waits after a capture step. */
    private static final int HOP_TICKS = 8;
    /** Height factor of a crowned man, the same as DraughtsGame.QUEEN_THICKNESS_MULT. */
    private static final float RAISE_FACTOR = 2.0f;

    /** Palette of display blocks with their approximate colours (RGB). */
    private static final Map<Material, int[]> PALETTE = new LinkedHashMap<>();

    static {
        PALETTE.put(Material.WHITE_CONCRETE, new int[] {207, 213, 214});
        PALETTE.put(Material.ORANGE_CONCRETE, new int[] {224, 97, 1});
        PALETTE.put(Material.MAGENTA_CONCRETE, new int[] {169, 48, 159});
        PALETTE.put(Material.LIGHT_BLUE_CONCRETE, new int[] {36, 137, 199});
        PALETTE.put(Material.YELLOW_CONCRETE, new int[] {241, 175, 21});
        PALETTE.put(Material.LIME_CONCRETE, new int[] {94, 169, 24});
        PALETTE.put(Material.PINK_CONCRETE, new int[] {214, 101, 143});
        PALETTE.put(Material.GRAY_CONCRETE, new int[] {55, 58, 62});
        PALETTE.put(Material.LIGHT_GRAY_CONCRETE, new int[] {125, 125, 115});
        PALETTE.put(Material.CYAN_CONCRETE, new int[] {21, 119, 136});
        PALETTE.put(Material.PURPLE_CONCRETE, new int[] {100, 32, 156});
        PALETTE.put(Material.BLUE_CONCRETE, new int[] {45, 47, 143});
        PALETTE.put(Material.BROWN_CONCRETE, new int[] {96, 60, 32});
        PALETTE.put(Material.GREEN_CONCRETE, new int[] {73, 91, 36});
        PALETTE.put(Material.RED_CONCRETE, new int[] {142, 33, 33});
        PALETTE.put(Material.BLACK_CONCRETE, new int[] {8, 10, 15});
        PALETTE.put(Material.WHITE_WOOL, new int[] {234, 236, 237});
        PALETTE.put(Material.ORANGE_WOOL, new int[] {241, 118, 20});
        PALETTE.put(Material.MAGENTA_WOOL, new int[] {190, 69, 180});
        PALETTE.put(Material.LIGHT_BLUE_WOOL, new int[] {58, 175, 217});
        PALETTE.put(Material.YELLOW_WOOL, new int[] {249, 198, 40});
        PALETTE.put(Material.LIME_WOOL, new int[] {112, 185, 26});
        PALETTE.put(Material.PINK_WOOL, new int[] {238, 141, 172});
        PALETTE.put(Material.GRAY_WOOL, new int[] {63, 68, 72});
        PALETTE.put(Material.LIGHT_GRAY_WOOL, new int[] {142, 142, 135});
        PALETTE.put(Material.CYAN_WOOL, new int[] {21, 138, 145});
        PALETTE.put(Material.PURPLE_WOOL, new int[] {122, 42, 173});
        PALETTE.put(Material.BLUE_WOOL, new int[] {53, 57, 157});
        PALETTE.put(Material.BROWN_WOOL, new int[] {114, 72, 41});
        PALETTE.put(Material.GREEN_WOOL, new int[] {85, 110, 28});
        PALETTE.put(Material.RED_WOOL, new int[] {161, 39, 35});
        PALETTE.put(Material.BLACK_WOOL, new int[] {21, 21, 26});
    }

    private SvgPawnSpawner() {}

    /** Same as the overload with a volume, playing the piece sound at its default volume. */
    public static List<Entity> spawnPawn(JavaPlugin plugin, ItemFrame frame, int x, int y, int cols, int rows,
                                         String svgPath, int yawSteps, boolean vertical, float thickness) {
        return spawnPawn(plugin, frame, x, y, cols, rows, svgPath, yawSteps, vertical, thickness,
                PieceSounds.PIECE_PLACE_VOLUME);
    }

    /**
     * Spawns the pawn on cell (x, y) of a cols x rows board over the frame. yawSteps quarter turns
     * are added to the board rotation, for the cell position as well as the image, so a piece
     * drawn with yawSteps 2 on the mirrored cell lands on the same square facing the other side.
     * Flat pawns lie on the board, image top towards row 0; vertical ones stand on their lowest
     * opaque row, facing the last row. thickness 1.0 is a quarter of the pawn's width. Returns an
     * empty list when the image cannot be read.
     */
    public static List<Entity> spawnPawn(JavaPlugin plugin, ItemFrame frame, int x, int y, int cols, int rows,
                                         String svgPath, int yawSteps, boolean vertical, float thickness,
                                         float volume) {
        List<Entity> spawned = new ArrayList<>();
        Material[][] pixels = rasterise(plugin, svgPath);
        if (pixels == null) return spawned;

        int border = Main.getBoardBorder(frame);
        int steps = BoardFrame.normalizeRotation(Main.getBoardRotation(frame) + yawSteps);
        double cellW = BoardFrame.cellSize(cols, border) / 128.0;
        double cellH = BoardFrame.cellSize(rows, border) / 128.0;
        double size = Math.min(cellW, cellH) * PAWN_FILL;
        double px = size / RASTER;
        double depth = thickness * size / 4.0;

        double[] center = BoardFrame.rotatePoint(
                BoardFrame.cellCenter(x, cols, border) - 0.5,
                BoardFrame.cellCenter(y, rows, border) - 0.5, steps);
        Location frameLoc = frame.getLocation();
        World world = frame.getWorld();
        // Every entity of the pawn stands on the cell centre; its part of the image is placed by
        // the transformation, so moving the pawn is one teleport per entity.
        Location base = new Location(world, frameLoc.getX() + center[0],
                frameLoc.getY() + PAWN_Y_OFFSET, frameLoc.getZ() + center[1]);

        // Local x runs along the board's columns, local z along its rows.
        double[] colVec = BoardFrame.rotatePoint(1.0, 0.0, steps);
        double[] rowVec = BoardFrame.rotatePoint(0.0, 1.0, steps);
        double angle = Math.atan2(colVec[1], colVec[0]);
        String boardId = frame.getUniqueId().toString();

        int lowestRow = -1;
        for (int r = 0; r < RASTER; r++) {
            for (int c = 0; c < RASTER; c++) {
                if (pixels[r][c] != null) lowestRow = r;
            }
        }

        for (int[] rect : mergeRects(pixels)) {
            int c0 = rect[0], r0 = rect[1], w = rect[2], h = rect[3];
            Material mat = pixels[r0][c0];
            double lx = (c0 - RASTER / 2.0) * px;
            double ly, lz;
            Vector3f scale;
            if (vertical) {
                ly = (lowestRow + 1 - (r0 + h)) * px;
                lz = -depth / 2.0;
                scale = new Vector3f((float) (w * px), (float) (h * px), (float) depth);
            } else {
                ly = 0.0;
                lz = (r0 - RASTER / 2.0) * px;
                scale = new Vector3f((float) (w * px), (float) depth, (float) (h * px));
            }
            // The translation is not turned by the left rotation, so the box corner is turned here.
            Vector3f translation = new Vector3f(
                    (float) (lx * colVec[0] + lz * rowVec[0]),
                    (float) ly,
                    (float) (lx * colVec[1] + lz * rowVec[1]));
            BlockDisplay display = world.spawn(base, BlockDisplay.class, d -> {
                d.setBlock(mat.createBlockData());
                d.setTransformation(new Transformation(
                        translation,
                        new AxisAngle4f(-(float) angle, 0, 1, 0),
                        scale,
                        new AxisAngle4f(0, 0, 0, 1)));
                d.setBillboard(Display.Billboard.FIXED);
                d.getPersistentDataContainer().set(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING, boardId);
            });
            spawned.add(display);
        }
        if (!spawned.isEmpty()) PieceSounds.playCherryWoodBreak(base, volume);
        return spawned;
    }

    /** Slides the entities by (dx, dz) blocks, then removes toRemove and plays the piece sound. */
    public static void slideEntities(JavaPlugin plugin, List<Entity> entities, double dx, double dz,
                                     List<Entity> toRemove) {
        animate(plugin, entities, dx, dz, toRemove, 0.0, SLIDE_TICKS, PieceSounds.PIECE_PLACE_VOLUME, null);
    }

    /**
     * Moves the entities by (dx, dz) blocks in an arc whose peak is arcHeight times the distance,
     * then removes toRemove and plays the piece sound at the given volume.
     */
    public static void hopEntities(JavaPlugin plugin, List<Entity> entities, double dx, double dz,
                                   List<Entity> toRemove, double arcHeight, float volume) {
        animate(plugin, entities, dx, dz, toRemove, arcHeight, HOP_TICKS, volume, null);
    }

    /** Same hop; the landing sound plays at landing instead of at the moved entities. */
    public static void hopEntities(JavaPlugin plugin, List<Entity> entities, double dx, double dz,
                                   List<Entity> toRemove, double arcHeight, float volume, Location landing) {
        animate(plugin, entities, dx, dz, toRemove, arcHeight, HOP_TICKS, volume, landing);
    }

    /** Makes a draughts man look crowned by stretching its displays upwards. */
    public static void raiseDisplays(List<Entity> entities) {
        for (Entity entity : entities) {
            if (!(entity instanceof Display display)) continue;
            Transformation t = display.getTransformation();
            Vector3f translation = new Vector3f(t.getTranslation());
            Vector3f scale = new Vector3f(t.getScale());
            translation.y *= RAISE_FACTOR;
            scale.y *= RAISE_FACTOR;
            display.setTransformation(new Transformation(translation, t.getLeftRotation(), scale, t.getRightRotation()));
        }
    }

    /**
     * One teleport per tick for every entity; the last step lands exactly on start + (dx, dz).
     * Entities removed meanwhile are skipped.
     */
    private static void animate(JavaPlugin plugin, List<Entity> entities, double dx, double dz,
                                List<Entity> toRemove, double arcHeight, int ticks, float volume,
                                Location landing) {
        List<Entity> moving = new ArrayList<>(entities);
        List<Location> starts = new ArrayList<>();
        for (Entity entity : moving) starts.add(entity.getLocation());
        List<Entity> removed = toRemove == null ? List.of() : new ArrayList<>(toRemove);
        double peak = arcHeight * Math.hypot(dx, dz);

        for (int step = 1; step <= ticks; step++) {
            double s = (double) step / ticks;
            boolean last = step == ticks;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                double lift = 4.0 * peak * s * (1.0 - s);
                for (int i = 0; i < moving.size(); i++) {
                    Entity entity = moving.get(i);
                    if (!entity.isValid()) continue;
                    entity.teleport(starts.get(i).clone().add(dx * s, last ? 0.0 : lift, dz * s));
                }
                if (!last) return;
                removed.forEach(Entity::remove);
                Location soundAt = landing;
                if (soundAt == null && !starts.isEmpty()) soundAt = starts.get(0).clone().add(dx, 0.0, dz);
                PieceSounds.playCherryWoodBreak(soundAt, volume);
            }, step);
        }
    }

    /**
     * Groups opaque pixels into rectangles: runs of one material in a row, grown downwards while
     * the next row has the same run. Each result is {column, row, width, height}.
     */
    private static List<int[]> mergeRects(Material[][] pixels) {
        List<int[]> done = new ArrayList<>();
        List<int[]> open = new ArrayList<>();
        for (int r = 0; r < RASTER; r++) {
            List<int[]> next = new ArrayList<>();
            int c = 0;
            while (c < RASTER) {
                Material mat = pixels[r][c];
                if (mat == null) { c++; continue; }
                int start = c;
                while (c < RASTER && pixels[r][c] == mat) c++;
                int[] grown = null;
                for (int[] rect : open) {
                    if (rect[0] == start && rect[2] == c - start && pixels[rect[1]][start] == mat) {
                        grown = rect;
                        break;
                    }
                }
                if (grown != null) {
                    open.remove(grown);
                    grown[3]++;
                    next.add(grown);
                } else {
                    next.add(new int[] {start, r, c - start, 1});
                }
            }
            done.addAll(open);
            open = next;
        }
        done.addAll(open);
        return done;
    }

    /**
     * Reads the SVG from the data folder, or else from the jar, and returns a RASTER x RASTER grid
     * of materials indexed [row][column], null where transparent. Returns null when the file is
     * missing or unreadable, or draws nothing.
     */
    private static Material[][] rasterise(JavaPlugin plugin, String svgPath) {
        File file = new File(plugin.getDataFolder(), svgPath);
        SVGDocument document;
        try (InputStream input = file.isFile() ? new FileInputStream(file) : plugin.getResource(svgPath)) {
            if (input == null) return null;
            URI base = file.isFile() ? file.toURI() : null;
            document = new SVGLoader().load(input, base, LoaderContext.createDefault());
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not read pawn image " + svgPath + ": " + e.getMessage());
            return null;
        }
        if (document == null) {
            plugin.getLogger().warning("Could not read pawn image " + svgPath);
            return null;
        }

        int size = RASTER * SUPER;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // Without antialiasing, edges keep the fill colour instead of mixing with the background.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            document.render((Component) null, g, new ViewBox(0, 0, size, size));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not draw pawn image " + svgPath + ": " + e.getMessage());
            return null;
        } finally {
            g.dispose();
        }

        Material[][] pixels = new Material[RASTER][RASTER];
        boolean any = false;
        Map<Material, Integer> votes = new HashMap<>();
        for (int r = 0; r < RASTER; r++) {
            for (int c = 0; c < RASTER; c++) {
                votes.clear();
                int opaque = 0;
                for (int sy = 0; sy < SUPER; sy++) {
                    for (int sx = 0; sx < SUPER; sx++) {
                        int argb = image.getRGB(c * SUPER + sx, r * SUPER + sy);
                        if ((argb >>> 24) < 128) continue;
                        opaque++;
                        votes.merge(nearestMaterial(argb), 1, Integer::sum);
                    }
                }
                // A raster pixel is drawn when at least half of it is covered, in its most common
                // material.
                if (opaque * 2 < SUPER * SUPER) continue;
                Material best = null;
                int bestVotes = 0;
                for (Map.Entry<Material, Integer> vote : votes.entrySet()) {
                    if (vote.getValue() > bestVotes) {
                        best = vote.getKey();
                        bestVotes = vote.getValue();
                    }
                }
                pixels[r][c] = best;
                any = true;
            }
        }
        return any ? pixels : null;
    }

    private static Material nearestMaterial(int argb) {
        int red = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, blue = argb & 0xFF;
        Material best = Material.WHITE_CONCRETE;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<Material, int[]> entry : PALETTE.entrySet()) {
            int[] rgb = entry.getValue();
            int dr = red - rgb[0], dg = green - rgb[1], db = blue - rgb[2];
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getKey();
            }
        }
        return best;
    }
}
