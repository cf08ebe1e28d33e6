/*
 * On a repeating scheduler task, raycasts from each online player to find a board within 5 blocks,
 * picks a glass colour from that board's game state, and spawns a thin block display over the
 * aimed cell, or over the whole Yacht cell group, that only that player can see. Three per-player
 * maps share the state. lastCell holds a key of frame, cell and colour, so the overlay is
 * respawned only when one of these changes; highlights owns the spawned displays that must be
 * removed; currentHits caches the hit for other classes through the static instance. Looking away,
 * aiming at a cell with no colour, or quitting clears all three. The static spawn helpers take a
 * visibility flag, so callers can spawn displays that everyone sees.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.DraughtsGame;
import com.quaveza.boardgames.LudoGame;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.YachtGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Highlights the cell the player is aiming at with a colored glass overlay.
 * Only visible to that player.
 */
public class HighlightManager implements Listener {

    private static final double RAY_DISTANCE = 5.0;
    /**
     * Zero serves as both the start delay and the period, so the highlight is recomputed as often
     * as the scheduler runs repeating tasks.
     */
    private static final long TICK_PERIOD = 0L;
    /**
     * Vertical scale of the overlay block, which makes it a thin slab; the spawn point is also
     * raised 0.02 above the frame.
     */
    private static final float HIGHLIGHT_H = 0.02f;

    private final JavaPlugin plugin;
    /**
     * Per-player key of the form "frameUUID:cellKey:MATERIAL" for the overlay currently shown.
     */
    private final Map<UUID, String> lastCell = new HashMap<>();
    private final Map<UUID, List<BlockDisplay>> highlights = new HashMap<>();
    /** Last known board hit per player, queried by other classes. */
    private final Map<UUID, Main.BoardHit> currentHits = new HashMap<>();
    /**
     * The most recently constructed manager. Before one exists, the static methods do nothing or
     * return null.
     */
    private static HighlightManager instance;

