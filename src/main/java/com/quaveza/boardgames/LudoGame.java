package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.FrameAutoPlay;
import com.quaveza.boardgames.board.LudoAi;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PawnImages;
import com.quaveza.boardgames.board.PawnSettings;
import com.quaveza.boardgames.board.SvgPawnSpawner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One ludo game per item frame, kept in a static map keyed by the frame's UUID. Players are red,
 * green, blue and yellow (indices 0-3). A piece's position is 0 in its yard, 1-52 on the track
 * counted from its own start square, 53-57 in its home column and 58 home, as LudoAi counts.
 */
public class LudoGame {

    static final int SIZE = 15;
    private static final int TRACK = 52;
    private static final int HOME = 58;
    /** Offset of each player's track square 1 on the shared loop, as in LudoAi. */
    private static final int[] START_INDICES = {39, 0, 26, 13};
    /**
     * Quarter turns from red's corner (top left) to each player's corner; turns go clockwise, in
     * the direction the pieces move: red, green, yellow, blue.
     */
    private static final int[] QUARTERS = {0, 1, 3, 2};
    private static final int[] TURN_ORDER = {0, 1, 3, 2};
    private static final char[] MARKERS = {'R', 'G', 'B', 'Y'};
    private static final String[] COLOR_KEYS = {"colors.red", "colors.green", "colors.blue", "colors.yellow"};
    /**
     * Red's quarter of the loop as {col, row}, from its start square below its yard to the square
     * before green's start; the other quarters are this one turned about the centre.
     */
    private static final int[][] TRACK_QUARTER = {
            {0, 6}, {1, 6}, {2, 6}, {3, 6}, {4, 6}, {5, 6},
            {6, 5}, {6, 4}, {6, 3}, {6, 2}, {6, 1}, {6, 0}, {7, 0}
    };
    private static final int[][] YARD_SPOTS = {{1, 1}, {4, 1}, {1, 4}, {4, 4}};
    /** The die stands on the middle cell; a click anywhere on the centre 3x3 rolls it. */
    private static final int DIE_CELL = 7;
    private static final long AI_TURN_DELAY = 20L;
    private static final long AI_MOVE_DELAY = 12L;
    private static final long RESTART_DELAY = 100L;
    private static final boolean[] CLICKABLE = new boolean[SIZE * SIZE];

    static {
        for (int p = 0; p < 4; p++) {
            for (int pos = 1; pos < HOME; pos++) mark(cellOf(p, 0, pos));
            for (int i = 0; i < 4; i++) mark(cellOf(p, i, 0));
        }
        for (int c = DIE_CELL - 1; c <= DIE_CELL + 1; c++)
            for (int r = DIE_CELL - 1; r <= DIE_CELL + 1; r++) mark(new int[]{c, r});
    }

    private static final Map<UUID, LudoGame> games = new HashMap<>();

    // 0 not playing, 1 human, 2 computer
    private int[] types = {1, 1, 1, 1};
    private final int[][] positions = new int[4][4];
    private int currentPlayer = 0;
    // The roll waiting for a move, 0 before the die is rolled
    private int roll = 0;
    private int face = 1;
    // Players in the order they finished, as digits
    private String finishOrder = "";

    private final Map<Integer, List<Entity>> pawnEntities = new HashMap<>();
    private final BlockDisplayDice dice = new BlockDisplayDice();
    // Bumped by a new game, so scheduled rolls and computer turns of the old one stop
    private int generation = 0;
    private boolean rolling = false;
    private boolean aiPending = false;

    LudoGame() {}

    /**
     * There is one game per frame UUID. The saved state is read from the frame only on first
     * access; after removeGame the next call reloads it.
     */
    public static LudoGame getForFrame(ItemFrame frame) {
        return games.computeIfAbsent(frame.getUniqueId(), id -> {
            LudoGame g = new LudoGame();
            g.loadState(frame);
            return g;
        });
    }

    public static void removeGame(UUID frameId) {
        games.remove(frameId);
    }

