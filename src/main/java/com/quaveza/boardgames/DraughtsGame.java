/*
 * Keeps one draughts game for each item frame and drives it from start to finish. The board is a
 * flat array of cell strings, and legal moves are built from it with mandatory capture:
 * international play demands the longest capture chain, English play accepts any capture. A chosen
 * jump sequence is played one step at a time through the Bukkit scheduler, with the model updated
 * at each step. When the sequence ends, the turn passes, the result is checked and everything is
 * written to the frame's persistent data container. Instances are cached by frame UUID and rebuilt
 * from that container on first access.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the model, the selection caches, the AI settings and the display entities for one board,
 * so every frame needs its own instance.
 */
public class DraughtsGame {

    // ---- Stan ----
    private String variant      = "international";
    /**
     * Defaults to 10 and is set again from the variant by startNewGame and loadState: 8 for
     * English, 10 otherwise.
     */
    private int    boardSize    = 10;
    /**
     * Indexed as y * boardSize + x. Colour comes only from the "White" prefix, so any other
     * non-null string counts as black, and a "Queen" suffix marks a king.
     */
    private String[] cells;                         // size×size, null = puste, "White" / "BlackQueen" itd.
    /**
     * Changed from this default by startNewGame through firstPlayerOf, and by loadState only when
     * a stored turn exists.
     */
    private char   currentPlayer = 'B';
    private GameState gameState  = GameState.ONGOING;
    /**
     * While true, getLegalMoves returns nothing, so no moves can be generated in the middle of an
     * animated sequence.
     */
    private boolean isAnimating  = false;
    /**
     * Each scheduled animation step carries the value current when it started and stops once
     * startNewGame or loadState has raised it, so a reset cancels pending steps.
     */
    private int     generation   = 0;
    /**
     * Goes back to 0 after a move containing any capture and otherwise rises by one;
     * updateGameState compares it with getNoCaptureLimit.
     */
    private int     noCaptureMoveCount = 0;

    // ---- Selekcja pionka ----
    private final List<Entity>       selectionHighlights = new ArrayList<>();
    /**
     * -1 in both means nothing is selected; hasSelection tests only the x value.
     */
    private int  selectedLx = -1, selectedLy = -1;
    /**
     * Holds {x, y} target squares, which isValidMoveTarget scans one by one.
     */
    private List<int[]>       validMovesCache     = new ArrayList<>();
    // validSequencesCache: każdy element to lista skoków [fromX,fromY,toX,toY,captX,captY] na jedną ścieżkę
    private List<List<int[]>> validSequencesCache = new ArrayList<>();

    // ---- AI ----
    static final int AI_MODE_TWO_PLAYERS = 0;
    /**
     * configureAi and loadState clamp any stored mode into the range 0 to 2.
     */
    static final int AI_MODE_ONE_PLAYER  = 1;
    static final int AI_MODE_TWO_AI      = 2;
    private int     aiMode    = AI_MODE_TWO_PLAYERS;
    /**
     * Stored and restored without any range check.
     */
    private int     aiDepth   = 2;
    /**
     * Holds the colour the AI plays in one-player mode, the opposite of the colour the human
     * picked.
     */
    private char    aiColor   = 'W';
    /**
     * Oldest entries are dropped once more than AI_RECENT_POSITION_LIMIT keys are held, so at most
     * 12 positions stay.
     */
    private final List<String> aiRecentPositions = new ArrayList<>();
    private static final int AI_RECENT_POSITION_LIMIT = 12;

    // ---- Wizualizacja pionków ----
    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();

    // Animacja
    private static final double CAPTURE_ARC_HEIGHT_MULT = 0.35;
    /**
     * Delays in server ticks between animation steps, with capture hops given a little longer than
     * slides.
     */
    private static final long SEQ_SIMPLE_STEP_DELAY  = 8L;
    private static final long SEQ_CAPTURE_STEP_DELAY = 10L;
    /**
     * Multiplies pawn thickness for queens in spawnPawnDisplays.
     */
    static final float QUEEN_THICKNESS_MULT = 2.0f;

    // ---- Globalna mapa gier ----
    private static final Map<UUID, DraughtsGame> games = new HashMap<>();

    /**
     * Private, so instances come only from getForFrame.
     */
    private DraughtsGame() {}

    /**
     * computeIfAbsent runs loadState only on the first request for a frame UUID; later calls
     * return the cached instance without rereading the frame's data.
     */
    public static DraughtsGame getForFrame(ItemFrame frame) {
        return games.computeIfAbsent(frame.getUniqueId(), id -> {
            DraughtsGame g = new DraughtsGame();
            g.loadState(frame);
            return g;
        });
    }

    /**
     * Drops the cached instance, so the next getForFrame rebuilds it from the frame's stored data.
     */
    public static void removeGame(UUID id) { games.remove(id); }