    public HighlightManager(JavaPlugin plugin) {
        this.plugin = plugin;
        instance = this;
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, TICK_PERIOD, TICK_PERIOD);
    }

    /** Removes the highlight and the cached hit for a player. */
    public static void clearHighlights(Player player) {
        if (instance != null) instance.clearPlayer(player);
    }

    /**
     * Returns the last BoardHit detected for this player via raycasting,
     * or null if the player is not looking at any board.
     */
    public static Main.BoardHit getCurrentHit(Player player) {
        if (instance == null) return null;
        Main.BoardHit hit = instance.currentHits.get(player.getUniqueId());
        // The frame's validity is checked on read because the cached hit is only refreshed on the
        // next tick; a frame removed in between gives null.
        if (hit != null && hit.getFrame().isValid()) return hit;
        return null;
    }

    private void tickAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateHighlight(player);
        }
    }

    private void updateHighlight(Player player) {
        Main.BoardHit hit = Main.raycastBoard(player, RAY_DISTANCE);
        if (hit == null) {
            clearPlayer(player);
            return;
        }

        ItemFrame frame = hit.getFrame();
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        Integer rows = pdc.get(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER);
        Integer cols = pdc.get(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER);

        // A frame without stored row and column counts gets no highlight.
        if (rows == null || cols == null) {
            clearPlayer(player);
            return;
        }

        int rot = Main.getBoardRotation(frame);
        int border = Main.getBoardBorder(frame);
        int[] uvCell = hit.getUvCell();
        String boardType = frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        int[][] yachtArea = null;
        // The key is the raw UV cell, for example "3,5". For Yacht it becomes the bounding box of
        // the cell group, so cells {2,5},{3,5},{4,5} give "yacht:2,5:4,5", and moving within that
        // group keeps the same key.
        String cellKey = uvCell[0] + "," + uvCell[1];
        if ("yacht".equals(boardType)) {
            yachtArea = YachtGame.getCellGroup(uvCell[0], uvCell[1]);
            cellKey = yachtArea == null ? "yacht:none" : "yacht:" + boundsKey(yachtArea);
        }

        // ── Determine highlight color once per frame state ──────────
        Material highlightColor = cellMaterial(frame, uvCell[0], uvCell[1]);

        // No highlight for this cell: clear and skip
        if (highlightColor == null) {
            clearPlayer(player);
            return;
        }

        UUID playerId = player.getUniqueId();
        // The hit is cached on every tick, before the early return below, so getCurrentHit stays
        // current even while the overlay is unchanged.
        currentHits.put(playerId, hit);
        // Only a change of key, which holds the board and the colour too, respawns the overlay;
        // staying on the same cell in the same state keeps the existing display.
        cellKey = frame.getUniqueId() + ":" + cellKey + ":" + highlightColor;
        if (cellKey.equals(lastCell.get(playerId))) return;
        lastCell.put(playerId, cellKey);

        if ("yacht".equals(boardType)) {
            if (yachtArea == null) { clearPlayer(player); return; }
            showPathHighlight(player, frame, yachtArea, cols, rows, rot, highlightColor);
        } else {
            // Only non-Yacht boards go through BoardFrame.findCellForUv, which turns the UV cell
            // into the grid cell using rotation and border; the overlay is placed on that grid
            // cell.
            int[] cell = BoardFrame.findCellForUv(uvCell[0], uvCell[1], cols, rows, rot, border);
            int cx = cell[0];
            int cy = cell[1];
            showRectHighlight(player, frame, cx, cy, cols, rows, rot, highlightColor);
        }
    }

    /**
     * Determines the highlight color based on the game state for this board.
     * Returns null if no highlight should be shown.
     */
    private static Material cellMaterial(ItemFrame frame, int uvX, int uvY) {
        String boardType = frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        if ("ludo".equals(boardType)) {
            // On Ludo only the cells accepted by LudoGame.isHighlightCell light up; every other
            // cell gets no overlay.
            return LudoGame.isHighlightCell(uvX, uvY)
                    ? Material.YELLOW_STAINED_GLASS
                    : null;
        }
        if ("yacht".equals(boardType)) {
            return YachtGame.getMaterial(frame, uvX, uvY);
        }
        if ("pegsolitaire".equals(boardType)) {
            PegSolitaireGame pegGame = PegSolitaireGame.getOrCreate(frame);
            return PegSolitaireGame.isPlayableCell(uvX, uvY, pegGame.getLayout())
                    ? Material.YELLOW_STAINED_GLASS : null;
        }
        if ("draughts".equals(boardType)) {
            DraughtsGame draughts = DraughtsGame.getForFrame(frame);
            int gx = uvX;
            // The row is flipped because the game counts rows from the opposite edge; on a board
            // of size 10, uvY 0 becomes gy 9.
            int gy = draughts.getBoardSize() - 1 - uvY;

            if (draughts.hasSelection()) {
                if (gx == draughts.getSelectedLx() && gy == draughts.getSelectedLy()) return Material.LIME_STAINED_GLASS; // hovering over selected
                if (draughts.isValidMoveTarget(gx, gy)) return Material.BLUE_STAINED_GLASS; // valid destination
                return Material.YELLOW_STAINED_GLASS; // neutral
            }

            // No selection — show piece color (lime = can move, red = no moves)
            String piece = draughts.getCellAt(gx, gy);
            if (piece == null) return Material.YELLOW_STAINED_GLASS;
            // Pieces of the player not on turn stay neutral yellow, so lime or red only marks the
            // current player's pieces.
            if (DraughtsGame.colorOf(piece) != draughts.getCurrentPlayer()) return Material.YELLOW_STAINED_GLASS; // opponent's piece
            return draughts.getLegalMoves(gx, gy).isEmpty() ? Material.RED_STAINED_GLASS : Material.LIME_STAINED_GLASS;
        }
        // Board types not handled above get a plain yellow overlay on every cell.
        if (!"chess".equals(boardType)) {
            return Material.YELLOW_STAINED_GLASS;
        }
        // Chess board: determine color from ChessGame state
        ChessGame game = ChessGame.forFrame(frame);
        int gx = uvX;
        // Same row flip for the fixed 8x8 chess grid: uvY 0 becomes gy 7.
        int gy = 7 - uvY;

        if (game.hasSelection()) {
            if (gx == game.getSelectedLx() && gy == game.getSelectedLy()) return Material.LIME_STAINED_GLASS; // hovering over selected
            if (game.isValidMove(gx, gy)) return Material.BLUE_STAINED_GLASS; // valid destination
            return Material.YELLOW_STAINED_GLASS; // neutral
        }

        // No selection — show piece color (lime = can move, red = no moves)
        String piece = game.getCell(gx, gy);
        if (piece == null) return Material.YELLOW_STAINED_GLASS;
        // The last character of the piece code is compared with the current player's colour
        // character.
        if (piece.charAt(piece.length() - 1) != game.getCurrentPlayer()) return Material.YELLOW_STAINED_GLASS; // opponent's piece
        return game.getValidMoves(gx, gy).isEmpty() ? Material.RED_STAINED_GLASS : Material.LIME_STAINED_GLASS;
    }

    private void showRectHighlight(Player player, ItemFrame frame, int cx, int cy,
                                    int gridCols, int gridRows, int rotation, Material mat) {
        // The old display is removed first, so at most one overlay entity per player exists at a
        // time.
        removeHighlights(player);
        BlockDisplay display = spawnBlockDisplay(plugin, frame, cx, cy, gridCols, gridRows, rotation, mat, false);
        display.setVisibleByDefault(false);
        // The display is spawned hidden by default, and showEntity makes this player the only one
        // who sees it.
        player.showEntity(plugin, display);
        highlights.put(player.getUniqueId(), List.of(display));
    }

    private void showPathHighlight(Player player, ItemFrame frame, int[][] cells,
                                   int gridCols, int gridRows, int rotation, Material mat) {
        removeHighlights(player);
        BlockDisplay display = spawnBlockDisplayFromPoints(plugin, frame, cells, gridCols, gridRows, rotation, mat, false);
        display.setVisibleByDefault(false);
        player.showEntity(plugin, display);
        highlights.put(player.getUniqueId(), List.of(display));
    }

    /**
     * Places a one-cell overlay. The cell's pixel start on the 128-pixel map image is turned into
     * block units centred on the frame by dividing by 128 and subtracting 0.5; a start of 16 gives
     * -0.375. That corner is rotated about the frame centre, and the display's yaw is taken from
     * the rotated column direction, so the block's local X runs along the board's columns.
     */
    public static BlockDisplay spawnBlockDisplay(JavaPlugin plugin, ItemFrame frame,
                                                  int cx, int cy, int gridCols, int gridRows,
                                                  int rotation, Material mat, boolean visible) {
        int rot = BoardFrame.normalizeRotation(rotation);
        BlockDisplay display;

        int border = Main.getBoardBorder(frame);
        double cellW = BoardFrame.cellSize(gridCols, border);
        double cellH = BoardFrame.cellSize(gridRows, border);

        double startX = BoardFrame.cellPixelStart(cx, gridCols, border) / 128.0 - 0.5;
        double startZ = BoardFrame.cellPixelStart(cy, gridRows, border) / 128.0 - 0.5;

        // Cell sizes are in map pixels, so dividing by 128 gives the block scale; a 16-pixel cell
        // scales to 0.125.
        float sx = (float) (cellW / 128.0);
        float sz = (float) (cellH / 128.0);

        double fX = frame.getLocation().getX();
        double fZ = frame.getLocation().getZ();
        double y = frame.getLocation().getY() + 0.02;

        double[] rotated = BoardFrame.rotatePoint(startX, startZ, rot);
        double[] colVecAfterRot = BoardFrame.rotatePoint(1.0 / gridCols, 0.0, rot);
        // atan2 gives the angle of the rotated one-column vector in the XZ plane, and it is
        // negated for the rotation about the Y axis.
        double angle = Math.atan2(colVecAfterRot[1], colVecAfterRot[0]);

        Location spawnLoc = new Location(frame.getWorld(), fX + rotated[0], y, fZ + rotated[1]);

        display = (BlockDisplay) frame.getWorld().spawnEntity(spawnLoc, EntityType.BLOCK_DISPLAY);
        display.setBlock(mat.createBlockData());
        display.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(-(float) angle, 0, 1, 0),
                new Vector3f(sx, HIGHLIGHT_H, sz),
                new AxisAngle4f(0, 0, 0, 1)
        ));

        // The frame's UUID is written under both the pawn and dice board keys, linking the display
        // to its board.
        display.getPersistentDataContainer().set(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
        display.getPersistentDataContainer().set(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
        display.setBillboard(Display.Billboard.FIXED);
        display.setVisibleByDefault(visible);
        return display;
    }

    /**
     * Covers the axis-aligned bounding box of the given cells, so cells inside the box but not in
     * the list are covered too. At least one cell is expected.
     */
    public static BlockDisplay spawnBlockDisplayFromPoints(JavaPlugin plugin, ItemFrame frame,
                                                           int[][] cells, int gridCols, int gridRows,
                                                           int rotation, Material mat, boolean visible) {
        int minCx = Integer.MAX_VALUE, minCy = Integer.MAX_VALUE;
        int maxCx = Integer.MIN_VALUE, maxCy = Integer.MIN_VALUE;
        for (int[] cell : cells) {
            minCx = Math.min(minCx, cell[0]);
            minCy = Math.min(minCy, cell[1]);
            maxCx = Math.max(maxCx, cell[0]);
            maxCy = Math.max(maxCy, cell[1]);
        }
        return spawnBlockDisplaySpan(plugin, frame, minCx, minCy, maxCx, maxCy, gridCols, gridRows, rotation, mat, visible);
    }

    private static BlockDisplay spawnBlockDisplaySpan(JavaPlugin plugin, ItemFrame frame,
                                                       int minCx, int minCy, int maxCx, int maxCy,
                                                       int gridCols, int gridRows,
                                                       int rotation, Material mat, boolean visible) {
        int rot = BoardFrame.normalizeRotation(rotation);
        BlockDisplay display;

        int border = Main.getBoardBorder(frame);
        double startX = BoardFrame.cellPixelStart(minCx, gridCols, border) / 128.0 - 0.5;
        double startZ = BoardFrame.cellPixelStart(minCy, gridRows, border) / 128.0 - 0.5;
        // The end adds one cell size to the last cell's start, so the span includes both edge
        // cells; cells 2..4 run from the start of cell 2 to the end of cell 4.
        double endX = (BoardFrame.cellPixelStart(maxCx, gridCols, border) + BoardFrame.cellSize(gridCols, border)) / 128.0 - 0.5;
        double endZ = (BoardFrame.cellPixelStart(maxCy, gridRows, border) + BoardFrame.cellSize(gridRows, border)) / 128.0 - 0.5;

        // These are already block units, unlike spawnBlockDisplay, which divides a pixel size by
        // 128.
        float sx = (float) (endX - startX);
        float sz = (float) (endZ - startZ);

        double fX = frame.getLocation().getX();
        double fZ = frame.getLocation().getZ();
        double y = frame.getLocation().getY() + 0.02;

        double[] rotated = BoardFrame.rotatePoint(startX, startZ, rot);
        double[] colVecAfterRot = BoardFrame.rotatePoint(1.0 / gridCols, 0.0, rot);
        double angle = Math.atan2(colVecAfterRot[1], colVecAfterRot[0]);

        Location spawnLoc = new Location(frame.getWorld(), fX + rotated[0], y, fZ + rotated[1]);

        display = (BlockDisplay) frame.getWorld().spawnEntity(spawnLoc, EntityType.BLOCK_DISPLAY);
        display.setBlock(mat.createBlockData());
        display.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(-(float) angle, 0, 1, 0),
                new Vector3f(sx, HIGHLIGHT_H, sz),
                new AxisAngle4f(0, 0, 0, 1)
        ));

        display.getPersistentDataContainer().set(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
        display.getPersistentDataContainer().set(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
        display.setBillboard(Display.Billboard.FIXED);
        display.setVisibleByDefault(visible);
        return display;
    }

    /**
     * All three maps are cleared together, so the next tick treats any cell as new and respawns
     * its overlay.
     */
    private void clearPlayer(Player player) {
        lastCell.remove(player.getUniqueId());
        currentHits.remove(player.getUniqueId());
        removeHighlights(player);
    }

    private void removeHighlights(Player player) {
        List<BlockDisplay> old = highlights.remove(player.getUniqueId());
        // Removes the display entities from the world, not only from the map.
        if (old != null) old.forEach(BlockDisplay::remove);
    }

    /**
     * Uses the same min/max pass as spawnBlockDisplayFromPoints, so equal keys mean an equal drawn
     * area.
     */
    private static String boundsKey(int[][] cells) {
        int minCx = Integer.MAX_VALUE, minCy = Integer.MAX_VALUE;
        int maxCx = Integer.MIN_VALUE, maxCy = Integer.MIN_VALUE;
        for (int[] cell : cells) {
            minCx = Math.min(minCx, cell[0]);
            minCy = Math.min(minCy, cell[1]);
            maxCx = Math.max(maxCx, cell[0]);
            maxCy = Math.max(maxCy, cell[1]);
        }
        return minCx + "," + minCy + ":" + maxCx + "," + maxCy;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing on quit removes the player's display entity and map entries, which are
        // otherwise only cleared by a later tick.
        clearPlayer(event.getPlayer());
    }
}
