/*
 * Keeps one Tic-Tac-Toe game per item frame in a static cache keyed by the frame's UUID, loading
 * it lazily from the frame's persistent data on first access. placePawn applies a move, switches
 * the turn and records a winner or a tie; save writes the full state back to the frame, and load
 * reads it with every value checked and replaced by defaults when invalid. renderPawns removes old
 * pawn entities and spawns new ones for each occupied cell. reset starts a new game at a given
 * grid size, and discard drops the cached instance so the next forFrame reloads from the frame.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class TicTacToeGame {

    /**
     * Cached games; an entry stays until discard removes it, and later forFrame calls for the same
     * frame return the same object.
     */
    private static final Map<UUID, TicTacToeGame> games = new HashMap<>();

    /**
     * EMPTY and NO_WINNER are the same blank character, so a finished game is one whose winner is
     * 'X', 'O' or 'T'.
     */
    private static final char EMPTY      = ' ';
    private static final char NO_WINNER  = ' ';

    private int gridSize = 3;
    private int winCondition = 3;
    /**
     * Cells in row-major order: index = row * gridSize + col, with length gridSize squared.
     */
    private char[] cells = new char[9];
    private char currentTurn = 'X';
    private char startSymbol = 'X';
    private char gameWinner = NO_WINNER;

    /**
     * Spawned pawn entities per cell index, kept so they can be removed when the board is redrawn.
     */
    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();

    private TicTacToeGame() {
        Arrays.fill(cells, EMPTY);
    }

    public static TicTacToeGame forFrame(ItemFrame frame) {
        // load runs only when the frame has no cached game, so persistent data is read once per
        // frame until discard.
        return games.computeIfAbsent(frame.getUniqueId(), k -> load(frame));
    }

    static void discard(UUID frameId) {
        games.remove(frameId);
    }

    /**
     * The index uses the cols argument, so callers must pass the current grid size; for example
     * col 2, row 1, cols 3 gives index 5. Returns false, without changing the turn, when the game
     * is over, the index is out of range or the cell is taken.
     */
    public boolean placePawn(int col, int row, int cols) {
        if (isFinished()) return false;
        int idx = row * cols + col;
        if (idx < 0 || idx >= cells.length || cells[idx] != EMPTY) return false;

        char symbol = currentTurn;
        cells[idx] = symbol;
        // The turn switches before the result is checked, so after a winning move currentTurn
        // already names the other symbol.
        currentTurn = symbol == 'X' ? 'O' : 'X';

        // A win is checked before a full board, so a last move that completes a line counts as a
        // win, not a tie.
        if (hasWinningLine(symbol)) {
            gameWinner = symbol;
        } else if (isBoardFull()) {
            // 'T' marks a tie
            gameWinner = 'T';
        }
        return true;
    }

    /**
     * Looks for winCondition equal symbols in a row. From every cell holding sym it walks forward
     * only along right, down, down-right and down-left; because every cell is tried as a start,
     * the opposite directions are also covered. Example on 4x4 with winCondition 3: X at (0,1),
     * (1,2), (2,3) is found from (0,1) along {1,1}.
     */
    private boolean hasWinningLine(char sym) {
        int n = gridSize;
        int wc = winCondition;
        int[][] dirs = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                if (cells[r * n + c] != sym) continue;
                for (int[] d : dirs) {
                    int count = 1;
                    for (int step = 1; step < wc; step++) {
                        int nr = r + d[0] * step;
                        int nc = c + d[1] * step;
                        // A run stops at the grid edge or at the first cell without sym, so lines
                        // never wrap across rows.
                        if (nr < 0 || nr >= n || nc < 0 || nc >= n || cells[nr * n + nc] != sym) break;
                        count++;
                    }
                    if (count >= wc) return true;
                }
            }
        }
        return false;
    }

    private boolean isBoardFull() {
        for (char c : cells) {
            if (c == EMPTY) return false;
        }
        return true;
    }

    public char getCurrentTurn() {
        return currentTurn;
    }

    public char getStartSymbol() {
        return startSymbol;
    }

    public int getGridSize() { return gridSize; }
    public int getWinCondition() { return winCondition; }

    /**
     * Out-of-range indices read as empty instead of throwing.
     */
    char cellAt(int idx) { return idx >= 0 && idx < cells.length ? cells[idx] : EMPTY; }

    public char getWinner() { return gameWinner; }

    public boolean isFinished() {
        return gameWinner != NO_WINNER;
    }

    /**
     * Reallocates the cells for the new size and replaces a start symbol other than 'X' or 'O'
     * with 'X'. Only the pawn map is cleared, not the entities, so callers remove them first
     * through clearPawns, as TicTacToeMenu.launchBoard does.
     */
    void reset(char start, int gridSize, int winCondition) {
        this.gridSize = gridSize;
        this.winCondition = winCondition;
        this.cells = new char[gridSize * gridSize];
        Arrays.fill(this.cells, EMPTY);
        this.startSymbol = symbolOr(start, 'X');
        this.currentTurn = this.startSymbol;
        this.gameWinner = NO_WINNER;
        pawnEntities.clear();
    }

    public void save(ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        // The cells are stored as a string of exactly gridSize squared characters, which is the
        // length load requires before it restores them.
        pdc.set(Main.TTT_STATE_CELLS_KEY, PersistentDataType.STRING, new String(cells));
        pdc.set(Main.TTT_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(currentTurn));
        pdc.set(Main.TTT_STATE_START_KEY, PersistentDataType.STRING, String.valueOf(startSymbol));
        // With no winner the stored value is a blank, which load ignores.
        pdc.set(Main.TTT_STATE_WINNER_KEY, PersistentDataType.STRING, String.valueOf(gameWinner));
        pdc.set(Main.TTT_GRID_SIZE_KEY, PersistentDataType.INTEGER, gridSize);
        pdc.set(Main.TTT_WIN_CONDITION_KEY, PersistentDataType.INTEGER, winCondition);
    }

    public void putPawns(int cellIdx, List<Entity> entities) {
        // Replaces any list already kept for this cell without removing its entities from the
        // world.
        pawnEntities.put(cellIdx, entities);
    }

    void clearPawns() {
        // Removes each tracked entity from the world and then forgets them all.
        pawnEntities.values().forEach(list -> list.forEach(Entity::remove));
        pawnEntities.clear();
    }

    public void renderPawns(JavaPlugin plugin, ItemFrame frame) {
        // Own pawns and the frame's box displays are both cleared first, so redrawing never
        // duplicates pieces.
        clearPawns();
        BoxDisplays.removeBoardDisplaysForBoard(frame);
        PieceSpawner spawner = PieceSpawner.forGame(TicTacToeBoard.TYPE_KEY);
        // Without a spawner the board is left cleared with no pawns.
        if (spawner == null) return;
        int rotation = Main.getBoardRotation(frame);
        int border = Main.getBoardBorder(frame);
        int cols = gridSize;
        int rows = gridSize;
        for (int idx = 0; idx < cells.length; idx++) {
            char sym = cells[idx];
            if (sym != 'X' && sym != 'O') continue;
            // Example: on a 3x3 grid, index 7 is col 1, row 2.
            int col = idx % cols;
            int row = idx / cols;
            // Converts the grid cell into the position passed to the spawner, taking the frame's
            // rotation and border into account.
            int[] px = BoardFrame.findCellForUv(col, row, cols, rows, rotation, border);
            List<Entity> pawns = spawner.spawnPieces(plugin, frame, px[0], px[1], cols, rows, sym);
            putPawns(idx, pawns);
        }
    }

    private static TicTacToeGame load(ItemFrame frame) {
        TicTacToeGame game = new TicTacToeGame();
        PersistentDataContainer pdc = frame.getPersistentDataContainer();

        Integer rawSize = pdc.get(Main.TTT_GRID_SIZE_KEY, PersistentDataType.INTEGER);
        // The grid size must be 3 to 6; otherwise, or when the feature flags do not allow that
        // size, it falls back to 3.
        game.gridSize = rawSize != null && rawSize >= 3 && rawSize <= 6 ? rawSize : 3;
        if (!FeatureFlags.isGridSizeAvailable(game.gridSize)) game.gridSize = 3;

        Integer rawWin = pdc.get(Main.TTT_WIN_CONDITION_KEY, PersistentDataType.INTEGER);
        // The win condition must be between 3 and the grid size, e.g. 5 on a 4x4 grid becomes 3;
        // non-premium builds always use 3.
        game.winCondition = rawWin != null && rawWin >= 3 && rawWin <= game.gridSize ? rawWin : 3;
        if (!FeatureFlags.isPremiumBuild()) game.winCondition = 3;

        int total = game.gridSize * game.gridSize;
        game.cells = new char[total];
        Arrays.fill(game.cells, EMPTY);

        String stateStr = pdc.get(Main.TTT_STATE_CELLS_KEY, PersistentDataType.STRING);
        // Stored cells are used only when the string length matches the grid; otherwise the board
        // loads empty. Any character other than 'X' or 'O' becomes an empty cell.
        if (stateStr != null && stateStr.length() == total) {
            for (int i = 0; i < total; i++) game.cells[i] = sanitizeCell(stateStr.charAt(i));
        }

        char t = parseSymbol(pdc.get(Main.TTT_STATE_TURN_KEY, PersistentDataType.STRING));
        // A missing turn keeps 'X'; a stored character other than 'X' or 'O' is also replaced by
        // 'X'.
        if (t != EMPTY) game.currentTurn = symbolOr(t, 'X');

        char s = parseSymbol(pdc.get(Main.TTT_STATE_START_KEY, PersistentDataType.STRING));
        if (s != EMPTY) game.startSymbol = symbolOr(s, 'X');

        char w = parseSymbol(pdc.get(Main.TTT_STATE_WINNER_KEY, PersistentDataType.STRING));
        // Only 'X', 'O' and 'T' are accepted as a stored winner; anything else leaves the game
        // unfinished.
        if (w == 'X' || w == 'O' || w == 'T') game.gameWinner = w;

        return game;
    }

    private static char parseSymbol(String s) {
        // Null or empty strings read as EMPTY; otherwise only the first character counts.
        return s == null || s.isEmpty() ? EMPTY : s.charAt(0);
    }

    private static char sanitizeCell(char c) {
        return (c == 'X' || c == 'O') ? c : EMPTY;
    }

    private static char symbolOr(char c, char fallback) {
        return (c == 'X' || c == 'O') ? c : fallback;
    }
}