    /**
     * All pieces go to their yards and the first active colour in turn order is to roll. Colours
     * turned on keep their player type (human when they had none); nothing is drawn or saved.
     */
    public void startNewGame(boolean[] active, ItemFrame frame) {
        for (int p = 0; p < 4; p++) {
            types[p] = !active[p] ? 0 : types[p] == 0 ? 1 : types[p];
            positions[p] = new int[4];
        }
        roll = 0;
        finishOrder = "";
        generation++;
        rolling = false;
        aiPending = false;
        currentPlayer = TURN_ORDER[0];
        if (types[currentPlayer] == 0) currentPlayer = nextPlayer(currentPlayer);
        StringJoiner order = new StringJoiner(", ");
        for (int p : TURN_ORDER) if (types[p] != 0) order.add(colorName(p));
        BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.turnOrder", "order", order));
        BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.turn", "player", colorName(currentPlayer)));
    }

    public void setPlayerTypes(int[] playerTypes) {
        for (int p = 0; p < 4; p++) types[p] = Math.max(0, Math.min(2, playerTypes[p]));
    }

    public int getRedPlayerType()    { return types[0]; }
    public int getGreenPlayerType()  { return types[1]; }
    public int getBluePlayerType()   { return types[2]; }
    public int getYellowPlayerType() { return types[3]; }

    public boolean isAiTurn() {
        return !isGameOver() && types[currentPlayer] == 2;
    }

    int getCurrentPlayer() { return currentPlayer; }
    int getPosition(int player, int piece) { return positions[player][piece]; }

    // ---- Rules (no server needed) ----

    boolean isFinished(int player) {
        for (int pos : positions[player]) if (pos != HOME) return false;
        return true;
    }

    /** The game ends when at most one active colour has pieces left to bring home. */
    boolean isGameOver() {
        int left = 0;
        for (int p = 0; p < 4; p++) if (types[p] != 0 && !isFinished(p)) left++;
        return left <= 1;
    }

