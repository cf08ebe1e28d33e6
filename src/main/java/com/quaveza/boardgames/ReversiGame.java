/*
 * Keeps one Reversi game per item frame, cached in a static map by the frame's UUID, with the
 * board held as 64 cells of "W", "B" or null. forFrame builds a game the first time a frame is
 * seen and restores it from the frame's persistent data. placePawn applies a move, flips the
 * captured pawns and respawns their display entities, then passes the turn or ends the game before
 * writing the state back to the frame. Pawn entities and blue-glass highlights on legal squares
 * belong to the game instance and can be respawned from the cells by rebuildDisplays. The AI mode,
 * depth and colour are stored and saved with the board.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.HighlightManager;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PawnSettings;
import com.quaveza.boardgames.board.SvgPawnSpawner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class ReversiGame {

    static final int BOARD_SIZE = 8;

    /**
     * Lives as long as the class; an entry stays cached until removeGame drops it, so a frame is
     * read from its persistent data only once per entry.
     */
    private static final Map<UUID, ReversiGame> games = new HashMap<>();

    public static ReversiGame forFrame(ItemFrame frame) {
        // loadState runs only when the UUID is absent; later calls return the cached instance even
        // if the frame's stored data has changed since.
        return games.computeIfAbsent(frame.getUniqueId(), id -> {
            ReversiGame g = new ReversiGame();
            g.loadState(frame);
            return g;
        });
    }

    public static void removeGame(UUID frameId) {
        games.remove(frameId);
    }

    /**
     * Sets the four centre pawns on the diagonals, with White on (3,3) and (4,4) and Black on
     * (3,4) and (4,3), and gives Black the first move. Neither displays nor saved state are
     * touched here.
     */
    public void resetGame() {
        cells = new String[BOARD_SIZE * BOARD_SIZE];
        setCell(3, 3, "W");
        setCell(4, 4, "W");
        setCell(3, 4, "B");
        setCell(4, 3, "B");
        currentPlayer = 'B';
        gameState = GameState.ONGOING;
    }

    public char getCurrentPlayer() { return currentPlayer; }
    public GameState getGameState() { return gameState; }

    /**
     * True for both the one-player and the AI-vs-AI modes.
     */
    boolean isAiEnabled()    { return aiMode != AI_MODE_TWO_PLAYERS; }
    public boolean isTwoAiMode()   { return aiMode == AI_MODE_TWO_AI; }
    // In AI-vs-AI both sides play; in one-player only the opposite colour does
    public boolean isAiToMove()    { return isTwoAiMode() || (aiMode == AI_MODE_ONE_PLAYER && currentPlayer == aiColor); }
    public int getAiDepth()        { return aiDepth; }
    /**
     * In AI-vs-AI the AI plays whichever side is to move.
     */
    public char getAiSide()        { return isTwoAiMode() ? currentPlayer : aiColor; }
    /**
     * Returns a copy, so changes by callers do not reach the board.
     */
    public String[] getCells()     { return Arrays.copyOf(cells, cells.length); }

    /** mode: AI_MODE_TWO_PLAYERS / _ONE_PLAYER / _TWO_AI; humanColor is used for one-player only. */
    public void configureAi(int mode, int depth, char humanColor) {
        // Clamps the mode into 0..2, so 5 becomes 2 and -1 becomes 0; depth is taken unchecked,
        // and aiColor is set in every mode.
        this.aiMode  = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, mode));
        this.aiDepth = depth;
        // aiColor = the side that is NOT the human player
        this.aiColor = (humanColor == 'W') ? 'B' : 'W';
    }

    /**
     * Offsets as {column step, row step}: four straight lines, then four diagonals.
     */
    private static final int[][] DIRS = {
        {1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}
    };

    /**
     * Row-major index, e.g. column 3, row 4 gives 4*8+3 = 35.
     */
    private int toIndex(int col, int row) { return row * BOARD_SIZE + col; }
    boolean isOnBoard(int col, int row) { return col >= 0 && col < BOARD_SIZE && row >= 0 && row < BOARD_SIZE; }
    /**
     * Off-board squares read as null, the same as empty ones.
     */
    String getCell(int col, int row) { return isOnBoard(col, row) ? cells[toIndex(col, row)] : null; }
    private void setCell(int col, int row, String v) { if (isOnBoard(col, row)) cells[toIndex(col, row)] = v; }

    private static char opponentOf(char p) { return p == 'W' ? 'B' : 'W'; }
    private static String colorCode(char p) { return p == 'W' ? "W" : "B"; }
    private static String colorLabel(char p) { return Messages.getPlain(p == 'W' ? "colors.white" : "colors.black"); }

    /**
     * From an empty square, each direction walks over consecutive enemy pawns and keeps that run
     * only if one of the player's own pawns closes it. On the starting board, Black at (2,3)
     * passes White at (3,3) and meets Black at (4,3), so it returns [(3,3)]. An empty result means
     * the move is illegal.
     */
    List<int[]> findFlips(int col, int row, char player) {
        if (!isOnBoard(col, row) || cells[toIndex(col, row)] != null) return List.of();
        String owner = colorCode(player);
        String enemy = colorCode(opponentOf(player));
        List<int[]> flips = new ArrayList<>();
        for (int[] d : DIRS) {
            List<int[]> line = new ArrayList<>();
            int c = col + d[0], r = row + d[1];
            while (isOnBoard(c, r) && enemy.equals(cells[toIndex(c, r)])) {
                line.add(new int[]{c, r});
                c += d[0]; r += d[1];
            }
            if (!line.isEmpty() && isOnBoard(c, r) && owner.equals(cells[toIndex(c, r)])) {
                flips.addAll(line);
            }
        }
        return flips;
    }

    /**
     * Tests all 64 squares row by row, so moves come out in row-major order.
     */
    List<int[]> getLegalMoves(char player) {
        List<int[]> moves = new ArrayList<>();
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                if (!findFlips(c, r, player).isEmpty()) moves.add(new int[]{c, r});
            }
        }
        return moves;
    }

    boolean isLegalMove(int col, int row) {
        return !findFlips(col, row, currentPlayer).isEmpty();
    }

    /**
     * Flips must be found before the square is filled, because findFlips returns nothing for an
     * occupied square. Legality is not checked here, so a move with no flips still places a pawn.
     */
    public void placePawn(int col, int row, JavaPlugin plugin, ItemFrame frame, Player player) {
        List<int[]> flips = findFlips(col, row, currentPlayer);
        setCell(col, row, colorCode(currentPlayer));
        pawnEntities.put(toIndex(col, row),
                createPawnEntities(plugin, frame, col, row, colorCode(currentPlayer)));
        for (int[] f : flips) {
            setCell(f[0], f[1], colorCode(currentPlayer));
            int fi = toIndex(f[0], f[1]);
            // The flipped square's old entities are removed before the new colour is spawned, so
            // no pawn is left on top of another.
            List<Entity> old = pawnEntities.remove(fi);
            if (old != null) old.forEach(Entity::remove);
            pawnEntities.put(fi, createPawnEntities(plugin, frame, f[0], f[1], colorCode(currentPlayer)));
        }
        // Runs before saveState so that the saved turn is the next one to play.
        advanceTurn(player, plugin, frame);
        saveState(frame);
    }

    /**
     * If the opponent can move, the turn passes. If only the current player can, the turn stays
     * and nearby players are told the opponent was skipped. If neither can, the game ends.
     */
    private void advanceTurn(Player player, JavaPlugin plugin, ItemFrame frame) {
        char next = opponentOf(currentPlayer);
        List<int[]> nextMoves = getLegalMoves(next);
        if (!nextMoves.isEmpty()) {
            currentPlayer = next;
            showMoveHighlights(nextMoves, plugin, frame);
            return;
        }
        List<int[]> sameMoves = getLegalMoves(currentPlayer);
        if (!sameMoves.isEmpty()) {
            showMoveHighlights(sameMoves, plugin, frame);
            BoardFrame.messageNearbyPlayers(frame,
                    Messages.get("reversi.noMoveReplay", "skipped", colorLabel(next), "player", colorLabel(currentPlayer)));
            return;
        }
        clearHighlights();
        resolveOutcome(frame);
    }

    /**
     * Only occupied squares count, and a tie is a draw; e.g. 40 White to 24 Black sets WHITE_WINS.
     */
    private void resolveOutcome(ItemFrame frame) {
        int w = 0, b = 0;
        for (String c : cells) {
            if ("W".equals(c)) w++;
            else if ("B".equals(c)) b++;
        }
        if (w > b) {
            gameState = GameState.WHITE_WINS;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("reversi.whiteWinsScore", "white", w, "black", b));
        } else if (b > w) {
            gameState = GameState.BLACK_WINS;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("reversi.blackWinsScore", "black", b, "white", w));
        } else {
            gameState = GameState.DRAW;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("reversi.drawScore", "white", w, "black", b));
        }
    }

    /**
     * Applies the same end rule as resolveOutcome but sends no message; it is used after loading,
     * when the game may already be over.
     */
    private void refreshGameState() {
        if (getLegalMoves('W').isEmpty() && getLegalMoves('B').isEmpty()) {
            int w = 0, b = 0;
            for (String c : cells) {
                if ("W".equals(c)) w++;
                else if ("B".equals(c)) b++;
            }
            gameState = w > b ? GameState.WHITE_WINS : b > w ? GameState.BLACK_WINS : GameState.DRAW;
        } else {
            gameState = GameState.ONGOING;
        }
    }

    void clearHighlights() {
        moveHighlights.forEach(Entity::remove);
        moveHighlights.clear();
    }

    private void showMoveHighlights(List<int[]> legal, JavaPlugin plugin, ItemFrame frame) {
        clearHighlights();
        int rot = Main.getBoardRotation(frame);
        for (int[] m : legal) {
            // The display row is mirrored, so board row 0 is spawned at row 7 of the frame.
            int r = BOARD_SIZE - 1 - m[1];
            BlockDisplay d = HighlightManager.spawnBlockDisplay(
                    plugin, frame, m[0], r, BOARD_SIZE, BOARD_SIZE, rot,
                    Material.BLUE_STAINED_GLASS, true);
            moveHighlights.add(d);
        }
    }

    /**
     * Indexed by toIndex; null marks an empty square.
     */
    private String[] cells = new String[BOARD_SIZE * BOARD_SIZE]; // player code or null
    private char currentPlayer = 'B';
    private GameState gameState = GameState.ONGOING;
    static final int AI_MODE_TWO_PLAYERS = 0;
    static final int AI_MODE_ONE_PLAYER  = 1;
    static final int AI_MODE_TWO_AI      = 2;
    private int aiMode   = AI_MODE_TWO_PLAYERS;
    private int aiDepth  = 2;
    private char aiColor = 'W'; // the AI side in one-player mode

    /**
     * Keyed by cell index; one square's pawn may consist of several entities.
     */
    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();
    private final List<BlockDisplay> moveHighlights = new ArrayList<>();

    /**
     * Instances are made only through forFrame.
     */
    private ReversiGame() {}

    /**
     * The skin is read from the frame and defaults to "Default" when it is missing or blank. The
     * path is then checked first as a bundled resource and then under the plugin's data folder.
     */
    List<Entity> createPawnEntities(JavaPlugin plugin, ItemFrame frame, int col, int row, String player) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String skin = pdc.get(Main.REVERSI_PAWN_SET_KEY, PersistentDataType.STRING);
        if (skin == null || skin.isBlank()) skin = "Default";
        String color = "W".equals(player) ? "White" : "Black";
        String svgPath = "Images/Pawn/Reversi/" + skin + "/" + color + ".svg";
        // If the chosen skin is neither a bundled resource nor in the data folder, the default set
        // is used, thickness included. The frame is also switched to the default set for later
        // pawns.
        if (plugin.getClass().getClassLoader().getResource(svgPath) == null
                && !new File(plugin.getDataFolder(), svgPath).exists()) {
            svgPath = "Images/Pawn/Reversi/Default/" + color + ".svg";
            skin = "Default";
            pdc.set(Main.REVERSI_PAWN_SET_KEY, PersistentDataType.STRING, skin);
        }
        // Uses the same mirrored row as the highlights. Thickness is read from the skin's folder,
        // with 0.5 when none is set.
        return SvgPawnSpawner.spawnPawn(plugin, frame, col, BOARD_SIZE - 1 - row,
                BOARD_SIZE, BOARD_SIZE, svgPath, 0, false,
                PawnSettings.loadThickness(plugin, "Images/Pawn/Reversi/" + skin, 0.5f));
    }

    /**
     * Removes this game's own entities, and also any pawn displays Main still links to this board,
     * then spawns one pawn per occupied cell. Highlights appear only while the game is ongoing.
     */
    public void rebuildDisplays(JavaPlugin plugin, ItemFrame frame) {
        clearDisplays();
        Main.removePawnDisplaysForBoard(frame);
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                String cell = cells[toIndex(c, r)];
                if (cell != null) {
                    pawnEntities.put(toIndex(c, r),
                            createPawnEntities(plugin, frame, c, r, cell));
                }
            }
        }
        if (gameState == GameState.ONGOING) {
            showMoveHighlights(getLegalMoves(currentPlayer), plugin, frame);
        }
    }

    public void clearDisplays() {
        pawnEntities.values().forEach(list -> list.forEach(Entity::remove));
        pawnEntities.clear();
        clearHighlights();
    }

    /**
     * The cells are written as 64 comma-separated fields, with an empty field for null, e.g.
     * ",,,W,B,...". The AI mode is stored as a byte under the AI-enabled key.
     */
    public void saveState(ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(',');
            if (cells[i] != null) sb.append(cells[i]);
        }
        pdc.set(Main.REVERSI_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        pdc.set(Main.REVERSI_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(currentPlayer));
        pdc.set(Main.REVERSI_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE, (byte) aiMode);
        pdc.set(Main.REVERSI_GAME_AI_DEPTH_KEY,   PersistentDataType.INTEGER, aiDepth);
        pdc.set(Main.REVERSI_GAME_AI_COLOR_KEY,   PersistentDataType.STRING, String.valueOf(aiColor));
    }

    /**
     * With no saved cells the board is left empty, and turn, AI settings and game state are not
     * read.
     */
    void loadState(ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String saved = pdc.get(Main.REVERSI_STATE_CELLS_KEY, PersistentDataType.STRING);
        if (saved == null) {
            cells = new String[BOARD_SIZE * BOARD_SIZE];
            return;
        }
        // The -1 limit keeps trailing empty fields. Without it, a board whose last squares are
        // empty would split into fewer than 64 parts and be discarded.
        String[] parts = saved.split(",", -1);
        cells = new String[BOARD_SIZE * BOARD_SIZE];
        // A field count other than 64 leaves the board empty, but loading still continues with the
        // turn and AI settings.
        if (parts.length == cells.length) {
            for (int i = 0; i < parts.length; i++) {
                cells[i] = parts[i].isEmpty() ? null : parts[i];
            }
        }
        String turnStr = pdc.get(Main.REVERSI_STATE_TURN_KEY, PersistentDataType.STRING);
        if (turnStr != null && !turnStr.isEmpty()) currentPlayer = turnStr.charAt(0);
        Byte aiFlag = pdc.get(Main.REVERSI_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE);
        // Clamped into 0..2, the same as in configureAi.
        if (aiFlag != null) aiMode = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, aiFlag));
        Integer dep = pdc.get(Main.REVERSI_GAME_AI_DEPTH_KEY, PersistentDataType.INTEGER);
        if (dep != null) aiDepth = dep;
        String colStr = pdc.get(Main.REVERSI_GAME_AI_COLOR_KEY, PersistentDataType.STRING);
        if (colStr != null && !colStr.isEmpty()) aiColor = colStr.charAt(0);
        refreshGameState();
    }

    /**
     * Only ONGOING allows highlights to be shown on rebuild; the other three states are final
     * results.
     */
    public enum GameState { ONGOING, WHITE_WINS, BLACK_WINS, DRAW }
}