    // ---- Inicjalizacja ----

    public void startNewGame(ItemFrame frame) {
        PersistentDataContainer c = frame.getPersistentDataContainer();
        // Only "english" or "international" is accepted; anything else leaves the current variant
        // field unchanged.
        String v = c.get(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING);
        if (v != null && (v.equals("english") || v.equals("international")))
            variant = v;

        boardSize    = variant.equals("english") ? 8 : 10;
        cells        = new String[boardSize * boardSize];
        // English play starts with Black, international with White.
        currentPlayer = firstPlayerOf(variant);
        gameState    = GameState.ONGOING;
        isAnimating  = false;
        // Raising the generation makes any still-scheduled animation step of the previous game
        // return at once.
        generation++;
        noCaptureMoveCount = 0;
        aiRecentPositions.clear();
        selectedLx = -1; selectedLy = -1;
        // Fresh lists are created here rather than clearing the old ones.
        validMovesCache = new ArrayList<>(); validSequencesCache = new ArrayList<>();

        // Ustaw pionki startowe
        if (variant.equals("english")) {
            // Biały: wiersze 0-2, ciemne pola
            for (int y = 0; y <= 2; y++)
                for (int x = 0; x < 8; x++)
                    if ((x + y) % 2 == 0) cells[y * 8 + x] = "White";
            // Czarny: wiersze 5-7, ciemne pola
            for (int y = 5; y <= 7; y++)
                for (int x = 0; x < 8; x++)
                    if ((x + y) % 2 == 0) cells[y * 8 + x] = "Black";
        } else {
            // 10×10: biały 0-3, czarny 6-9
            for (int y = 0; y <= 3; y++)
                for (int x = 0; x < 10; x++)
                    if ((x + y) % 2 == 0) cells[y * 10 + x] = "White";
            // Both sides fill the dark squares where x + y is even: 4 rows × 5 squares gives 20
            // pieces each on 10×10, and 3 rows × 4 gives 12 on 8×8.
            for (int y = 6; y <= 9; y++)
                for (int x = 0; x < 10; x++)
                    if ((x + y) % 2 == 0) cells[y * 10 + x] = "Black";
        }
    }

    // ---- Gettery / settery ----

    public char    getCurrentPlayer() { return currentPlayer; }
    public GameState getGameState()   { return gameState; }
    String           getVariant()     { return variant; }
    public int       getBoardSize()   { return boardSize; }
    boolean          isAiEnabled()    { return aiMode != AI_MODE_TWO_PLAYERS; }
    public boolean   isAiVsAi()      { return aiMode == AI_MODE_TWO_AI; }
    /**
     * In AI-versus-AI mode every turn is an AI turn; in one-player mode only turns of aiColor are.
     */
    public boolean isAiTurn() {
        return isAiVsAi() || (aiMode == AI_MODE_ONE_PLAYER && currentPlayer == aiColor);
    }
    public int       getAiDepth()     { return aiDepth; }
    /**
     * In AI-versus-AI mode the AI plays whichever side is to move.
     */
    public char      getAiPlayerColor() { return isAiVsAi() ? currentPlayer : aiColor; }

    /**
     * Returns a copy, so callers cannot change the cycle history.
     */
    public List<String> getRecentPositions() {
        return new ArrayList<>(aiRecentPositions);
    }
    public boolean hasSelection()     { return selectedLx != -1; }
    public int     getSelectedLx()    { return selectedLx; }
    public int     getSelectedLy()    { return selectedLy; }
    boolean        isAnimating()      { return isAnimating; }
    void           setAnimating(boolean v) { isAnimating = v; }

