/*
 * Keeps one peg solitaire board per item frame, held in a static map keyed by the frame's UUID,
 * and manages cell state, jump moves, selection highlights and the display entities that show the
 * pegs. Cells are a flat row-major array holding "P" for a peg, "E" for an empty hole, or null
 * where the layout has no hole. The array is sized by the layout. getOrCreate restores a board
 * from the frame's persistent data the first time a frame is seen. movePeg updates the cells,
 * either animates or respawns the pawn entities, saves back to the frame and tells nearby players
 * when no jump is left. Selection state is cleared on reset, after each move and whenever the
 * pawns are removed.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class PegSolitaireGame {

    /**
     * A game stays here until removeGame drops it, so its cells and entity lists outlive any
     * single interaction.
     */
    private static final Map<UUID, PegSolitaireGame> games = new HashMap<>();

    public static PegSolitaireGame getOrCreate(ItemFrame frame) {
        // computeIfAbsent runs loadState only for a frame's first lookup. Later calls return the
        // in-memory game even if the frame's stored data has changed since.
        return games.computeIfAbsent(frame.getUniqueId(), uuid -> {
            PegSolitaireGame g = new PegSolitaireGame();
            g.loadState(frame);
            return g;
        });
    }

    static void removeGame(UUID frameId) {
        games.remove(frameId);
    }

    // ── Cell state ──

    private int boardSize;
    /**
     * Row-major cells: "P" is a peg, "E" is an empty hole, and null is a position outside the
     * layout.
     */
    private String[] cells;
    private String layout = "English";

    // ── Selection ──

    private int selectedX = -1;
    private int selectedY = -1;
    private List<int[]> validMoves = new ArrayList<>();
    private List<Entity> highlights = new ArrayList<>();

    /**
     * Pawn display entities keyed by cell index (y * boardSize + x). A move moves the jumping
     * peg's list to the key of its target cell.
     */
    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();

    private PegSolitaireGame() {
        // Starts with an English-sized array so cells is never null before loadState or resetBoard
        // replaces it.
        this.boardSize = PegSolitaireBoard.sizeFor("English");
        this.cells = new String[boardSize * boardSize];
    }

    // ── Board setup ──

    public void resetBoard(String layout) {
        this.layout = layout;
        this.boardSize = PegSolitaireBoard.sizeFor(layout);
        this.cells = new String[boardSize * boardSize];
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                // Every playable hole starts with a peg, and positions outside the layout stay
                // null.
                cells[cellIndex(x, y)] = isPlayableCell(x, y) ? "P" : null;
            }
        }
        // Empties the centre hole. On a 7-wide board this is (3,3), index 3*7+3 = 24.
        cells[cellIndex(boardSize / 2, boardSize / 2)] = "E";
        deselect();
    }

    boolean isPlayableCell(int x, int y) {
        return isPlayableCell(x, y, layout);
    }

    public static boolean isPlayableCell(int x, int y, String layout) {
        int size = PegSolitaireBoard.sizeFor(layout);
        // Out-of-range coordinates are never playable, whatever the layout.
        if (x < 0 || x >= size || y < 0 || y >= size) return false;

        if ("English".equals(layout)) {
            // English cross: a cell is kept if its column or its row lies in 2..4. So (0,3) is
            // kept, while (0,0) is in neither band and is cut.
            return (x >= 2 && x <= 4) || (y >= 2 && y <= 4);
        }

        if ("German".equals(layout)) {
            // German cross: the same rule with the bands moved to 3..5.
            return (x >= 3 && x <= 5) || (y >= 3 && y <= 5);
        }

        if ("Diamond".equals(layout)) {
            int center = size / 2;
            // Manhattan distance from the centre. For centre 4, (1,1) gives 3+3 = 6 > 4, so it is
            // cut off, while (1,4) gives 3 and is kept.
            return Math.abs(x - center) + Math.abs(y - center) <= center;
        }

        // Other layouts: full grid with three cells cut off at each corner
        return !((x < 2 && y == 0) || (x == 0 && y < 2))
            && !((x > 4 && y == 0) || (x == 6 && y < 2))
            && !((x == 0 && y > 4) || (x < 2 && y == 6))
            && !((x == 6 && y > 4) || (x > 4 && y == 6));
    }

    /**
     * No bounds check here. Callers either check first or loop within 0..boardSize-1.
     */
    private int cellIndex(int x, int y) {
        return y * boardSize + x;
    }

    // ── Cell access ──

    public String getCell(int x, int y) {
        // Off-grid reads return null, the same as an off-layout cell, so the jump search never
        // treats them as holes or pegs.
        if (x < 0 || x >= boardSize || y < 0 || y >= boardSize) return null;
        return cells[cellIndex(x, y)];
    }

    private void setCell(int x, int y, String value) {
        // Writes outside the grid are silently ignored.
        if (x < 0 || x >= boardSize || y < 0 || y >= boardSize) return;
        cells[cellIndex(x, y)] = value;
    }

    // ── Move logic ──

    public List<int[]> findJumpMoves(int x, int y) {
        List<int[]> moves = new ArrayList<>();
        // Only a peg can jump. Any other cell yields an empty list.
        if (!"P".equals(getCell(x, y))) return moves;

        // Each direction lands two cells away and jumps the cell halfway. From (3,1) with (0,2),
        // the target is (3,3) and the jumped cell is (3,2).
        int[][] dirs = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] d : dirs) {
            int toX = x + d[0];
            int toY = y + d[1];
            int midX = x + d[0] / 2;
            int midY = y + d[1] / 2;
            // The target must be an empty hole and the jumped cell a peg. Null (off-layout or
            // off-grid) fails both tests.
            if ("E".equals(getCell(toX, toY))
                    && "P".equals(getCell(midX, midY))) {
                moves.add(new int[]{toX, toY});
            }
        }
        return moves;
    }

    /**
     * Scans row by row and returns at the first peg that has a jump, so it stops early on a live
     * board.
     */
    public boolean hasAnyMove() {
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                if ("P".equals(getCell(x, y)) && !findJumpMoves(x, y).isEmpty())
                    return true;
            }
        }
        return false;
    }

    int countPegs() {
        int count = 0;
        for (String cell : cells) {
            if ("P".equals(cell)) count++;
        }
        return count;
    }

    boolean isWon() {
        // Only a single peg left on the centre hole counts as a win. One peg anywhere else leaves
        // hasAnyMove false without a win.
        return countPegs() == 1 && "P".equals(getCell(boardSize / 2, boardSize / 2));
    }

    // ── Move execution ──

    public void movePeg(int fromX, int fromY, int toX, int toY, JavaPlugin main, ItemFrame frame) {
        // The midpoint is the jumped cell: (3,1) to (3,3) gives (3,2). The move is not re-checked
        // here, so callers pass a target taken from findJumpMoves.
        int midX = (fromX + toX) / 2;
        int midY = (fromY + toY) / 2;

        // Entity lists are taken out under the old indices before the cells change.
        List<Entity> movingPawn = pawnEntities.remove(cellIndex(fromX, fromY));
        List<Entity> removedPawn = pawnEntities.remove(cellIndex(midX, midY));

        setCell(fromX, fromY, "E");
        setCell(midX, midY, "E");
        setCell(toX, toY, "P");

        if (movingPawn != null && !movingPawn.isEmpty()) {
            int border = Main.getBoardBorder(frame);
            int rot = Main.getBoardRotation(frame);
            // Cell centres are shifted by 0.5 and then rotated by the board rotation, so the hop
            // offset (end minus start) matches the board as it is turned in the world.
            double startRawX = BoardFrame.cellCenter(fromX, boardSize, border) - 0.5;
            double startRawZ = BoardFrame.cellCenter(fromY, boardSize, border) - 0.5;
            double endRawX = BoardFrame.cellCenter(toX, boardSize, border) - 0.5;
            double endRawZ = BoardFrame.cellCenter(toY, boardSize, border) - 0.5;
            double[] rotatedStart = BoardFrame.rotatePoint(startRawX, startRawZ, rot);
            double[] rotatedEnd = BoardFrame.rotatePoint(endRawX, endRawZ, rot);
            // The jumping pawn's entities are hopped by the offset. The jumped peg's entities are
            // passed along for the hop to handle.
            SvgPawnSpawner.hopEntities(main, movingPawn, rotatedEnd[0] - rotatedStart[0], rotatedEnd[1] - rotatedStart[1],
                    removedPawn, 0.5, PieceSounds.PIECE_PLACE_SOFT_VOLUME);
            // The same entity list is now tracked under the target cell.
            pawnEntities.put(cellIndex(toX, toY), movingPawn);
        } else {
            // With no tracked entities for the moving peg, the jumped peg's entities are removed
            // at once and a fresh pawn is spawned on the target.
            if (removedPawn != null) {
                removedPawn.forEach(Entity::remove);
            }
            pawnEntities.put(cellIndex(toX, toY), spawnPawn(main, frame, toX, toY));
        }
        // Highlights are removed and the new cells saved before the end-of-game check, so the
        // board is stored even when players are told the game is over.
        deselect();
        saveState(frame);

        if (!hasAnyMove()) {
            int pegs = countPegs();
            // A single peg on the centre sends the win message. Otherwise the message includes the
            // remaining peg count.
            BoardFrame.messageNearbyPlayers(frame,
                isWon() ? Messages.get("pegSolitaire.won")
                        : Messages.get("pegSolitaire.noMovesLeft", "pegs", pegs));
        }
    }

    // ── Selection ──

    public boolean hasSelection() {
        // -1 marks no selection, and x and y are always set together.
        return selectedX >= 0;
    }

    public int getSelectedX() {
        return selectedX;
    }

    public int getSelectedY() {
        return selectedY;
    }

    public void select(int x, int y, List<int[]> moves, List<Entity> highlights) {
        // Clears the previous selection first so its highlight entities are removed from the
        // world.
        deselect();
        selectedX = x;
        selectedY = y;
        // Both lists are copied, so later changes to the caller's lists do not affect this
        // selection.
        this.validMoves = new ArrayList<>(moves);
        this.highlights = new ArrayList<>(highlights);
    }

    public void clearSelection() {
        deselect();
    }

    private void deselect() {
        selectedX = -1;
        selectedY = -1;
        validMoves.clear();
        // Highlights are removed from the world, not just forgotten.
        highlights.forEach(Entity::remove);
        highlights.clear();
    }

    /**
     * Only targets recorded by the last select count. After deselect, no move is valid.
     */
    public boolean isValidMove(int x, int y) {
        for (int[] m : validMoves) {
            if (m[0] == x && m[1] == y) return true;
        }
        return false;
    }

    // ── Pawn entities ──

    List<Entity> spawnPawn(JavaPlugin main, ItemFrame frame, int x, int y) {
        // Pawn set name comes from the frame. A missing or blank name falls back to "Default".
        String setName = frame.getPersistentDataContainer().get(Main.PEG_PAWN_SET_KEY, PersistentDataType.STRING);
        if (setName == null || setName.isBlank()) {
            setName = "Default";
        }
        String imagePath = "Images/Pawn/Peg Solitaire/" + setName + "/marble.svg";
        // First tries to restore a missing marble image for the chosen set.
        if (!new java.io.File(main.getDataFolder(), imagePath).exists()) {
            AssetRestorer.restoreAsset(main, imagePath);
        }
        // If it is still missing, switches to the Default set, stores "Default" on the frame so
        // later spawns skip the failed set, and restores that image.
        if (!new java.io.File(main.getDataFolder(), imagePath).exists()) {
            imagePath = "Images/Pawn/Peg Solitaire/Default/marble.svg";
            setName = "Default";
            frame.getPersistentDataContainer().set(Main.PEG_PAWN_SET_KEY, PersistentDataType.STRING, "Default");
            AssetRestorer.restoreAsset(main, imagePath);
        }
        // With no image even after both restores, no pawn is spawned and an empty list is tracked
        // for the cell.
        if (!new java.io.File(main.getDataFolder(), imagePath).exists()) {
            return List.of();
        }
        // Thickness is read from the set's folder, with 0.6 passed as the default.
        float thickness = PawnSettings.loadThickness(main, "Images/Pawn/Peg Solitaire/" + setName, 0.6f);
        return SvgPawnSpawner.spawnPawn(main, frame, x, y, boardSize, boardSize, imagePath, 0, false, thickness, PieceSounds.PIECE_PLACE_SOFT_VOLUME);
    }

    public void refreshPawns(JavaPlugin main, ItemFrame frame) {
        // Removes tracked entities, plus any other pawn displays Main finds for this board, then
        // spawns one pawn for every "P" cell.
        removePawns();
        Main.removePawnDisplaysForBoard(frame);
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                if ("P".equals(cells[cellIndex(x, y)])) {
                    pawnEntities.put(cellIndex(x, y), spawnPawn(main, frame, x, y));
                }
            }
        }
    }

    void removePawns() {
        // Also deselects, so highlight entities go too.
        for (List<Entity> entities : pawnEntities.values()) {
            entities.forEach(Entity::remove);
        }
        pawnEntities.clear();
        deselect();
    }

    // ── Persistence ──

    public void saveState(ItemFrame frame) {
        var pdc = frame.getPersistentDataContainer();
        var sb = new StringBuilder();
        // Comma-joined with null written as an empty field. A peg, an off-layout cell and a hole
        // give "P,,E". A 7-wide board always writes 49 fields.
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(',');
            if (cells[i] != null) sb.append(cells[i]);
        }
        pdc.set(Main.PEG_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        // Layout is stored so loadState can size the array before reading the cells.
        pdc.set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, layout);
    }

    private void loadState(ItemFrame frame) {
        var pdc = frame.getPersistentDataContainer();
        String layoutName = pdc.get(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING);
        // A missing stored layout keeps the current one, which is "English" on a new game.
        if (layoutName != null) {
            this.layout = layoutName;
        }
        this.boardSize = PegSolitaireBoard.sizeFor(layout);
        String cellsStr = pdc.get(Main.PEG_STATE_CELLS_KEY, PersistentDataType.STRING);
        // No stored cells means a fresh board for the layout.
        if (cellsStr == null) {
            resetBoard(layout);
            return;
        }
        // The -1 limit keeps trailing empty fields. A board ending in off-layout cells still
        // splits into boardSize² parts instead of failing the length check.
        String[] parts = cellsStr.split(",", -1);
        this.cells = new String[boardSize * boardSize];
        // A field count that does not match the layout's size, for example cells saved under
        // another layout, starts a fresh board.
        if (parts.length != cells.length) {
            resetBoard(layout);
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            // Empty fields become null. Other tokens are copied as stored, without checking them.
            cells[i] = parts[i].isEmpty() ? null : parts[i];
        }
    }

    public String getLayout() { return layout; }

    public int getBoardSize() { return boardSize; }
}
