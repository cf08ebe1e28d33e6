/*
 * Keeps one chess game per item frame in a static map keyed by the frame's UUID. Each game holds
 * the board as 64 strings such as "KnightW" (piece name plus color letter 'W' or 'B') at index
 * ly*8+lx, with white starting on rows 0 and 1. Moves are generated per piece type, then filtered
 * by playing each one on the board for a moment and testing for check. movePiece applies a chosen
 * move to both the cells and the display entities mapped by cell index, then passes the turn,
 * recomputes the game state and writes everything to the frame's persistent data container. A pawn
 * reaching the last row holds the turn until promote is called, and forFrame restores saved state
 * the first time a frame is seen.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PawnSettings;
import com.quaveza.boardgames.board.PieceSounds;
import com.quaveza.boardgames.board.SvgPawnSpawner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class ChessGame {
    static final int BOARD_SIZE = 8;
    private static final int CELL_COUNT = BOARD_SIZE * BOARD_SIZE;
    /**
     * recordAiMove drops the oldest entries until no more than this many remain.
     */
    private static final int AI_RECENT_MOVE_LIMIT = 8;
    /**
     * Shared by all frames; an entry stays until discard removes it, so every later forFrame call
     * for that frame gets the same instance.
     */
    private static final Map<UUID, ChessGame> games = new HashMap<>();
    /**
     * Listed from x=0 to x=7, so the King starts at x=4 and the rooks at x=0 and x=7, the files
     * the castling code reads.
     */
    private static final String[] BACK_RANK = {"Rook","Knight","Bishop","Queen","King","Bishop","Knight","Rook"};
    private static final Map<String, String> ABBREV = new HashMap<>();
    /**
     * A null entry is an empty square; every piece string ends in its color letter, which is how
     * color is read throughout.
     */
    private final String[] cells = new String[CELL_COUNT];

    public enum GameState { ONGOING, CHECK, CHECKMATE, STALEMATE }

    static {
        // Builds keys like "PawnW" -> "pW" and "KnightB" -> "NB" for both colors of each piece
        // name.
        for (String[] p : new String[][]{{"Pawn","p"},{"Rook","R"},{"Knight","N"},{"Bishop","B"},{"Queen","Q"},{"King","K"}}) {
            ABBREV.put(p[0]+"W", p[1]+"W");
            ABBREV.put(p[0]+"B", p[1]+"B");
        }
    }

    /**
     * Maps a cell index to the entities that display the piece on that cell; movePiece, promote
     * and rebuildDisplays keep it in step with cells.
     */
    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();
    /**
     * Counts how often each positionKey string has occurred; filled only in two-AI mode.
     */
    private final Map<String, Integer> repetitionCounts = new HashMap<>();
    /**
     * Move keys in moveKey format, oldest first.
     */
    private final List<String> aiRecentMoves = new ArrayList<>();
    private char currentPlayer = 'W';
    private GameState gameState = GameState.ONGOING;
    private boolean whiteKingMoved = false, blackKingMoved = false;
    private boolean whiteARookMoved = false, whiteHRookMoved = false;
    private boolean blackARookMoved = false, blackHRookMoved = false;
    /**
     * The {x, y} square skipped by the last two-step pawn move; movePiece clears it at the start
     * of every move, so it is usable for one reply only.
     */
    private int[] enPassantTarget = null;
    /**
     * The {x, y} of a pawn on its last row awaiting promote; while set, the turn has not yet
     * passed to the opponent.
     */
    private int[] pendingPromotion = null;
    static final int AI_MODE_TWO_PLAYERS = 0;
    static final int AI_MODE_ONE_PLAYER = 1;
    static final int AI_MODE_TWO_AI = 2;
    private int aiMode = AI_MODE_TWO_PLAYERS;
    private int aiDepth = 2;
    /**
     * Side played by the AI in one-player mode; configureAi stores the color opposite the human's.
     */
    private char aiColor = 'B';

    /**
     * -1 in both fields means nothing is selected.
     */
    private int selectedLx = -1, selectedLy = -1;
    /**
     * The targets passed to setSelection; isValidMove reads only this list.
     */
    private List<int[]> validMovesCache = new ArrayList<>();
    /**
     * Highlight entities handed over by setSelection; clearSelection removes them from the world.
     */
    private final List<Entity> selectionHighlights = new ArrayList<>();

    /**
     * Instances come only from forFrame; reset sets up the start position, which loadState then
     * overwrites if the frame holds a saved game.
     */
    private ChessGame() { reset(); }

    /**
     * The frame's saved state is read only when no game is cached for its UUID; later calls return
     * the cached instance unchanged.
     */
    public static ChessGame forFrame(ItemFrame frame) {
        return games.computeIfAbsent(frame.getUniqueId(), id -> {
            ChessGame gs = new ChessGame();
            gs.loadState(frame);
            return gs;
        });
    }

    /**
     * Removes only the map entry; display entities and the data stored on the frame are left in
     * place, so the next forFrame reloads from the frame.
     */
    public static void discard(UUID uuid) { games.remove(uuid); }

    public char getCurrentPlayer() { return currentPlayer; }
    public GameState getGameState() { return gameState; }

    public boolean hasSelection() { return selectedLx != -1; }
    public int getSelectedLx() { return selectedLx; }
    public int getSelectedLy() { return selectedLy; }

    public void configureAi(int mode, int depth, char humanColor) {
        // Clamps the mode into 0..2, e.g. 5 becomes 2 and -1 becomes 0; depth is stored as given.
        aiMode = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, mode));
        aiDepth = depth;
        // Any humanColor other than 'W' makes the AI play white.
        aiColor = humanColor == 'W' ? 'B' : 'W';
        aiRecentMoves.clear();
    }

    boolean isAiEnabled() { return aiMode != AI_MODE_TWO_PLAYERS; }
    public boolean isTwoAi() { return aiMode == AI_MODE_TWO_AI; }
    /**
     * In two-AI mode every turn belongs to the AI; in one-player mode only the turns of aiColor
     * do.
     */
    public boolean isAiToMove() { return isTwoAi() || (aiMode == AI_MODE_ONE_PLAYER && currentPlayer == aiColor); }
    public int getAiDepth() { return aiDepth; }
    /**
     * In two-AI mode the AI plays whichever side is to move.
     */
    public char getAiSideColor() { return isTwoAi() ? currentPlayer : aiColor; }

    /**
     * Returns a copy, so callers cannot change the stored history.
     */
    public List<String> getRecentAiMoves() { return new ArrayList<>(aiRecentMoves); }

    public void recordAiMove(int[] move, char color) {
        // Arrays with fewer than four entries are ignored; e.g. ('W', {4,1,4,3}) is stored as
        // "W:4,1>4,3".
        if (move == null || move.length < 4) return;
        aiRecentMoves.add(moveKey(color, move[0], move[1], move[2], move[3]));
        while (aiRecentMoves.size() > AI_RECENT_MOVE_LIMIT) aiRecentMoves.remove(0);
    }

    public boolean hasPendingPromotion() { return pendingPromotion != null; }
    int[] getPendingPromotion() { return pendingPromotion; }

    /**
     * Reads the color from the last character of the waiting pawn's cell; '\0' when nothing is
     * pending or that cell is empty.
     */
    public char getPendingPromotionColor() {
        if (pendingPromotion == null) return '\0';
        String cell = getCell(pendingPromotion[0], pendingPromotion[1]);
        return cell != null ? cell.charAt(cell.length()-1) : '\0';
    }

    boolean isCurrentPlayerPiece(int lx, int ly) {
        String cell = getCell(lx, ly);
        return cell != null && cell.endsWith(String.valueOf(currentPlayer));
    }

    /**
     * Linear scan of the cached targets; after clearSelection the cache is empty, so every square
     * returns false.
     */
    public boolean isValidMove(int lx, int ly) {
        for (int[] m : validMovesCache) if (m[0] == lx && m[1] == ly) return true;
        return false;
    }

    /**
     * Indices 0–7 get white's back row, 8–15 white pawns, 48–55 black pawns and 56–63 black's back
     * row; AI mode, depth and color and the display entities are left unchanged.
     */
    public void reset() {
        Arrays.fill(cells, null);
        for (int i = 0; i < BOARD_SIZE; i++) {
            cells[i]      = BACK_RANK[i]+"W";
            cells[8+i]    = "PawnW";
            cells[48+i]   = "PawnB";
            cells[56+i]   = BACK_RANK[i]+"B";
        }
        currentPlayer = 'W';
        gameState = GameState.ONGOING;
        whiteKingMoved = blackKingMoved = false;
        whiteARookMoved = whiteHRookMoved = false;
        blackARookMoved = blackHRookMoved = false;
        enPassantTarget = null;
        pendingPromotion = null;
        selectedLx = selectedLy = -1;
        validMovesCache = new ArrayList<>();
        repetitionCounts.clear();
        aiRecentMoves.clear();
        // Counts the start position as its first occurrence so that returning to it counts toward
        // threefold repetition.
        recordRepetition();
    }

    /**
     * Off-board coordinates read as null, the same as an empty square, so isEmptySquare reports
     * off-board squares as empty.
     */
    public String getCell(int lx, int ly) { int i = toIndex(lx, ly); return i >= 0 ? cells[i] : null; }
    /**
     * Writes outside the board are ignored.
     */
    private void setCell(int lx, int ly, String v) { int i = toIndex(lx, ly); if (i >= 0) cells[i] = v; }
    /**
     * Returns -1 off the board; e.g. (3, 2) gives 2*8+3 = 19.
     */
    private static int toIndex(int lx, int ly) { return inBounds(lx, ly) ? ly * BOARD_SIZE + lx : -1; }

    private static boolean inBounds(int lx, int ly) { return lx >= 0 && lx < BOARD_SIZE && ly >= 0 && ly < BOARD_SIZE; }
    private boolean isEmptySquare(int lx, int ly) { return getCell(lx,ly) == null; }
    private boolean isEnemy(int lx, int ly, char color) {
        String c = getCell(lx,ly);
        return c != null && !c.endsWith(String.valueOf(color));
    }
    private boolean isOwn(int lx, int ly, char color) {
        String c = getCell(lx,ly);
        return c != null && c.endsWith(String.valueOf(color));
    }
    private static char opponentOf(char color) { return color == 'W' ? 'B' : 'W'; }
    private boolean isKingMoved(char color) { return color == 'W' ? whiteKingMoved : blackKingMoved; }
    private boolean isARookMoved(char color) { return color == 'W' ? whiteARookMoved : blackARookMoved; }
    private boolean isHRookMoved(char color) { return color == 'W' ? whiteHRookMoved : blackHRookMoved; }

    /**
     * Returns an empty list for an empty square or a piece not belonging to the side to move.
     * Otherwise it collects the piece's reachable squares by type (a Queen is rook plus bishop
     * moves, unknown names give none) and then drops those that leave the mover's own king
     * attacked.
     */
    public List<int[]> getValidMoves(int lx, int ly) {
        String cell = getCell(lx, ly);
        if (cell == null) return List.of();
        char color = cell.charAt(cell.length() - 1);
        if (color != currentPlayer) return List.of();

        List<int[]> moves = new ArrayList<>();
        String base = cell.substring(0, cell.length()-1);
        switch (base) {
            case "Pawn"   -> addPawnMoves(lx, ly, color, moves);
            case "Rook"   -> addRookMoves(lx, ly, color, moves);
            case "Knight" -> addKnightMoves(lx, ly, color, moves);
            case "Bishop" -> addBishopMoves(lx, ly, color, moves);
            case "Queen"  -> { addRookMoves(lx, ly, color, moves); addBishopMoves(lx, ly, color, moves); }
            case "King"   -> addKingMoves(lx, ly, color, moves);
        }
        // wouldBeInCheck changes cells while testing and restores them before returning, so this
        // filter leaves the board as it was.
        moves.removeIf(m -> wouldBeInCheck(lx, ly, m[0], m[1], color));
        return moves;
    }

    /**
     * White moves toward higher y (dir +1, start row 1), black toward lower y (dir -1, start row
     * 6); e.g. a white pawn on (4,1) with both squares ahead free gets (4,2) and (4,3).
     */
    private void addPawnMoves(int lx, int ly, char color, List<int[]> m) {
        int dir = color == 'W' ? 1 : -1;
        int start = color == 'W' ? 1 : 6;
        if (inBounds(lx, ly+dir) && isEmptySquare(lx, ly+dir)) {
            m.add(new int[]{lx, ly+dir});
            // Being on the start row keeps ly+2*dir on the board (row 3 or 4), and the nested
            // check means a blocked single step also blocks the double step.
            if (ly == start && isEmptySquare(lx, ly+2*dir)) m.add(new int[]{lx, ly+2*dir});
        }
        for (int dx : new int[]{-1,1}) {
            if (inBounds(lx+dx, ly+dir) && isEnemy(lx+dx, ly+dir, color)) m.add(new int[]{lx+dx, ly+dir});
        }
        // E.g. black plays (3,6)->(3,4), so the target is (3,5); a white pawn on (4,4) has ey 5 ==
        // 4+1 and ex 3 == 4-1, so it gains (3,5).
        if (enPassantTarget != null) {
            int ex = enPassantTarget[0], ey = enPassantTarget[1];
            if (ey == ly+dir && (ex == lx+1 || ex == lx-1)) m.add(new int[]{ex, ey});
        }
    }

    private void addRookMoves(int lx, int ly, char color, List<int[]> m) {
        addSlidingMoves(lx, ly, 1, 0, color, m);
        addSlidingMoves(lx, ly, -1, 0, color, m);
        addSlidingMoves(lx, ly, 0, 1, color, m);
        addSlidingMoves(lx, ly, 0, -1, color, m);
    }

    private void addBishopMoves(int lx, int ly, char color, List<int[]> m) {
        addSlidingMoves(lx, ly, 1, 1, color, m);
        addSlidingMoves(lx, ly, 1, -1, color, m);
        addSlidingMoves(lx, ly, -1, 1, color, m);
        addSlidingMoves(lx, ly, -1, -1, color, m);
    }

    /**
     * Each of the eight L-shaped offsets is kept if it stays on the board and does not land on an
     * own piece.
     */
    private void addKnightMoves(int lx, int ly, char color, List<int[]> m) {
        for (int[] d : new int[][]{{1,2},{2,1},{2,-1},{1,-2},{-1,-2},{-2,-1},{-2,1},{-1,2}}) {
            int nx = lx+d[0], ny = ly+d[1];
            if (inBounds(nx, ny) && !isOwn(nx, ny, color)) m.add(new int[]{nx, ny});
        }
    }

    /**
     * Adds the eight neighbouring squares, then castling, encoded as the king landing on x=6 or
     * x=2 in its own row. Castling requires an unmoved king not in check, an unmoved rook of the
     * same color on x=7 or x=0, empty squares between them, and no attack on the squares the king
     * crosses and lands on.
     */
    private void addKingMoves(int lx, int ly, char color, List<int[]> m) {
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            if (dx == 0 && dy == 0) continue;
            int nx = lx+dx, ny = ly+dy;
            if (inBounds(nx, ny) && !isOwn(nx, ny, color)) m.add(new int[]{nx, ny});
        }
        if (!isKingMoved(color) && !isInCheck(color)) {
            char opponent = opponentOf(color);
            String hRook = getCell(7, ly);
            if (!isHRookMoved(color) && ("Rook"+color).equals(hRook)
                    && isEmptySquare(5,ly) && isEmptySquare(6,ly)
                    && !isSquareAttacked(5,ly,opponent) && !isSquareAttacked(6,ly,opponent)) {
                m.add(new int[]{6, ly});
            }
            String aRook = getCell(0, ly);
            // The queenside test needs x=1, 2 and 3 empty but checks attacks only on x=2 and x=3,
            // the squares the king passes through and lands on.
            if (!isARookMoved(color) && ("Rook"+color).equals(aRook)
                    && isEmptySquare(1,ly) && isEmptySquare(2,ly) && isEmptySquare(3,ly)
                    && !isSquareAttacked(2,ly,opponent) && !isSquareAttacked(3,ly,opponent)) {
                m.add(new int[]{2, ly});
            }
        }
    }

    /**
     * Walks one step at a time, stopping before an own piece and after the first enemy; e.g. a
     * rook on (0,0) stepping (1,0) with an own piece on (3,0) adds (1,0) and (2,0).
     */
    private void addSlidingMoves(int lx, int ly, int dx, int dy, char color, List<int[]> m) {
        int nx = lx+dx, ny = ly+dy;
        while (inBounds(nx, ny) && !isOwn(nx, ny, color)) {
            m.add(new int[]{nx, ny});
            if (isEnemy(nx, ny, color)) break;
            nx += dx; ny += dy;
        }
    }

    /**
     * Tests the first king of that color found scanning from row 0; returns false if the board has
     * no such king.
     */
    boolean isInCheck(char color) {
        for (int ly = 0; ly < BOARD_SIZE; ly++) for (int lx = 0; lx < BOARD_SIZE; lx++) {
            if (("King"+color).equals(getCell(lx, ly)))
                return isSquareAttacked(lx, ly, opponentOf(color));
        }
        return false;
    }

    /**
     * Uses attack patterns instead of getValidMoves, so this test never recurses into move
     * filtering or castling, and it stops at the first attacker found.
     */
    private boolean isSquareAttacked(int lx, int ly, char byColor) {
        for (int ey = 0; ey < BOARD_SIZE; ey++) for (int ex = 0; ex < BOARD_SIZE; ex++) {
            String p = getCell(ex, ey);
            if (p == null || !p.endsWith(String.valueOf(byColor))) continue;
            if (attacks(p, ex, ey, lx, ly)) return true;
        }
        return false;
    }

    /**
     * Whether piece p standing on (ex,ey) attacks (tx,ty); whatever occupies the target does not
     * matter. A Queen is tested as a rook and a bishop of the same color.
     */
    private boolean attacks(String p, int ex, int ey, int tx, int ty) {
        char color = p.charAt(p.length() - 1);
        return switch (p.substring(0, p.length()-1)) {
            // A pawn attacks only the two forward diagonal squares, whether or not they are
            // occupied, which is what the king-safety and castling tests need.
            case "Pawn" -> ty == ey + (color=='W' ? 1 : -1) && (tx == ex+1 || tx == ex-1);
            case "Rook" -> isPathClear(ex,ey,1,0,tx,ty)||isPathClear(ex,ey,-1,0,tx,ty)||isPathClear(ex,ey,0,1,tx,ty)||isPathClear(ex,ey,0,-1,tx,ty);
            case "Bishop" -> isPathClear(ex,ey,1,1,tx,ty)||isPathClear(ex,ey,1,-1,tx,ty)||isPathClear(ex,ey,-1,1,tx,ty)||isPathClear(ex,ey,-1,-1,tx,ty);
            case "Queen" -> attacks("Rook"+color,ex,ey,tx,ty) || attacks("Bishop"+color,ex,ey,tx,ty);
            case "Knight" -> { int ddx=Math.abs(ex-tx), ddy=Math.abs(ey-ty); yield (ddx==1&&ddy==2)||(ddx==2&&ddy==1); }
            case "King" -> Math.abs(ex-tx)<=1 && Math.abs(ey-ty)<=1;
            default -> false;
        };
    }

    /**
     * True when walking from (ex,ey) by (dx,dy) reaches the target before any occupied square. The
     * target's own content is ignored because equality is tested first. E.g. from (0,0) toward
     * (0,5) with a piece on (0,3), the walk stops at (0,3) and returns false.
     */
    private boolean isPathClear(int ex, int ey, int dx, int dy, int tx, int ty) {
        int nx = ex+dx, ny = ey+dy;
        while (inBounds(nx, ny)) {
            if (nx == tx && ny == ty) return true;
            if (getCell(nx, ny) != null) return false;
            nx += dx; ny += dy;
        }
        return false;
    }

    // Plays the move on the board temporarily (including an en passant capture) and undoes it after testing for check.
    private boolean wouldBeInCheck(int lx, int ly, int tx, int ty, char color) {
        String moving = cells[toIndex(lx, ly)], captured = cells[toIndex(tx, ty)];
        // A pawn changing file onto an empty square can only be an en passant capture, and the
        // captured pawn stands on (tx, ly), beside the mover's start square.
        boolean enPassant = moving != null && moving.startsWith("Pawn") && lx != tx && captured == null;
        int epIdx = -1;
        String epPiece = null;
        if (enPassant) {
            epIdx = toIndex(tx, ly);
            epPiece = cells[epIdx];
            cells[epIdx] = null;
        }
        cells[toIndex(tx, ty)] = moving;
        cells[toIndex(lx, ly)] = null;
        boolean res = isInCheck(color);
        // Undoing in this order puts the mover, the captured piece and the en passant pawn back,
        // so cells match the state before the test.
        cells[toIndex(lx, ly)] = moving;
        cells[toIndex(tx, ty)] = captured;
        if (enPassant) cells[epIdx] = epPiece;
        return res;
    }

    /**
     * Copies the move list and replaces the highlight list without removing the entities already
     * in it from the world.
     */
    void setSelection(int lx, int ly, List<int[]> moves, List<Entity> highlights) {
        selectedLx = lx;
        selectedLy = ly;
        validMovesCache = new ArrayList<>(moves);
        selectionHighlights.clear();
        selectionHighlights.addAll(highlights);
    }

    void clearSelection() {
        selectedLx = selectedLy = -1;
        validMovesCache.clear();
        selectionHighlights.forEach(Entity::remove);
        selectionHighlights.clear();
    }

    /**
     * Applies a move without checking its legality. The order is: clear the en passant target,
     * remove an en passant victim, move the castling rook, move the piece, update castling flags,
     * set a new en passant target, then either stop for promotion or pass the turn.
     */
    public void movePiece(int fx, int fy, int tx, int ty, JavaPlugin plugin, ItemFrame frame, Player player) {
        String moving = getCell(fx, fy);
        if (moving == null) return;
        char color = moving.charAt(moving.length() - 1);
        enPassantTarget = null;

        // Must be tested before any cell changes, because it relies on the target square still
        // being empty.
        boolean isEnPassant = moving.startsWith("Pawn") && fx != tx && isEmptySquare(tx, ty);
        List<Entity> deferredRemoval = new ArrayList<>();
        if (isEnPassant) {
            // The victim's entities go into deferredRemoval instead of being removed at once, so
            // they are passed along with the moving piece's animation.
            List<Entity> epEnt = pawnEntities.remove(toIndex(tx, fy));
            if (epEnt != null) deferredRemoval.addAll(epEnt);
            setCell(tx, fy, null);
        }

        // A king moving two files is castling; the rook then goes from x=7 to x=5 or from x=0 to
        // x=3 in the same row.
        boolean isCastling = moving.startsWith("King") && Math.abs(tx - fx) == 2;
        if (isCastling) {
            boolean kingSide = tx > fx;
            int rookFromX = kingSide ? 7 : 0, rookToX = kingSide ? 5 : 3;
            String rook = getCell(rookFromX, fy);
            // The offset is computed from the frame's rotation and border before the board
            // changes.
            double[] rDelta = getMoveOffset(frame, rookFromX, fy, rookToX, fy);
            List<Entity> rookEnts = pawnEntities.remove(toIndex(rookFromX, fy));
            setCell(rookFromX, fy, null);
            setCell(rookToX, fy, rook);
            // Existing rook entities slide to the new square; if none are tracked, new ones are
            // spawned there.
            if (rookEnts != null && !rookEnts.isEmpty()) {
                SvgPawnSpawner.slideEntities(plugin, rookEnts, rDelta[0], rDelta[1], null);
                pawnEntities.put(toIndex(rookToX, fy), rookEnts);
            } else {
                pawnEntities.put(toIndex(rookToX, fy), spawnPieceEntities(plugin, frame, rookToX, fy, rook));
            }
        }

        double[] delta = getMoveOffset(frame, fx, fy, tx, ty);
        boolean knight = moving.startsWith("Knight");
        List<Entity> pieceEnts = pawnEntities.remove(toIndex(fx, fy));
        // Both entries are removed before the moving piece is re-added under the target index, so
        // the captured piece's entity list is not lost by being overwritten in the map.
        List<Entity> targetEnts = pawnEntities.remove(toIndex(tx, ty));
        if (targetEnts != null) deferredRemoval.addAll(targetEnts);
        setCell(fx, fy, null);
        setCell(tx, ty, moving);
        if (pieceEnts != null && !pieceEnts.isEmpty()) {
            // Knights hop and play a placement sound at the target square; other pieces slide.
            // Captured entities are handed to either animation.
            if (knight) SvgPawnSpawner.hopEntities(plugin, pieceEnts, delta[0], delta[1], deferredRemoval, 1.0, PieceSounds.PIECE_PLACE_VOLUME, getSquareLocation(frame, tx, ty));
            else SvgPawnSpawner.slideEntities(plugin, pieceEnts, delta[0], delta[1], deferredRemoval);
            pawnEntities.put(toIndex(tx, ty), pieceEnts);
        } else {
            // With no tracked entities for the mover, captured entities are removed at once and
            // fresh ones are spawned on the target.
            deferredRemoval.forEach(Entity::remove);
            pawnEntities.put(toIndex(tx, ty), spawnPieceEntities(plugin, frame, tx, ty, moving));
        }

        if (moving.startsWith("King")) {
            if (color=='W') whiteKingMoved = true; else blackKingMoved = true;
        }
        // The rook's start file decides which flag is set; once set, castling on that side stays
        // blocked.
        if (moving.startsWith("Rook")) {
            if (color=='W') {
                if (fx==0) whiteARookMoved = true; else if (fx==7) whiteHRookMoved = true;
            } else {
                if (fx==0) blackARookMoved = true; else if (fx==7) blackHRookMoved = true;
            }
        }
        if (moving.startsWith("Pawn") && Math.abs(ty - fy) == 2) {
            // The target is the midpoint of the two-step move; e.g. (4,1)->(4,3) gives (4,2).
            enPassantTarget = new int[]{tx, (fy + ty) / 2};
        }

        boolean promo = moving.startsWith("Pawn") && ((color=='W' && ty==7) || (color=='B' && ty==0));
        // The turn is not passed and the game state is not recomputed here; saving keeps the
        // pending promotion across a reload until promote finishes the move.
        if (promo) {
            pendingPromotion = new int[]{tx,ty};
            clearSelection();
            saveState(frame);
            return;
        }

        clearSelection();
        // The turn passes before updateGameState so that check and mate are judged for the side
        // now to move.
        currentPlayer = opponentOf(currentPlayer);
        updateGameState(player, frame);
        // Runs after updateGameState so that a third repetition can override the state with
        // STALEMATE.
        checkThreefold(frame);
        saveState(frame);
    }

    /**
     * pieceType is a bare name such as "Queen"; the color comes from the waiting pawn. The pawn's
     * entities are replaced by newly spawned ones, then the turn ends the same way as in
     * movePiece.
     */
    public void promote(String pieceType, JavaPlugin plugin, ItemFrame frame, Player player) {
        if (pendingPromotion == null) return;
        int lx = pendingPromotion[0], ly = pendingPromotion[1];
        String cell = getCell(lx, ly);
        if (cell == null) return;
        char color = cell.charAt(cell.length() - 1);
        String newPiece = pieceType + color;
        clearEntitiesAt(lx, ly);
        setCell(lx, ly, newPiece);
        pawnEntities.put(toIndex(lx, ly), spawnPieceEntities(plugin, frame, lx, ly, newPiece));
        pendingPromotion = null;
        currentPlayer = opponentOf(currentPlayer);
        updateGameState(player, frame);
        checkThreefold(frame);
        saveState(frame);
    }

    private void clearEntitiesAt(int lx, int ly) {
        List<Entity> entities = pawnEntities.remove(toIndex(lx, ly));
        if (entities != null) entities.forEach(Entity::remove);
    }

    /**
     * Returns the x and z distance between the two cell centers (z taken as from minus to),
     * rotated by the frame's board rotation.
     */
    private double[] getMoveOffset(ItemFrame frame, int fx, int fy, int tx, int ty) {
        int rot = Main.getBoardRotation(frame), border = Main.getBoardBorder(frame);
        double fromX = BoardFrame.cellCenter(fx, BOARD_SIZE, border), fromZ = BoardFrame.cellCenter(fy, BOARD_SIZE, border);
        double toX   = BoardFrame.cellCenter(tx, BOARD_SIZE, border), toZ   = BoardFrame.cellCenter(ty, BOARD_SIZE, border);
        return BoardFrame.rotatePoint(toX - fromX, fromZ - toZ, rot);
    }

    /**
     * Gives the world location of a cell center lifted 0.040 above the frame; movePiece uses it as
     * the position for a knight's landing sound.
     */
    private Location getSquareLocation(ItemFrame frame, int lx, int ly) {
        int rot = Main.getBoardRotation(frame), border = Main.getBoardBorder(frame);
        double[] offset = BoardFrame.rotatePoint(
                BoardFrame.cellCenter(lx, BOARD_SIZE, border) - 0.5,
                BoardFrame.cellCenter(ly, BOARD_SIZE, border) - 0.5, rot);
        Location loc = frame.getLocation();
        return new Location(loc.getWorld(), loc.getX() + offset[0], loc.getY() + 0.040, loc.getZ() + offset[1]);
    }

    /**
     * No legal moves gives checkmate when in check (the winner is the other side) or stalemate
     * otherwise; check with moves gives CHECK. The player parameter is not read here.
     */
    private void updateGameState(Player player, ItemFrame frame) {
        boolean inCheck = isInCheck(currentPlayer);
        boolean hasMoves = hasAnyLegalMove();
        if (inCheck && !hasMoves) {
            gameState = GameState.CHECKMATE;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("chess.checkmate", "winner", colorName(opponentOf(currentPlayer))));
        } else if (!inCheck && !hasMoves) {
            gameState = GameState.STALEMATE;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("chess.stalemate"));
        } else if (inCheck) {
            gameState = GameState.CHECK;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("chess.sideInCheck", "player", colorName(currentPlayer)));
        } else {
            gameState = GameState.ONGOING;
        }
    }

    private static String colorName(char color) { return Messages.getPlain(color == 'W' ? "colors.white" : "colors.black"); }

    /**
     * Returns at the first piece of the side to move that has any legal move.
     */
    private boolean hasAnyLegalMove() {
        for (int ly = 0; ly < BOARD_SIZE; ly++) for (int lx = 0; lx < BOARD_SIZE; lx++) {
            String cell = getCell(lx, ly);
            if (cell == null || !cell.endsWith(String.valueOf(currentPlayer))) continue;
            if (!getValidMoves(lx, ly).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Converts to board coordinates, then mirrors black pieces on both axes and turns them with
     * yaw 2. E.g. a black piece at (0,7) maps to c={0,0} and then to (7,7); a white piece at (0,0)
     * maps to (0,7).
     */
    List<Entity> spawnPieceEntities(JavaPlugin plugin, ItemFrame frame, int lx, int ly, String pieceType) {
        int[] c = toBoardCoords(lx, ly, BOARD_SIZE);
        boolean black = pieceType.endsWith("B");
        int boardX = black ? (BOARD_SIZE-1)-c[0] : c[0], boardZ = black ? (BOARD_SIZE-1)-c[1] : c[1];
        int yaw = black ? 2 : 0;
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String set = pdc.get(Main.CHESS_PAWN_SET_KEY, PersistentDataType.STRING);
        if (set == null || set.isBlank()) set = "Default";
        // The set name comes from the frame and falls back to "Default" when missing or blank.
        String texturePath = "Images/Pawn/Chess/" + set + "/" + pieceType + ".svg";
        // If the chosen set has no such texture in the plugin jar or the data folder, the Default
        // set is used, thickness included, and stored on the frame for later spawns.
        if (plugin.getClass().getClassLoader().getResource(texturePath) == null && !new File(plugin.getDataFolder(), texturePath).exists()) {
            texturePath = "Images/Pawn/Chess/Default/" + pieceType + ".svg";
            set = "Default";
            pdc.set(Main.CHESS_PAWN_SET_KEY, PersistentDataType.STRING, set);
        }
        // A missing value counts as 1, so pieces stand vertical unless 0 was stored.
        boolean vertical = pdc.getOrDefault(Main.CHESS_VERTICAL_PAWNS_KEY, PersistentDataType.BYTE, (byte)1) != 0;
        float thickness = PawnSettings.loadThickness(plugin, "Images/Pawn/Chess/" + set, 1.0F);
        return SvgPawnSpawner.spawnPawn(plugin, frame, boardX, boardZ, BOARD_SIZE, BOARD_SIZE, texturePath, yaw, vertical, thickness);
    }

    /**
     * Flips the row: with size 8, ly 0 becomes 7 and ly 7 becomes 0.
     */
    static int[] toBoardCoords(int lx, int ly, int size) { return new int[]{lx, (size-1)-ly}; }

    /**
     * Removes the tracked entities (and the selection) plus the board's displays through Main,
     * then spawns one entity list for each occupied cell.
     */
    public void rebuildDisplays(JavaPlugin plugin, ItemFrame frame) {
        clearAllEntities();
        Main.removePawnDisplaysForBoard(frame);
        for (int ly = 0; ly < BOARD_SIZE; ly++) for (int lx = 0; lx < BOARD_SIZE; lx++) {
            String cell = getCell(lx, ly);
            // ly*BOARD_SIZE+lx is the same index toIndex gives.
            if (cell != null) pawnEntities.put(ly*BOARD_SIZE+lx, spawnPieceEntities(plugin, frame, lx, ly, cell));
        }
    }

    /**
     * Cells are stored as 64 comma-separated fields, empty for null. The six flag characters are
     * ordered white king, black king, white a-rook, white h-rook, black a-rook, black h-rook. En
     * passant and promotion squares are stored as "x,y" or as empty text.
     */
    public void saveState(ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CELL_COUNT; i++) {
            if (i>0) sb.append(',');
            if (cells[i] != null) sb.append(cells[i]);
        }
        pdc.set(Main.CHESS_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        pdc.set(Main.CHESS_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(currentPlayer));
        String flags = (whiteKingMoved?"1":"0") + (blackKingMoved?"1":"0")
                + (whiteARookMoved?"1":"0") + (whiteHRookMoved?"1":"0")
                + (blackARookMoved?"1":"0") + (blackHRookMoved?"1":"0");
        pdc.set(Main.CHESS_STATE_FLAGS_KEY, PersistentDataType.STRING, flags);
        String ep = enPassantTarget == null ? "" : enPassantTarget[0]+","+enPassantTarget[1];
        pdc.set(Main.CHESS_STATE_EP_KEY, PersistentDataType.STRING, ep);
        String promo = pendingPromotion == null ? "" : pendingPromotion[0]+","+pendingPromotion[1];
        pdc.set(Main.CHESS_STATE_PROMOTION_KEY, PersistentDataType.STRING, promo);
        pdc.set(Main.CHESS_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE, (byte)aiMode);
        pdc.set(Main.CHESS_GAME_AI_DEPTH_KEY, PersistentDataType.INTEGER, aiDepth);
        pdc.set(Main.CHESS_GAME_AI_COLOR_KEY, PersistentDataType.STRING, String.valueOf(aiColor));
    }

    /**
     * If the cells string is missing or does not split into 64 fields, the method returns early
     * and the position from reset stays. Every other field overrides its default only when present
     * and well formed. It then recomputes the game state and clears selection and history.
     */
    void loadState(ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String cellsStr = pdc.get(Main.CHESS_STATE_CELLS_KEY, PersistentDataType.STRING);
        if (cellsStr == null) return;
        // The limit of -1 keeps trailing empty fields; without it a board whose last squares are
        // empty would split into fewer than 64 parts and be rejected.
        String[] split = cellsStr.split(",", -1);
        if (split.length != CELL_COUNT) return;
        for (int i = 0; i < split.length; i++) cells[i] = split[i].isEmpty() ? null : split[i];

        String turn = pdc.get(Main.CHESS_STATE_TURN_KEY, PersistentDataType.STRING);
        if (turn != null && !turn.isEmpty()) currentPlayer = turn.charAt(0);

        String flags = pdc.get(Main.CHESS_STATE_FLAGS_KEY, PersistentDataType.STRING);
        if (flags != null && flags.length() >= 6) {
            whiteKingMoved  = flags.charAt(0)=='1';
            blackKingMoved  = flags.charAt(1)=='1';
            whiteARookMoved = flags.charAt(2)=='1';
            whiteHRookMoved = flags.charAt(3)=='1';
            blackARookMoved = flags.charAt(4)=='1';
            blackHRookMoved = flags.charAt(5)=='1';
        }

        String ep = pdc.get(Main.CHESS_STATE_EP_KEY, PersistentDataType.STRING);
        if (ep != null && !ep.isEmpty()) {
            String[] parts = ep.split(",");
            // Integer.parseInt throws on non-numeric text, and that exception propagates out of
            // loadState.
            if (parts.length == 2) enPassantTarget = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        }

        String promo = pdc.get(Main.CHESS_STATE_PROMOTION_KEY, PersistentDataType.STRING);
        if (promo != null && !promo.isEmpty()) {
            String[] parts = promo.split(",");
            if (parts.length == 2) pendingPromotion = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        }

        Byte aiEnabled = pdc.get(Main.CHESS_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE);
        // The stored byte is clamped into 0..2 the same way as in configureAi.
        if (aiEnabled != null) aiMode = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, aiEnabled));
        Integer depth = pdc.get(Main.CHESS_GAME_AI_DEPTH_KEY, PersistentDataType.INTEGER);
        if (depth != null) aiDepth = depth;
        String colorStr = pdc.get(Main.CHESS_GAME_AI_COLOR_KEY, PersistentDataType.STRING);
        if (colorStr != null && !colorStr.isEmpty()) aiColor = colorStr.charAt(0);

        // Called with null player and frame.
        updateGameState(null, null);
        selectedLx = selectedLy = -1;
        validMovesCache = new ArrayList<>();
        selectionHighlights.clear();
        repetitionCounts.clear();
        aiRecentMoves.clear();
        // The loaded position counts as its first occurrence in two-AI mode.
        recordRepetition();
    }

    public static String moveKey(char color, int fx, int fy, int tx, int ty) {
        return color + ":" + fx + "," + fy + ">" + tx + "," + ty;
    }

    private void recordRepetition() {
        if (!isTwoAi()) return;
        String key = positionKey();
        repetitionCounts.put(key, repetitionCounts.getOrDefault(key, 0) + 1);
    }

    /**
     * Counts the position reached by the move just played; e.g. the start position is recorded
     * once at reset, and reaching it twice more brings the count to 3, which sets STALEMATE and
     * messages nearby players when a frame is given.
     */
    private boolean checkThreefold(ItemFrame frame) {
        if (!isTwoAi()) return false;
        String key = positionKey();
        int count = repetitionCounts.getOrDefault(key, 0) + 1;
        repetitionCounts.put(key, count);
        if (count < 3) return false;
        gameState = GameState.STALEMATE;
        if (frame != null) BoardFrame.messageNearbyPlayers(frame, Messages.get("chess.threefold"));
        return true;
    }

    // Side to move, castling flags, en passant square and board contents identify a position for repetition.
    private String positionKey() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(currentPlayer).append('|')
                .append(whiteKingMoved ? '1' : '0').append(blackKingMoved ? '1' : '0')
                .append(whiteARookMoved ? '1' : '0').append(whiteHRookMoved ? '1' : '0')
                .append(blackARookMoved ? '1' : '0').append(blackHRookMoved ? '1' : '0').append('|');
        if (enPassantTarget == null) sb.append("-|");
        else sb.append(enPassantTarget[0]).append(',').append(enPassantTarget[1]).append('|');
        // '.' marks an empty cell and ';' ends each cell, so boards that differ in any square give
        // different keys.
        for (String c : cells) sb.append(c == null ? '.' : c).append(';');
        return sb.toString();
    }

    /**
     * Both return copies, so callers cannot change the game's arrays.
     */
    public String[] getCells() { return Arrays.copyOf(cells, cells.length); }
    public int[] getEnPassantTarget() { return enPassantTarget == null ? null : enPassantTarget.clone(); }
    public boolean isWhiteKingMoved() { return whiteKingMoved; }
    public boolean isBlackKingMoved() { return blackKingMoved; }
    public boolean isWhiteARookMoved() { return whiteARookMoved; }
    public boolean isWhiteHRookMoved() { return whiteHRookMoved; }
    public boolean isBlackARookMoved() { return blackARookMoved; }
    public boolean isBlackHRookMoved() { return blackHRookMoved; }

    /**
     * Removes every piece entity and the selection highlights from the world while leaving cells
     * and turn unchanged; rebuildDisplays relies on this before respawning.
     */
    void clearAllEntities() {
        pawnEntities.values().forEach(entities -> entities.forEach(Entity::remove));
        pawnEntities.clear();
        clearSelection();
    }
}