    public void configureAi(int mode, int depth, char playerColor) {
        // The mode is clamped to 0 to 2; the depth is taken as given.
        aiMode    = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, mode));
        aiDepth   = depth;
        // Example: a human choosing 'W' gets an AI playing 'B'; any character other than 'W' gives
        // an AI playing 'W'.
        aiColor   = (playerColor == 'W') ? 'B' : 'W';
        aiRecentPositions.clear();
    }

    /** Zapamiętuje po wykonanym ruchu pełny stan planszy dla wykrywania cykli AI. */
    public void recordPosition() {
        // The key includes the side to move, so the same layout with a different player to move
        // counts as a different position.
        String key = buildPositionKey();
        aiRecentPositions.add(key);
        while (aiRecentPositions.size() > AI_RECENT_POSITION_LIMIT) {
            aiRecentPositions.remove(0);
        }
    }

    /** Pełny klucz pozycji: gracz + rozmiar + wariant + wszystkie pola. */
    private String buildPositionKey() {
        // The capacity is only a size estimate; the builder grows as needed.
        StringBuilder sb = new StringBuilder(cells.length * 4 + 20);
        sb.append(currentPlayer).append('|')
          .append(boardSize).append('|')
          .append(variant).append('|');
        // Empty cells are written as "." and every cell ends with ';', so keys can be compared as
        // whole strings.
        for (String c : cells) sb.append(c == null ? "." : c).append(';');
        return sb.toString();
    }

    /**
     * Linear scan of the targets stored by the last setSelection.
     */
    public boolean isValidMoveTarget(int lx, int ly) {
        for (int[] m : validMovesCache)
            if (m[0] == lx && m[1] == ly) return true;
        return false;
    }

    /**
     * Copies the sequences and targets into lists owned by this object, so clearSelection can
     * later empty them in place.
     */
    void setSelection(int lx, int ly, List<List<int[]>> seqs, List<int[]> targets, List<Entity> highlights) {
        selectedLx = lx; selectedLy = ly;
        validSequencesCache = new ArrayList<>(seqs);
        validMovesCache     = new ArrayList<>(targets);
        selectionHighlights.clear();
        selectionHighlights.addAll(highlights);
    }

    /**
     * Szuka sekwencji skoków kończącej się na polu (lx, ly).
     * Gdy jedno pole docelowe ma wiele sekwencji, zwraca pierwszą dopasowaną ścieżkę.
     */
    List<int[]> findSequence(int targetLx, int targetLy) {
        // When several capture paths end on one square, the first in the order
        // collectCaptureSequences produced them wins.
        for (List<int[]> seq : validSequencesCache) {
            int[] last = seq.get(seq.size() - 1);
            if (last[2] == targetLx && last[3] == targetLy) return seq;
        }
        return null;
    }

    /**
     * Removes the highlight entities from the world, not only from the list.
     */
    void clearSelection() {
        selectedLx = -1; selectedLy = -1;
        validMovesCache.clear(); validSequencesCache.clear();
        selectionHighlights.forEach(Entity::remove);
        selectionHighlights.clear();
    }

    // ---- Operacje na planszy ----

    public String getCellAt(int x, int y) {
        // Off-board coordinates read as null, the same as an empty square.
        int idx = cellIndex(x, y);
        return idx >= 0 ? cells[idx] : null;
    }

    private void setCell(int x, int y, String v) {
        int idx = cellIndex(x, y);
        if (idx >= 0) cells[idx] = v;
    }

    /**
     * Returns -1 for off-board coordinates, which getCellAt and setCell treat as "no cell".
     */
    private int cellIndex(int x, int y) {
        if (!isOnBoard(x, y)) return -1;
        return y * boardSize + x;
    }

    boolean isOnBoard(int x, int y) {
        return x >= 0 && x < boardSize && y >= 0 && y < boardSize;
    }

    /**
     * Uses the same even x + y rule that places the starting pieces.
     */
    boolean isDarkSquare(int x, int y) {
        return isOnBoard(x, y) && (x + y) % 2 == 0;
    }

    // ---- Statyczne helpery ----

    public static char colorOf(String cell) {
        // Only the "White" prefix is tested, so every other string is treated as black.
        return cell.startsWith("White") ? 'W' : 'B';
    }

    private static char opponentOf(char p) {
        return p == 'W' ? 'B' : 'W';
    }

    private static char firstPlayerOf(String variant) {
        return "english".equals(variant) ? 'B' : 'W';
    }

    // ---- Logika ruchów ----

    /**
     * Zwraca listę możliwych sekwencji skoków/ruchów dla pionka na (x, y).
     * Każdy element listy to lista skoków; każdy skok to int[]{fromX, fromY, toX, toY, captX, captY}.
     */
    public List<List<int[]>> getLegalMoves(int x, int y) {
        // No moves come back for an empty square, an opponent's piece, or while an animation is
        // running.
        String cell = getCellAt(x, y);
        if (cell == null) return List.of();
        char color = colorOf(cell);
        if (color != currentPlayer) return List.of();
        if (isAnimating) return List.of();

        boolean isInternational = "international".equals(variant);
        // Longest capture chain reachable by any piece of the mover's colour; 0 means no capture
        // exists anywhere, so plain steps are allowed.
        int maxDepth      = maxCaptureDepth(color, cells, boardSize, variant);

        if (maxDepth > 0) {
            // Bicia dostępne — zwracamy tylko sekwencje bicia
            boolean isQueen = cell.endsWith("Queen");
            // Queen status is fixed for the whole chain, so a man reaching the far row mid-capture
            // keeps capturing as a man.
            int myDepth = captureDepth(cells, x, y, color, isQueen,
                new HashSet<>(), new HashSet<>(), boardSize, variant);
            // Międzynarodowe: obowiązek bicia maksymalnego; angielskie: dowolne bicie
            if (isInternational && myDepth < maxDepth) return List.of();
            // In English play any piece able to capture may do so, but pieces with no capture are
            // blocked while any capture exists.
            if (!isInternational && myDepth == 0) return List.of();

            List<List<int[]>> result = new ArrayList<>();
            // Works on a clone so the simulated jumps never touch the live board. The
            // onlyMaxLength flag keeps only full-length chains in international play.
            collectCaptureSequences(cells.clone(), x, y, cell, new ArrayList<>(),
                new HashSet<>(), new HashSet<>(), result, isInternational, maxDepth);
            return result;
        }

        // Brak bić — zwracamy zwykłe kroki
        List<int[]> simple = findSimpleSteps(x, y, cell);
        List<List<int[]>> result = new ArrayList<>();
        for (int[] s : simple)
            result.add(new ArrayList<>(List.of(new int[]{x, y, s[0], s[1], -1, -1})));
        return result;
    }

    private void collectCaptureSequences(String[] sim, int x, int y, String piece,
            List<int[]> path, Set<Integer> captured, Set<Integer> visited,
            List<List<int[]>> result, boolean onlyMaxLength, int targetDepth) {
        char color = colorOf(piece);
        boolean queen = piece.endsWith("Queen");
        // Each result is {landX, landY, capturedX, capturedY}; captured squares and earlier
        // landings are passed so they can be excluded.
        List<int[]> captures = DraughtsGame.findCaptures(sim, x, y, color, queen, captured, visited, boardSize, variant);

        // A chain ends only when no further capture exists, so English sequences also continue
        // until capturing stops.
        if (captures.isEmpty()) {
            // With onlyMaxLength set, shorter dead-end branches are discarded; for example, with
            // targetDepth 3 a path of 2 jumps is dropped.
            if (!onlyMaxLength || path.size() == targetDepth) {
                // The path is copied because the same list is reused and shrunk while
                // backtracking.
                result.add(new ArrayList<>(path));
            }
            return;
        }

        for (int[] cap : captures) {
            int lx = cap[0], ly = cap[1], cx = cap[2], cy = cap[3];
            int capIdx  = cy * boardSize + cx;
            int landIdx = ly * boardSize + lx;

            // Each recorded jump has six values: from, to and the captured square.
            path.add(new int[]{x, y, lx, ly, cx, cy});

            // Fresh sets for each branch keep sibling branches independent.
            Set<Integer> nc = new HashSet<>(captured); nc.add(capIdx);
            Set<Integer> nv = new HashSet<>(visited);  nv.add(landIdx);

            // The captured piece stays on the simulated board and is only added to the captured
            // set, where findCaptures treats it as a wall that cannot be jumped again.
            String[] nsim = sim.clone();
            nsim[y * boardSize + x]  = null;
            nsim[landIdx]            = piece;

            collectCaptureSequences(nsim, lx, ly, piece, path, nc, nv, result, onlyMaxLength, targetDepth);

            // Backtracks so the next capture option starts from the same prefix.
            path.remove(path.size() - 1);
        }
    }

    private List<int[]> findSimpleSteps(int x, int y, String cell) {
        List<int[]> moves = new ArrayList<>();
        char color     = colorOf(cell);
        boolean queen  = cell.endsWith("Queen");
        boolean intl   = "international".equals(variant);
        // White moves toward higher y and Black toward lower y.
        int forward    = (color == 'W') ? 1 : -1;
        int[][] dirs   = {{1,1},{1,-1},{-1,1},{-1,-1}};

        for (int[] d : dirs) {
            // Men step only forward; queens may step in all four directions.
            if (!queen && d[1] != forward) continue;
            // International queens slide over any number of empty squares; English queens move one
            // square like men.
            if (queen && intl) {
                // Damka międzynarodowa w ruchu prostym: dowolna liczba pól
                int nx = x + d[0], ny = y + d[1];
                while (isOnBoard(nx, ny) && getCellAt(nx, ny) == null) {
                    moves.add(new int[]{nx, ny});
                    nx += d[0]; ny += d[1];
                }
            } else {
                int nx = x + d[0], ny = y + d[1];
                if (isOnBoard(nx, ny) && getCellAt(nx, ny) == null)
                    moves.add(new int[]{nx, ny});
            }
        }
        return moves;
    }

    // ---- Statyczne helpery logiczne ----

    static List<int[]> findCaptures(String[] sim, int x, int y, char color, boolean queen,
            Set<Integer> captured, Set<Integer> visited, int size, String variant) {
        List<int[]> caps = new ArrayList<>();
        boolean intl = "international".equals(variant);
        int[][] dirs = {{1,1},{1,-1},{-1,1},{-1,-1}};
        int forward  = (color == 'W') ? 1 : -1;

        for (int[] d : dirs) {
            if (queen && intl) {
                // Damka międzynarodowa: skok zdalny — szukaj jednego wroga, lądowanie na każdym wolnym po nim
                int cx = x + d[0], cy = y + d[1];
                boolean found = false;
                int foundX = -1, foundY = -1;
                while (cx >= 0 && cx < size && cy >= 0 && cy < size) {
                    int idx = cy * size + cx;
                    String c = sim[idx];
                    boolean isCap  = captured.contains(idx);
                    boolean isVis  = visited.contains(idx);
                    // An already captured square blocks the line; an empty square after the single
                    // enemy is a landing unless it was landed on before in this chain.
                    if (c == null || isCap) {
                        if (isCap) break; // już zbite — ściana
                        // A visited square is skipped as a landing, but scanning continues past
                        // it.
                        if (found && !isVis) caps.add(new int[]{cx, cy, foundX, foundY});
                    } else if (colorOf(c) == color) {
                        break; // własny pion
                    } else {
                        // Two enemies in a row on one line cannot be captured.
                        if (found) break; // drugi wróg
                        found = true; foundX = cx; foundY = cy;
                    }
                    cx += d[0]; cy += d[1];
                }
            } else {
                // Only English men are limited to forward captures.
                if (!queen && !intl && d[1] != forward) continue;
                int mx = x + d[0], my = y + d[1];
                int lx = x + 2*d[0], ly = y + 2*d[1];
                // Both the jumped square and the landing square must be on the board.
                if (!isInBounds(mx, my, size) || !isInBounds(lx, ly, size)) continue;
                int mi = my * size + mx, li = ly * size + lx;
                String mc = sim[mi];
                if (mc == null || captured.contains(mi)) continue;
                if (colorOf(mc) == color) continue;
                // The landing must be empty and not already used in this chain.
                if (sim[li] != null || visited.contains(li)) continue;
                caps.add(new int[]{lx, ly, mx, my});
            }
        }
        return caps;
    }

    private static boolean isInBounds(int x, int y, int size) {
        return x >= 0 && x < size && y >= 0 && y < size;
    }

    /**
     * Scans every piece of the given colour and keeps the longest chain found.
     */
    static int maxCaptureDepth(char color, String[] sim, int size, String variant) {
        int best = 0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                String c = sim[y * size + x];
                if (c == null || colorOf(c) != color) continue;
                best = Math.max(best, captureDepth(sim, x, y, color, c.endsWith("Queen"),
                    new HashSet<>(), new HashSet<>(), size, variant));
            }
        return best;
    }

    /**
     * Counts the longest chain by recursion: for a piece that captures once, then once more, then
     * stops, the result is 1 + (1 + 0) = 2.
     */
    static int captureDepth(String[] sim, int x, int y, char color, boolean queen,
            Set<Integer> captured, Set<Integer> visited, int size, String variant) {
        List<int[]> caps = findCaptures(sim, x, y, color, queen, captured, visited, size, variant);
        if (caps.isEmpty()) return 0;
        int best = 0;
        String cell = sim[y * size + x];
        for (int[] cap : caps) {
            int lx = cap[0], ly = cap[1], cx = cap[2], cy = cap[3];
            int ci = cy * size + cx, li = ly * size + lx;
            // Each branch clones the board and moves the piece to its landing square, so deeper
            // captures are looked for from there.
            String[] ns = sim.clone();
            ns[y * size + x] = null;
            ns[li]           = cell;
            Set<Integer> nc = new HashSet<>(captured); nc.add(ci);
            Set<Integer> nv = new HashSet<>(visited);  nv.add(li);
            best = Math.max(best, 1 + captureDepth(ns, lx, ly, color, queen, nc, nv, size, variant));
        }
        return best;
    }

    // ---- Wykonanie ruchu i animacja ----

    /**
     * Wykonuje ruch i animuje pionki sekwencja skoków.
     * Wywołuje callback po zakończeniu ruchu.
     */
    void animateMove(List<int[]> seq, int destX, int destY,
                     JavaPlugin plugin, ItemFrame frame, Player player, Runnable onComplete) {
        // The current generation is captured here, so a reset made while the steps run cancels the
        // rest.
        animateStep(seq, destX, destY, plugin, frame, player, onComplete, generation,
            containsCapture(seq));
    }

    private void animateStep(List<int[]> remaining, int destX, int destY,
                             JavaPlugin plugin, ItemFrame frame, Player player,
                             Runnable onComplete, int expectedGeneration, boolean captureMove) {
        // Steps that belong to a game since reset or reloaded stop here without changing anything.
        if (expectedGeneration != generation) return;
        if (remaining.isEmpty()) {
            // Sekwencja zakończona
            promoteToQueen(destX, destY, plugin, frame);
            // The turn passes before updateGameState runs, so the check is whether the new side to
            // move has any move.
            currentPlayer = opponentOf(currentPlayer);
            clearSelection();
            // Must be cleared before updateGameState, because hasAnyMove relies on getLegalMoves,
            // which returns nothing while animating and would otherwise report a loss.
            isAnimating = false;
            // A sequence with any capture resets the counter; a plain move adds one.
            noCaptureMoveCount = captureMove ? 0 : noCaptureMoveCount + 1;
            updateGameState(player, frame);
            // The state is saved only after the result is known, and onComplete runs last, after
            // everything is saved.
            saveState(frame);
            if (onComplete != null) onComplete.run();
            return;
        }

        int[] jump = remaining.get(0);
        int fromX = jump[0], fromY = jump[1], toX = jump[2], toY = jump[3];
        int capX = jump[4], capY = jump[5];
        // A captured x of -1 marks a plain step.
        boolean isCapture = capX >= 0;

        // Aktualizuj model
        String cell = cells[fromY * boardSize + fromX];
        cells[fromY * boardSize + fromX] = null;
        cells[toY   * boardSize + toX]   = cell;

        int fi = fromY * boardSize + fromX;
        int ti = toY   * boardSize + toX;
        // Display entities are re-keyed from the origin index to the target index to follow the
        // model.
        List<Entity> ents = pawnEntities.remove(fi);
        List<Entity> capEntities = null;
        if (isCapture) {
            // The captured piece leaves the model at this step, and its entities are handed to the
            // hop animation.
            cells[capY * boardSize + capX] = null;
            capEntities = pawnEntities.remove(capY * boardSize + capX);
        }

        double[] offset = computePawnOffset(frame, fromX, fromY, toX, toY);

        // If the moving piece has no display entities, captured ones are removed and a fresh
        // display is spawned at the target instead of animating.
        if (ents != null && !ents.isEmpty()) {
            if (isCapture) {
                SvgPawnSpawner.hopEntities(plugin, ents, offset[0], offset[1],
                    capEntities, CAPTURE_ARC_HEIGHT_MULT, PieceSounds.PIECE_PLACE_VOLUME);
            } else {
                SvgPawnSpawner.slideEntities(plugin, ents, offset[0], offset[1], capEntities);
            }
            pawnEntities.put(ti, ents);
        } else {
            if (capEntities != null) capEntities.forEach(Entity::remove);
            List<Entity> newEnts = spawnPawnDisplays(plugin, frame, toX, toY, cell);
            pawnEntities.put(ti, newEnts);
        }

        // Copied into a new list so the next step does not hold a view of the current list.
        List<int[]> rest = new ArrayList<>(remaining.subList(1, remaining.size()));
        long delay = isCapture ? SEQ_CAPTURE_STEP_DELAY : SEQ_SIMPLE_STEP_DELAY;
        // The next step runs after a delay of a few ticks, which paces multi-jump animations.
        Bukkit.getScheduler().runTaskLater(plugin, () ->
            animateStep(rest, destX, destY, plugin, frame, player, onComplete, expectedGeneration,
                captureMove), delay);
    }

    private boolean containsCapture(List<int[]> seq) {
        for (int[] jump : seq)
            if (jump.length > 4 && jump[4] >= 0) return true;
        return false;
    }

    /**
     * Rozpoczyna animowane wykonanie sekwencji ruchu; pusta lub null sekwencja jest ignorowana.
     */
    public void executeMove(List<int[]> seq, JavaPlugin plugin, ItemFrame frame, Player player,
                            Runnable onComplete) {
        // An empty or null sequence is ignored and leaves isAnimating unchanged.
        if (seq == null || seq.isEmpty()) return;
        // Setting this first blocks getLegalMoves until the final step clears it.
        isAnimating = true;
        // The destination is the landing square of the last jump.
        int[] last = seq.get(seq.size() - 1);
        animateMove(new ArrayList<>(seq), last[2], last[3], plugin, frame, player, onComplete);
    }

    /**
     * White crowns on row boardSize - 1 and Black on row 0; pieces that are already queens are
     * left alone.
     */
    private void promoteToQueen(int x, int y, JavaPlugin plugin, ItemFrame frame) {
        String cell = getCellAt(x, y);
        if (cell == null || cell.endsWith("Queen")) return;
        char color = colorOf(cell);
        boolean promotes = (color == 'W' && y == boardSize - 1)
                        || (color == 'B' && y == 0);
        if (!promotes) return;
        String newCell = color == 'W' ? "WhiteQueen" : "BlackQueen";
        cells[y * boardSize + x] = newCell;
        // Zaktualizuj wizualizację
        List<Entity> ents = pawnEntities.get(y * boardSize + x);
        // Existing entities are raised rather than respawned.
        if (ents != null) SvgPawnSpawner.raiseDisplays(ents);
    }

    private void updateGameState(Player player, ItemFrame frame) {
        // The no-capture draw is checked before anything else. For example, on 10×10 the 25th move
        // in a row without a capture ends the game as a draw even if moves remain.
        if (noCaptureMoveCount >= getNoCaptureLimit()) {
            gameState = GameState.DRAW;
            BoardFrame.messageNearbyPlayers(frame,
                Messages.get("draughts.drawNoCapture", "moves", noCaptureMoveCount));
            return;
        }
        // If the side to move has no legal move, that side loses and the opponent is announced as
        // the winner.
        boolean any = hasAnyMove();
        if (!any) {
            if (currentPlayer == 'W') {
                gameState = GameState.BLACK_WINS;
                BoardFrame.messageNearbyPlayers(frame,
                    Messages.get("game.winner", "winner", Messages.getPlain("colors.black")));
            } else {
                gameState = GameState.WHITE_WINS;
                BoardFrame.messageNearbyPlayers(frame,
                    Messages.get("game.winner", "winner", Messages.getPlain("colors.white")));
            }
        } else {
            gameState = GameState.ONGOING;
        }
    }

    private int getNoCaptureLimit() {
        // Limit ruchów bez bicia: 40 dla 8x8, 25 dla 10x10.
        return boardSize == 8 ? 40 : 25;
    }

    /**
     * Goes through getLegalMoves, so mandatory capture rules and the animation flag both apply.
     */
    private boolean hasAnyMove() {
        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++) {
                String c = cells[y * boardSize + x];
                if (c == null || colorOf(c) != currentPlayer) continue;
                if (!getLegalMoves(x, y).isEmpty()) return true;
            }
        return false;
    }

    // ---- Wizualizacja 3D ----

    /** Spawnuje displaye dla pojedynczego pionka na (lx, ly). */
    List<Entity> spawnPawnDisplays(JavaPlugin plugin, ItemFrame frame, int lx, int ly, String cell) {
        PersistentDataContainer c = frame.getPersistentDataContainer();
        // A missing or blank pawn set falls back to "Default".
        String set = c.get(Main.DRAUGHTS_PAWN_SET_KEY, PersistentDataType.STRING);
        if (set == null || set.isBlank()) set = "Default";

        String color = cell.startsWith("White") ? "White" : "Black";
        String svgPath = "Images/Pawn/Draughts/" + set + "/" + color + ".svg";
        // The image is looked for first among the plugin's own resources, then in its data folder.
        if (plugin.getClass().getClassLoader().getResource(svgPath) == null
                && !new File(plugin.getDataFolder(), svgPath).exists()) {
            svgPath = "Images/Pawn/Draughts/Default/" + color + ".svg";
            set = "Default";
            // The fallback is written back to the frame, so later spawns use the default set
            // directly; its thickness is read from there too.
            c.set(Main.DRAUGHTS_PAWN_SET_KEY, PersistentDataType.STRING, set);
        }

        // Odwróć y
        int vy = boardSize - 1 - ly;
        // Thickness comes from the chosen set's folder, with 1.0 used if none is found.
        float thickness = PawnSettings.loadThickness(
            plugin, "Images/Pawn/Draughts/" + set, 1.0F);
        if (cell.endsWith("Queen")) thickness *= QUEEN_THICKNESS_MULT;
        return SvgPawnSpawner.spawnPawn(plugin, frame, lx, vy, boardSize, boardSize,
            svgPath, 0, false, thickness);
    }

    /** Renderuje całą planszę od razu (bez animacji). */
    public void renderBoard(JavaPlugin plugin, ItemFrame frame) {
        // Removes both this object's entities and any pawn displays Main tracks for the frame,
        // then spawns one display for each occupied cell.
        clearDisplays();
        // Wyczyść stare displaye z Main
        Main.removePawnDisplaysForBoard(frame);

        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++) {
                String cell = cells[y * boardSize + x];
                if (cell == null) continue;
                List<Entity> ents = spawnPawnDisplays(plugin, frame, x, y, cell);
                pawnEntities.put(y * boardSize + x, ents);
            }
    }

    /**
     * Also clears the selection, because highlight entities are removed along with the pawns.
     */
    public void clearDisplays() {
        pawnEntities.values().forEach(list -> list.forEach(Entity::remove));
        pawnEntities.clear();
        clearSelection();
    }

    /** Oblicza przesunięcie pionka przy animacji z uwzględnieniem obrotu planszy. */
    private double[] computePawnOffset(ItemFrame frame, int lx, int ly, int lxd, int lyd) {
        int rotation = Main.getBoardRotation(frame);
        int border   = Main.getBoardBorder(frame);
        // The x offset is destination minus origin. The y offset is origin minus destination
        // because display rows are flipped, and the result is then rotated to match the board's
        // rotation.
        double cx  = BoardFrame.cellCenter(lxd, boardSize, border) - BoardFrame.cellCenter(lx, boardSize, border);
        double cy  = BoardFrame.cellCenter(ly, boardSize, border) - BoardFrame.cellCenter(lyd, boardSize, border);
        return BoardFrame.rotatePoint(cx, cy, rotation);
    }

    // ---- Helper dla trybu odwróconego ----

    static int[] flipRow(int lx, int ly, int size) {
        return new int[]{lx, size - 1 - ly};
    }

    // ---- Serializacja / Deserializacja ----

    public void saveState(ItemFrame frame) {
        PersistentDataContainer c = frame.getPersistentDataContainer();
        c.set(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING, variant);

        // Cells are written comma-separated, with empty squares as empty text, so 100 cells always
        // give 99 commas.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(',');
            if (cells[i] != null) sb.append(cells[i]);
        }
        c.set(Main.DRAUGHTS_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        c.set(Main.DRAUGHTS_STATE_TURN_KEY,  PersistentDataType.STRING, String.valueOf(currentPlayer));
        // The continuation key is always stored as an empty string.
        c.set(Main.DRAUGHTS_STATE_CONT_KEY,  PersistentDataType.STRING, "");  // zawsze pusty
        c.set(Main.DRAUGHTS_NO_CAPTURE_MOVES_KEY, PersistentDataType.INTEGER, noCaptureMoveCount);
        // The AI mode is stored as a byte holding 0, 1 or 2.
        c.set(Main.DRAUGHTS_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE, (byte) aiMode);
        c.set(Main.DRAUGHTS_GAME_AI_DEPTH_KEY,   PersistentDataType.INTEGER, aiDepth);
        c.set(Main.DRAUGHTS_GAME_AI_COLOR_KEY,   PersistentDataType.STRING, String.valueOf(aiColor));
    }

    void loadState(ItemFrame frame) {
        PersistentDataContainer c = frame.getPersistentDataContainer();

        String v = c.get(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING);
        if (v != null && (v.equals("english") || v.equals("international")))
            variant = v;
        boardSize = variant.equals("english") ? 8 : 10;

        String cellsData = c.get(Main.DRAUGHTS_STATE_CELLS_KEY, PersistentDataType.STRING);
        // With no stored cells the board stays empty and the method returns early, leaving turn,
        // AI settings and counters unchanged and the generation not raised.
        if (cellsData == null) {
            cells = new String[boardSize * boardSize];
            return;
        }

        // The -1 limit keeps trailing empty fields, so a board ending in empty squares still
        // splits into boardSize² parts.
        String[] parts = cellsData.split(",", -1);
        cells = new String[boardSize * boardSize];
        // A part count that does not match boardSize² leaves the board empty, but the other fields
        // are still read.
        if (parts.length == cells.length) {
            for (int i = 0; i < parts.length; i++)
                cells[i] = parts[i].isEmpty() ? null : parts[i];
        }

        String turn = c.get(Main.DRAUGHTS_STATE_TURN_KEY, PersistentDataType.STRING);
        if (turn != null && !turn.isEmpty()) currentPlayer = turn.charAt(0);

        Byte aiEn = c.get(Main.DRAUGHTS_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE);
        // The stored mode is clamped into 0 to 2, as in configureAi.
        if (aiEn != null) aiMode = Math.max(AI_MODE_TWO_PLAYERS, Math.min(AI_MODE_TWO_AI, aiEn));
        Integer aiDp = c.get(Main.DRAUGHTS_GAME_AI_DEPTH_KEY, PersistentDataType.INTEGER);
        if (aiDp != null) aiDepth = aiDp;
        String aiCol = c.get(Main.DRAUGHTS_GAME_AI_COLOR_KEY, PersistentDataType.STRING);
        if (aiCol != null && !aiCol.isEmpty()) aiColor = aiCol.charAt(0);
        Integer noCaptureMoves = c.get(Main.DRAUGHTS_NO_CAPTURE_MOVES_KEY, PersistentDataType.INTEGER);
        // A negative stored count is raised to 0.
        noCaptureMoveCount = noCaptureMoves == null ? 0 : Math.max(0, noCaptureMoves);
        // Recomputes the game result from the loaded board, so a finished game loads as finished.
        updateGameState(null, null);

        isAnimating = false;
        // Raising the generation stops any animation steps still scheduled against the previous
        // state.
        generation++;
        selectedLx = -1; selectedLy = -1;
        validMovesCache = new ArrayList<>(); validSequencesCache = new ArrayList<>();
        selectionHighlights.clear();
    }

    /**
     * ONGOING until updateGameState finds a draw by the no-capture limit or a side with no moves.
     */
    public enum GameState { ONGOING, WHITE_WINS, BLACK_WINS, DRAW }

    // ---- Dostęp pakietowy ----

    String[] copyCells() { return Arrays.copyOf(cells, cells.length); }
}