    /**
     * The current player's moves for a roll, each {player, piece, from, to}: a six brings a piece
     * out of the yard onto square 1, other pieces move by the roll and must land exactly home.
     */
    List<int[]> getMoves(int rolled) {
        List<int[]> moves = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int from = positions[currentPlayer][i];
            int to = from == 0 ? (rolled == 6 ? 1 : -1) : from + rolled;
            if (from < HOME && to > 0 && to <= HOME) moves.add(new int[]{currentPlayer, i, from, to});
        }
        return moves;
    }

    /**
     * Plays a piece of the current player (-1 for none) with the roll: a lone opponent piece on the
     * landing square goes back to its yard, a colour with all pieces home finishes. A six that
     * moved a piece rolls again; otherwise the turn passes to the next colour still playing.
     */
    void play(int piece, int rolled) {
        roll = 0;
        if (piece >= 0) {
            int from = positions[currentPlayer][piece];
            int to = from == 0 ? 1 : from + rolled;
            positions[currentPlayer][piece] = to;
            if (to <= TRACK) capture(currentPlayer, to);
            if (isFinished(currentPlayer)) finishOrder += currentPlayer;
        }
        if (isGameOver()) return;
        if (piece >= 0 && rolled == 6 && !isFinished(currentPlayer)) return;
        currentPlayer = nextPlayer(currentPlayer);
    }

    private void capture(int player, int square) {
        int target = absoluteSquare(player, square);
        for (int other = 0; other < 4; other++) {
            if (other == player || types[other] == 0) continue;
            int found = -1, count = 0;
            for (int i = 0; i < 4; i++) {
                int pos = positions[other][i];
                if (pos >= 1 && pos <= TRACK && absoluteSquare(other, pos) == target) { found = i; count++; }
            }
            if (count == 1) positions[other][found] = 0;
        }
    }

    private int nextPlayer(int player) {
        int index = 0;
        while (TURN_ORDER[index] != player) index++;
        for (int step = 1; step <= 4; step++) {
            int p = TURN_ORDER[(index + step) % 4];
            if (types[p] != 0 && !isFinished(p)) return p;
        }
        return player;
    }

    private boolean[] activePlayers() {
        boolean[] active = new boolean[4];
        for (int p = 0; p < 4; p++) active[p] = types[p] != 0;
        return active;
    }

    private static int absoluteSquare(int player, int square) {
        return (START_INDICES[player] + square - 1) % TRACK;
    }

    // ---- Board layout ----

    /**
     * The {col, row} cell of a piece on the 15x15 board: red's yard is the top-left corner and the
     * other colours' cells are red's turned clockwise by their quarters; pieces home stand on the
     * centre cell next to their home column.
     */
    static int[] cellOf(int player, int piece, int pos) {
        int quarters = QUARTERS[player];
        int[] base;
        if (pos <= 0) {
            base = YARD_SPOTS[piece];
        } else if (pos <= TRACK) {
            int a = absoluteSquare(player, pos);
            // Absolute squares 39-51 are red's quarter, 0-12 green's, and so on
            base = TRACK_QUARTER[a % 13];
            quarters = (a / 13 + 1) % 4;
        } else {
            base = new int[]{Math.min(pos, HOME) - TRACK, DIE_CELL};
        }
        int x = base[0], y = base[1];
        for (int i = 0; i < quarters; i++) { int t = x; x = SIZE - 1 - y; y = t; }
        return new int[]{x, y};
    }

    private static void mark(int[] cell) {
        CLICKABLE[cell[1] * SIZE + cell[0]] = true;
    }

    /** Track, home columns, yard spots and the centre with the die. */
    public static boolean isHighlightCell(int uvX, int uvY) {
        return uvX >= 0 && uvX < SIZE && uvY >= 0 && uvY < SIZE && CLICKABLE[uvY * SIZE + uvX];
    }

    private static boolean isDieCell(int col, int row) {
        return Math.abs(col - DIE_CELL) <= 1 && Math.abs(row - DIE_CELL) <= 1;
    }

    private static String colorName(int player) {
        return Messages.getPlain(COLOR_KEYS[player]);
    }

    // ---- Play on the board ----

    /**
     * A human rolls by clicking the die, then moves by clicking a piece that can move. During a
     * computer's turn a click only resumes it if nothing is scheduled (e.g. after a restart).
     */
    public void handleClick(JavaPlugin plugin, ItemFrame frame, Player player, int[] cell) {
        if (isGameOver()) {
            player.sendMessage(Messages.get("game.over"));
            return;
        }
        if (rolling || aiPending) return;
        if (isAiTurn()) {
            scheduleAiTurn(plugin, frame, AI_TURN_DELAY);
            return;
        }
        if (roll == 0) {
            if (isDieCell(cell[0], cell[1])) rollDie(plugin, frame);
            else player.sendMessage(Messages.get("ludo.turn", "player", colorName(currentPlayer)));
            return;
        }
        for (int[] move : getMoves(roll)) {
            int[] at = cellOf(currentPlayer, move[1], move[2]);
            if (at[0] == cell[0] && at[1] == cell[1]) {
                finishTurn(plugin, frame, move[1]);
                return;
            }
        }
        player.sendMessage(Messages.get("ludo.choosePiece", "player", colorName(currentPlayer), "roll", roll));
    }

    /** A computer to move rolls the die (or plays its saved roll) after the delay. */
    public void scheduleAiTurn(JavaPlugin plugin, ItemFrame frame, long delayTicks) {
        if (!isAiTurn() || aiPending || rolling) return;
        aiPending = true;
        int gen = generation;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isCurrent(frame, gen)) return;
            aiPending = false;
            if (!isAiTurn()) return;
            if (roll == 0) {
                rollDie(plugin, frame);
                return;
            }
            int piece = LudoAi.chooseBestPiece(currentPlayer, roll, getMoves(roll), positions, activePlayers());
            finishTurn(plugin, frame, piece);
        }, delayTicks);
    }

    private boolean isCurrent(ItemFrame frame, int gen) {
        return frame.isValid() && games.get(frame.getUniqueId()) == this && generation == gen;
    }

    private void rollDie(JavaPlugin plugin, ItemFrame frame) {
        rolling = true;
        int gen = generation;
        double[] center = diceCenter(frame);
        dice.setBoardId(frame.getUniqueId());
        dice.roll(plugin, BoardFrame.getSupportBlock(frame), center[0], center[1], diceScale(frame), result -> {
            if (!isCurrent(frame, gen)) return;
            rolling = false;
            tagDice(frame, false);
            roll = result;
            face = result;
            BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.rolled", "player", colorName(currentPlayer), "roll", result));
            if (getMoves(result).isEmpty()) {
                BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.noMove", "player", colorName(currentPlayer)));
                finishTurn(plugin, frame, -1);
                return;
            }
            saveState(frame);
            scheduleAiTurn(plugin, frame, AI_MOVE_DELAY);
        });
    }

    /** Plays the piece, redraws the pieces that moved, tells the players and saves. */
    private void finishTurn(JavaPlugin plugin, ItemFrame frame, int piece) {
        int[][] before = new int[4][];
        for (int p = 0; p < 4; p++) before[p] = positions[p].clone();
        int mover = currentPlayer;
        int finishedBefore = finishOrder.length();
        play(piece, roll);
        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 4; i++) {
                if (before[p][i] == positions[p][i]) continue;
                List<Entity> old = pawnEntities.remove(p * 4 + i);
                if (old != null) old.forEach(Entity::remove);
                pawnEntities.put(p * 4 + i, spawnPiece(plugin, frame, p, i));
            }
        }
        boolean over = isGameOver();
        if (over) {
            BoardFrame.messageNearbyPlayers(frame, Messages.get("game.winner", "winner", colorName(finishOrder.charAt(0) - '0')));
        } else {
            if (finishOrder.length() > finishedBefore) {
                BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.finished", "player", colorName(mover), "place", finishOrder.length()));
            }
            // A computer's turn shows through its roll, so only a human is told to roll
            if (types[currentPlayer] == 1) {
                BoardFrame.messageNearbyPlayers(frame, Messages.get("ludo.turn", "player", colorName(currentPlayer)));
            }
        }
        saveState(frame);
        if (over) restartIfFinished(plugin, frame);
        else scheduleAiTurn(plugin, frame, AI_TURN_DELAY);
    }

    /** As FrameAutoPlay does for the other games: a finished game of computers only starts again. */
    private void restartIfFinished(JavaPlugin plugin, ItemFrame frame) {
        for (int t : types) if (t == 1) return;
        if (!FrameAutoPlay.isKeyEnabled(frame, Main.LUDO_AUTO_RESTART_KEY)) return;
        int gen = generation;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isCurrent(frame, gen)) return;
            startNewGame(activePlayers(), frame);
            rebuildDisplays(plugin, frame);
            saveState(frame);
            scheduleAiTurn(plugin, frame, AI_TURN_DELAY);
        }, RESTART_DELAY);
    }

    // ---- Displays ----

    private List<Entity> spawnPiece(JavaPlugin plugin, ItemFrame frame, int player, int piece) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String set = pdc.get(Main.LUDO_PAWN_SET_KEY, PersistentDataType.STRING);
        if (set == null || set.isBlank()) set = "Default";
        String svgPath = PawnImages.pawnImagePath(set, MARKERS[player]);
        // A set that is neither bundled nor in the data folder falls back to the default one,
        // which is written back to the frame for later pieces.
        if (plugin.getClass().getClassLoader().getResource(svgPath) == null && !new File(plugin.getDataFolder(), svgPath).exists()) {
            set = "Default";
            svgPath = PawnImages.pawnImagePath(set, MARKERS[player]);
            pdc.set(Main.LUDO_PAWN_SET_KEY, PersistentDataType.STRING, set);
        }
        int[] cell = cellOf(player, piece, positions[player][piece]);
        return SvgPawnSpawner.spawnPawn(plugin, frame, cell[0], cell[1], SIZE, SIZE, svgPath, 0, false,
                PawnSettings.loadThickness(plugin, "Images/Pawn/Ludo/" + set, 1.0f));
    }

    public void rebuildDisplays(JavaPlugin plugin, ItemFrame frame) {
        clearDisplays();
        Main.removePawnDisplaysForBoard(frame);
        tagDice(frame, true);
        for (int p = 0; p < 4; p++) {
            if (types[p] == 0) continue;
            for (int i = 0; i < 4; i++) pawnEntities.put(p * 4 + i, spawnPiece(plugin, frame, p, i));
        }
        double[] center = diceCenter(frame);
        dice.setBoardId(frame.getUniqueId());
        dice.showFace(plugin, BoardFrame.getSupportBlock(frame), center[0], center[1], diceScale(frame), face);
        tagDice(frame, false);
    }

    public void clearDisplays() {
        pawnEntities.values().forEach(list -> list.forEach(Entity::remove));
        pawnEntities.clear();
        dice.removeDisplays();
    }

    /**
     * The die's displays carry DICE_BOARD_ID_KEY from BlockDisplayDice and get
     * LUDO_DICE_BOARD_ID_KEY here; with remove, those left from before a restart are removed
     * instead. Highlights carry the pawn key as well and are left alone.
     */
    private static void tagDice(ItemFrame frame, boolean remove) {
        String id = frame.getUniqueId().toString();
        for (Entity entity : frame.getWorld().getNearbyEntities(frame.getLocation(), 1.5, 1.5, 1.5)) {
            PersistentDataContainer data = entity.getPersistentDataContainer();
            boolean die = id.equals(data.get(Main.LUDO_DICE_BOARD_ID_KEY, PersistentDataType.STRING))
                    || (id.equals(data.get(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING))
                    && !data.has(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING));
            if (!die) continue;
            if (remove) entity.remove();
            else data.set(Main.LUDO_DICE_BOARD_ID_KEY, PersistentDataType.STRING, id);
        }
    }

    /** The middle cell in board units (0..1 across the frame), turned with the board. */
    private static double[] diceCenter(ItemFrame frame) {
        double c = BoardFrame.cellCenter(DIE_CELL, SIZE, Main.getBoardBorder(frame)) - 0.5;
        double[] rotated = BoardFrame.rotatePoint(c, c, Main.getBoardRotation(frame));
        return new double[]{rotated[0] + 0.5, rotated[1] + 0.5};
    }

    private static double diceScale(ItemFrame frame) {
        return 0.9 * BoardFrame.cellSize(SIZE, Main.getBoardBorder(frame)) / 128.0;
    }

    // ---- Saved state ----

    /**
     * One string: types, current player, pending roll, die face, the 16 positions and the finish
     * order, e.g. "1122;0;0;1;0,0,0,0,...,0;".
     */
    public void saveState(ItemFrame frame) {
        StringBuilder sb = new StringBuilder();
        for (int t : types) sb.append(t);
        sb.append(';').append(currentPlayer).append(';').append(roll).append(';').append(face).append(';');
        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 4; i++) {
                if (p + i > 0) sb.append(',');
                sb.append(positions[p][i]);
            }
        }
        sb.append(';').append(finishOrder);
        frame.getPersistentDataContainer().set(Main.LUDO_STATE_KEY, PersistentDataType.STRING, sb.toString());
    }

    /** A missing or malformed state leaves a new game of four humans. */
    private void loadState(ItemFrame frame) {
        String saved = frame.getPersistentDataContainer().get(Main.LUDO_STATE_KEY, PersistentDataType.STRING);
        if (saved == null) return;
        String[] parts = saved.split(";", -1);
        String[] pos = parts.length == 6 ? parts[4].split(",") : new String[0];
        if (pos.length != 16 || parts[0].length() != 4 || !parts[5].matches("[0-3]*")) return;
        try {
            int[] values = new int[19];
            for (int i = 0; i < 16; i++) values[i] = Math.max(0, Math.min(HOME, Integer.parseInt(pos[i])));
            for (int i = 0; i < 3; i++) values[16 + i] = Integer.parseInt(parts[1 + i]);
            for (int p = 0; p < 4; p++) {
                types[p] = Math.max(0, Math.min(2, parts[0].charAt(p) - '0'));
                for (int i = 0; i < 4; i++) positions[p][i] = values[p * 4 + i];
            }
            currentPlayer = Math.floorMod(values[16], 4);
            roll = Math.max(0, Math.min(6, values[17]));
            face = Math.max(1, Math.min(6, values[18]));
            finishOrder = parts[5];
        } catch (NumberFormatException ignored) {
        }
    }
}
