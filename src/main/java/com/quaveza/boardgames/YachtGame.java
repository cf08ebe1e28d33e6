/*
 * Runs a single-player Yacht dice game drawn on a 10x10 item-frame board, with one instance per
 * frame UUID held in a static map. A click is resolved to a cell group: a die group toggles its
 * hold, the roll group rolls the unheld dice through animated block displays, and a category group
 * scores the current dice into that line. After each change the state is saved as comma-separated
 * strings in the frame's persistent data container, and it is read back when an instance is first
 * created. Score text and hold highlights are spawned as entities tagged with the frame UUID and
 * kept in lists, so they can be removed and redrawn after every change. While any roll animation
 * is still pending, the rolling flag blocks holding, rolling and scoring.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.HighlightManager;
import com.quaveza.boardgames.board.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class YachtGame {
    /**
     * Cells per board side, passed to the BoardFrame sizing helpers and to the highlight spawner.
     */
    static final int BOARD_SIZE = 10;
    /**
     * Length of the scores array; the game ends once this many lines hold a value.
     */
    public static final int CATEGORY_COUNT = Category.values().length;
    private static final int DICE_COUNT = 5;
    private static final int MAX_ROLLS_PER_TURN = 3;
    /**
     * The upper bonus is added only when all six upper lines are filled and their sum reaches 63.
     * For example, three of each face gives 3+6+9+12+15+18 = 63.
     */
    private static final int UPPER_BONUS_THRESHOLD = 63;
    private static final int UPPER_BONUS_SCORE = 35;
    private static final int YACHT_SCORE = 50;
    /**
     * Added on top of the existing Yacht line each time a further yacht is scored after a nonzero
     * Yacht.
     */
    private static final int EXTRA_YACHT_BONUS_SCORE = 100;

    private static final double TEXT_Y_OFFSET = 0.04;
    private static final float SCORE_TEXT_SCALE = 0.24f;
    private static final float TOTAL_TEXT_SCALE = 0.24f;
    private static final float HALF_PI = (float) (Math.PI / 2.0);
    /**
     * Pixel offsets in 128-pixel map units. textOffset adds the one-digit or three-digit nudge to
     * the base right nudge, and nothing for two digits.
     */
    private static final double SCORE_TEXT_RIGHT_NUDGE_PX = 3.5;
    private static final double ONE_DIGIT_SCORE_TEXT_RIGHT_NUDGE_PX = -2.0;
    private static final double THREE_DIGIT_SCORE_TEXT_RIGHT_NUDGE_PX = 3.0;
    private static final double SCORE_TEXT_DOWN_NUDGE_PX = 3.5;
    private static final double SCORE_TEXT_ROW_CENTER_FACTOR = 0.5;
    private static final TextColor SCORE_COLOR = TextColor.color(20, 20, 20);

    /**
     * Cell groups are lists of {x, y} board cells built from flat pairs. The sum and bonus boxes
     * span columns 2 to 4 in rows 6 and 7, and the total spans columns 7 to 9 in row 7.
     */
    private static final int[][] SUM_GROUP = toCells(2, 6, 3, 6, 4, 6);
    private static final int[][] BONUS_GROUP = toCells(2, 7, 3, 7, 4, 7);
    private static final int[][] TOTAL_GROUP = toCells(7, 7, 8, 7, 9, 7);
    /**
     * A 2x2 roll button covering columns 4 and 5 in rows 4 and 5.
     */
    private static final int[][] ROLL_GROUP = toCells(4, 4, 5, 4, 4, 5, 5, 5);
    /**
     * Die i covers the 2x2 block at columns 2i and 2i+1 in rows 8 and 9, so the array index
     * matches the index into dice and held.
     */
    private static final int[][][] DICE_GROUPS = {
            toCells(0, 8, 1, 8, 0, 9, 1, 9),
            toCells(2, 8, 3, 8, 2, 9, 3, 9),
            toCells(4, 8, 5, 8, 4, 9, 5, 9),
            toCells(6, 8, 7, 8, 6, 9, 7, 9),
            toCells(8, 8, 9, 8, 8, 9, 9, 9)
    };

    /**
     * Keyed by the item frame's UUID. forFrame adds entries, and removeGame takes them out and
     * disposes their displays.
     */
    private static final Map<UUID, YachtGame> games = new HashMap<>();

    /**
     * Indexed by Category ordinal. A value of -1 marks an unfilled line, and any value of 0 or
     * more is a filled line.
     */
    private final int[] scores = new int[CATEGORY_COUNT];
    /**
     * Die faces 1 to 6. A value of 0 means the die has no value, which happens only when parseDice
     * reads missing or bad data.
     */
    private final int[] dice = new int[DICE_COUNT];
    private final boolean[] held = new boolean[DICE_COUNT];
    /**
     * Ranges from 0 to MAX_ROLLS_PER_TURN and drops back to 0 whenever a category is scored.
     */
    private int rollsThisTurn = 0;
    private boolean gameOver = false;
    /**
     * Set when roll animations start and cleared by the last roll callback. Not saved, and forced
     * to false on load.
     */
    private boolean rolling = false;
    private final BlockDisplayDice[] diceDisplays = new BlockDisplayDice[DICE_COUNT];
    /**
     * Tracks every spawned score text and hold highlight, so the clear methods can remove them
     * from the world before a redraw.
     */
    private final List<Entity> scoreEntities = new ArrayList<>();
    private final List<Entity> heldEntities = new ArrayList<>();
    private UUID boardId;

    /**
     * Sizes a die at 72% of one cell. The cell size is in pixels of a 128-pixel map, so dividing
     * by 128 converts it to block units. For a 12-pixel cell, 0.72 * 12 / 128 = 0.0675.
     */
    private static double diceScale(ItemFrame frame) {
        return 0.72 * BoardFrame.cellSize(BOARD_SIZE, Main.getBoardBorder(frame)) / 128.0;
    }

    /**
     * Every line starts unfilled. The dice stay at 0 until load or reset gives them values.
     */
    private YachtGame() {
        Arrays.fill(scores, -1);
        for (int i = 0; i < diceDisplays.length; i++) {
            diceDisplays[i] = new BlockDisplayDice();
        }
    }

    /**
     * Creates the game and loads it from the frame's persisted data only on first access. Later
     * calls return the cached instance without reading the container again.
     */
    public static YachtGame forFrame(ItemFrame frame) {
        return games.computeIfAbsent(frame.getUniqueId(), id -> {
            YachtGame game = new YachtGame();
            game.load(frame);
            return game;
        });
    }

    public static void removeGame(UUID frameId) {
        YachtGame game = games.remove(frameId);
        if (game != null) {
            game.dispose();
        }
    }

    /**
     * Clears the scorecard and turn state. Current die faces are kept if any die has a value;
     * otherwise the dice are seeded 1 to 5 so the dice row shows faces. Nothing is saved or
     * redrawn here.
     */
    public void reset() {
        Arrays.fill(scores, -1);
        if (!hasDice()) {
            for (int i = 0; i < dice.length; i++) {
                dice[i] = i + 1;
            }
        }
        Arrays.fill(held, false);
        rollsThisTurn = 0;
        gameOver = false;
        rolling = false;
    }

    /**
     * Yacht bonuses are already folded into the Yacht line, so only the upper bonus is added on
     * top of the filled lines.
     */
    public int getTotalScore() {
        int total = sumScores();
        if (isUpperComplete() && sumUpperScores() >= UPPER_BONUS_THRESHOLD) {
            total += UPPER_BONUS_SCORE;
        }
        return total;
    }

    public int countFilledCategories() {
        int count = 0;
        for (int score : scores) {
            if (score >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * cell holds board {x, y} or is null. Dice are checked first, then the roll button, then
     * categories. Clicks on the sum, bonus or total boxes match none of these and do nothing.
     */
    void handleClick(JavaPlugin plugin, ItemFrame frame, Player player, int[] cell) {
        if (cell == null) {
            return;
        }
        int x = cell[0];
        int y = cell[1];
        int die = diceIndexAt(x, y);
        if (die >= 0) {
            // Saving and redrawing the highlights happen even when toggleHold refused the change.
            toggleHold(player, die);
            save(frame);
            refreshHolds(plugin, frame);
            HighlightManager.clearHighlights(player);
            return;
        }
        if (containsCell(ROLL_GROUP, x, y)) {
            rollDice(plugin, frame, player);
            return;
        }
        Category category = categoryAt(x, y);
        if (category != null) {
            scoreCategory(plugin, frame, player, category);
        }
    }

    private void toggleHold(Player player, int die) {
        if (gameOver) {
            player.sendMessage(Messages.get("game.over"));
            return;
        }
        if (rolling) {
            return;
        }
        // A die can only be held once this turn has had at least one roll and that die shows a
        // face.
        if (rollsThisTurn <= 0 || dice[die] <= 0) {
            player.sendMessage(Messages.get("yacht.rollBeforeHold"));
            return;
        }
        held[die] = !held[die];
    }

    private void rollDice(JavaPlugin plugin, ItemFrame frame, Player player) {
        if (gameOver) {
            player.sendMessage(Messages.get("game.over"));
            return;
        }
        if (rolling) {
            return;
        }
        if (rollsThisTurn >= MAX_ROLLS_PER_TURN) {
            player.sendMessage(Messages.get("yacht.maxRolls", "max", MAX_ROLLS_PER_TURN));
            return;
        }
        // On the first roll of a turn, holds left over from the previous turn are dropped, and the
        // loop below rolls all five dice.
        if (rollsThisTurn == 0) {
            Arrays.fill(held, false);
        }
        List<Integer> dicesToRoll = new ArrayList<>();
        for (int i = 0; i < DICE_COUNT; i++) {
            if (rollsThisTurn == 0 || !held[i]) {
                dicesToRoll.add(i);
            }
        }
        if (dicesToRoll.isEmpty()) {
            player.sendMessage(Messages.get("yacht.allHeld"));
            return;
        }

        // The dice displays are bound to this board before they spawn their roll animations.
        bindBoard(frame);
        rolling = true;
        Block supportBlock = BoardFrame.getSupportBlock(frame);
        // The render generation is captured now, so each callback can tell whether the board was
        // re-rendered while the animation ran.
        int generation = Main.getRenderGeneration(frame);
        // A single-element array lets the lambdas decrement a shared count of pending roll
        // results.
        int[] remaining = {dicesToRoll.size()};
        for (int index : dicesToRoll) {
            int[][] group = DICE_GROUPS[index];
            double[] center = diceCenter(frame, group);
            diceDisplays[index].roll(plugin, supportBlock, center[0], center[1], diceScale(frame), result -> {
                // Ignore results from a roll started before the board was re-rendered
                if (!Main.isRenderGenerationCurrent(frame, generation)) {
                    return;
                }
                dice[index] = result;
                remaining[0]--;
                // Only the last result to arrive counts the roll, clears rolling, saves and
                // redraws the holds. For example, rolling three unheld dice needs three callbacks.
                if (remaining[0] <= 0) {
                    rolling = false;
                    rollsThisTurn++;
                    save(frame);
                    refreshHolds(plugin, frame);
                }
            });
        }
    }

    private void scoreCategory(JavaPlugin plugin, ItemFrame frame, Player player, Category category) {
        if (gameOver) {
            player.sendMessage(Messages.get("game.over"));
            return;
        }
        if (rolling) {
            return;
        }
        if (rollsThisTurn <= 0 || !hasDice()) {
            player.sendMessage(Messages.get("yacht.rollBeforeScore"));
            return;
        }
        // A bonus applies when the Yacht line already holds a nonzero score and the dice show five
        // of a kind. That case skips the filled-line refusal and adds 100 to the line.
        boolean yachtBonus = isYachtBonusScoring(category);
        if (isFilled(category) && !yachtBonus) {
            // The Yacht line was filled with 0 and a yacht is showing, so no bonus is possible;
            // this gets its own message.
            if (category == Category.YACHT && scores[Category.YACHT.ordinal()] == 0 && isYacht()) {
                player.sendMessage(Messages.get("yacht.yachtBonusImpossible"));
                return;
            }
            player.sendMessage(Messages.get("yacht.lineFilled"));
            return;
        }

        int score = computeScore(category, yachtBonus);
        if (yachtBonus) {
            addScore(category, score);
        } else {
            setScore(category, score);
        }
        // Scoring ends the turn: the roll count and holds are reset, but the dice keep their
        // faces. The game is over once all lines are filled.
        rollsThisTurn = 0;
        Arrays.fill(held, false);
        gameOver = countFilledCategories() == CATEGORY_COUNT;
        save(frame);
        refreshScores(plugin, frame);
        if (gameOver) {
            BoardFrame.messageNearbyPlayers(frame, Messages.get("yacht.gameFinished", "total", getTotalScore()));
        }
    }

    /**
     * Drops this game's own displays and any yacht displays Main still finds for the board, then
     * draws the dice, scores and holds from scratch.
     */
    public void attach(JavaPlugin plugin, ItemFrame frame) {
        boardId = frame.getUniqueId();
        bindBoard(frame);
        dispose();
        Main.removeYachtDisplaysForBoard(frame);
        renderDice(plugin, frame);
        renderScores(plugin, frame);
        renderHeld(plugin, frame);
    }

    /**
     * Redraws the dice faces and the score texts. refreshScores also redraws the hold highlights.
     */
    public void refresh(JavaPlugin plugin, ItemFrame frame) {
        bindBoard(frame);
        renderDice(plugin, frame);
        refreshScores(plugin, frame);
    }

    /**
     * Removes tracked score and hold entities, plus every die display.
     */
    public void dispose() {
        clearDisplays();
        for (BlockDisplayDice display : diceDisplays) {
            display.removeDisplays();
        }
    }

    private void clearDisplays() {
        clearScoreEntities();
        clearHeldEntities();
    }

    private void clearScoreEntities() {
        scoreEntities.forEach(Entity::remove);
        scoreEntities.clear();
    }

    private void clearHeldEntities() {
        heldEntities.forEach(Entity::remove);
        heldEntities.clear();
    }

    public void refreshScores(JavaPlugin plugin, ItemFrame frame) {
        clearScoreEntities();
        renderScores(plugin, frame);
        refreshHolds(plugin, frame);
    }

    private void refreshHolds(JavaPlugin plugin, ItemFrame frame) {
        clearHeldEntities();
        renderHeld(plugin, frame);
    }

    /**
     * Records the frame UUID and passes it to each dice display.
     */
    private void bindBoard(ItemFrame frame) {
        boardId = frame.getUniqueId();
        for (BlockDisplayDice display : diceDisplays) {
            display.setBoardId(boardId);
        }
    }

    /**
     * A die with no value has its display removed instead of showing a face.
     */
    private void renderDice(JavaPlugin plugin, ItemFrame frame) {
        Block supportBlock = BoardFrame.getSupportBlock(frame);
        for (int i = 0; i < DICE_COUNT; i++) {
            if (dice[i] <= 0) {
                diceDisplays[i].removeDisplays();
                continue;
            }
            double[] center = diceCenter(frame, DICE_GROUPS[i]);
            diceDisplays[i].showFace(plugin, supportBlock, center[0], center[1], diceScale(frame), dice[i]);
        }
    }

    /**
     * Each filled line gets its number. The upper sum appears once any upper line is filled. The
     * bonus box shows 35 or 0 only after all six upper lines are filled, and the total appears
     * once any line is filled.
     */
    private void renderScores(JavaPlugin plugin, ItemFrame frame) {
        for (Category category : Category.values()) {
            int score = scores[category.ordinal()];
            if (score >= 0) {
                spawnText(plugin, frame, String.valueOf(score), category.cells, SCORE_TEXT_SCALE, SCORE_COLOR, true);
            }
        }
        if (isUpperStarted()) {
            int upperSum = sumUpperScores();
            spawnText(plugin, frame, String.valueOf(upperSum), SUM_GROUP, SCORE_TEXT_SCALE, SCORE_COLOR, true);
            if (isUpperComplete()) {
                spawnText(plugin, frame,
                        upperSum >= UPPER_BONUS_THRESHOLD ? String.valueOf(UPPER_BONUS_SCORE) : "0",
                        BONUS_GROUP, SCORE_TEXT_SCALE, SCORE_COLOR, true);
            }
        }
        if (countFilledCategories() > 0) {
            spawnText(plugin, frame, String.valueOf(getTotalScore()), TOTAL_GROUP, TOTAL_TEXT_SCALE, SCORE_COLOR, true);
        }
    }

    /**
     * Places a red glass highlight over each held die that shows a face, turned with the board
     * rotation.
     */
    private void renderHeld(JavaPlugin plugin, ItemFrame frame) {
        for (int i = 0; i < DICE_COUNT; i++) {
            if (held[i] && dice[i] > 0) {
                heldEntities.add(HighlightManager.spawnBlockDisplayFromPoints(plugin, frame,
                        DICE_GROUPS[i], BOARD_SIZE, BOARD_SIZE, Main.getBoardRotation(frame), Material.RED_STAINED_GLASS, true));
            }
        }
    }

    /**
     * With scorePresentation set, the text is left-aligned at textPosition and tracked as a score
     * entity. Otherwise it is centred on the group and tracked with the hold entities.
     */
    private TextDisplay spawnText(JavaPlugin plugin, ItemFrame frame, String text, int[][] group,
                                  float scale, TextColor color, boolean scorePresentation) {
        double[] center = scorePresentation ? textPosition(frame, group, text) : diceCenter(frame, group);
        // Group positions run 0 to 1 across the board, and the frame location is treated as the
        // board's middle, so 0.5 is subtracted on both horizontal axes.
        double worldX = frame.getLocation().getX() + center[0] - 0.5;
        double worldY = frame.getLocation().getY() + TEXT_Y_OFFSET;
        double worldZ = frame.getLocation().getZ() + center[1] - 0.5;
        // Rotating the unit x vector by the board rotation and taking atan2 gives the heading the
        // text is turned to around the vertical axis.
        double[] normal = BoardFrame.rotatePoint(1.0, 0.0, Main.getBoardRotation(frame));
        double yaw = Math.atan2(normal[1], normal[0]);

        TextDisplay display = frame.getWorld().spawn(new Location(frame.getWorld(), worldX, worldY, worldZ), TextDisplay.class, spawned -> {
            spawned.text(Component.text(text, color));
            spawned.setAlignment(scorePresentation ? TextDisplay.TextAlignment.LEFT : TextDisplay.TextAlignment.CENTER);
            spawned.setDefaultBackground(false);
            spawned.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            spawned.setShadowed(false);
            spawned.setSeeThrough(false);
            spawned.setBillboard(Display.Billboard.FIXED);
            // The right rotation of -90 degrees about X is applied first and tips the text flat.
            // The text is then scaled, and the left rotation turns it by the board yaw.
            spawned.setTransformation(new Transformation(
                    new Vector3f(0f, 0f, 0f),
                    new AxisAngle4f(-(float) yaw, 0f, 1f, 0f),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f(-HALF_PI, 1f, 0f, 0f)));
            // The frame UUID is stored under both board keys, so a board-wide lookup by either key
            // finds this text.
            spawned.getPersistentDataContainer().set(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
            spawned.getPersistentDataContainer().set(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING, frame.getUniqueId().toString());
        });
        if (scorePresentation) {
            scoreEntities.add(display);
        } else {
            heldEntities.add(display);
        }
        return display;
    }

    /**
     * faces[n] is the number of dice showing n. For example, dice 3,3,3,5,5 score 9 in Threes, 19
     * in Three of a Kind and 25 in Full House.
     */
    private int computeScore(Category category, boolean yachtBonus) {
        int[] faces = countFaces();
        return switch (category) {
            case ONES -> faces[1] * 1;
            case TWOS -> faces[2] * 2;
            case THREES -> faces[3] * 3;
            case FOURS -> faces[4] * 4;
            case FIVES -> faces[5] * 5;
            case SIXES -> faces[6] * 6;
            case THREE_OF_A_KIND -> hasOfAKind(faces, 3) ? sumDice() : 0;
            case FOUR_OF_A_KIND -> hasOfAKind(faces, 4) ? sumDice() : 0;
            case FULL_HOUSE -> isFullHouse(faces) ? 25 : 0;
            // A small straight needs four consecutive faces, such as 1,2,3,4,6. A large straight
            // needs five.
            case SMALL_STRAIGHT -> hasStraight(faces, 4) ? 30 : 0;
            case LARGE_STRAIGHT -> hasStraight(faces, 5) ? 40 : 0;
            case CHANCE -> sumDice();
            // While a bonus applies, the returned 100 is added to the line instead of replacing
            // it.
            case YACHT -> yachtBonus ? EXTRA_YACHT_BONUS_SCORE : (hasOfAKind(faces, 5) ? YACHT_SCORE : 0);
        };
    }

    private boolean isYachtBonusScoring(Category category) {
        return category == Category.YACHT
                && scores[Category.YACHT.ordinal()] > 0
                && isYacht();
    }

    private boolean isFilled(Category category) {
        return scores[category.ordinal()] >= 0;
    }

    private void setScore(Category category, int score) {
        scores[category.ordinal()] = score;
    }

    private void addScore(Category category, int score) {
        scores[category.ordinal()] += score;
    }

    private boolean isYacht() {
        return hasOfAKind(countFaces(), 5);
    }

    /**
     * Index 0 is unused. Dice at 0, or outside 1 to 6, are left out of every count.
     */
    private int[] countFaces() {
        int[] faces = new int[7];
        for (int die : dice) {
            if (die >= 1 && die <= 6) {
                faces[die]++;
            }
        }
        return faces;
    }

    /**
     * Adds every die as stored, so a die at 0 adds nothing.
     */
    private int sumDice() {
        int sum = 0;
        for (int die : dice) {
            sum += die;
        }
        return sum;
    }

    private boolean allDiceNonZero() {
        for (int die : dice) {
            if (die <= 0) {
                return false;
            }
        }
        return true;
    }

    private boolean hasDice() {
        for (int die : dice) {
            if (die > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOfAKind(int[] faces, int minimum) {
        for (int face = 1; face <= 6; face++) {
            if (faces[face] >= minimum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Five of a kind also counts as a full house. Otherwise a full house needs one face exactly
     * three times and another exactly twice.
     */
    private static boolean isFullHouse(int[] faces) {
        boolean hasThree = false;
        boolean hasPair = false;
        for (int face = 1; face <= 6; face++) {
            if (faces[face] == DICE_COUNT) {
                return true;
            }
            if (faces[face] == 3) {
                hasThree = true;
            }
            if (faces[face] == 2) {
                hasPair = true;
            }
        }
        return hasThree && hasPair;
    }

    /**
     * Counts runs of present faces and restarts the count at each missing face. For example,
     * 1,2,4,5,6 gives a run of 2 and then a run of 3, so it is no small straight.
     */
    private static boolean hasStraight(int[] faces, int length) {
        int straight = 0;
        for (int face = 1; face <= 6; face++) {
            if (faces[face] > 0) {
                straight++;
                if (straight >= length) {
                    return true;
                }
            } else {
                straight = 0;
            }
        }
        return false;
    }

    /**
     * Unfilled lines at -1 are skipped, so partial scorecards total correctly.
     */
    private int sumScores() {
        int sum = 0;
        for (int score : scores) {
            if (score >= 0) {
                sum += score;
            }
        }
        return sum;
    }

    private int sumUpperScores() {
        int sum = 0;
        for (Category category : Category.upperCategories()) {
            int score = scores[category.ordinal()];
            if (score >= 0) {
                sum += score;
            }
        }
        return sum;
    }

    private boolean isUpperComplete() {
        for (Category category : Category.upperCategories()) {
            if (scores[category.ordinal()] < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isUpperStarted() {
        for (Category category : Category.upperCategories()) {
            if (scores[category.ordinal()] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores, dice and holds are stored as comma-joined strings, with holds as 1 or 0. The roll
     * count is stored as an integer and game over as a byte.
     */
    public void save(ItemFrame frame) {
        var container = frame.getPersistentDataContainer();
        container.set(Main.YACHT_SCORES_KEY, PersistentDataType.STRING, serializeScores());
        container.set(Main.YACHT_DICE_KEY, PersistentDataType.STRING, join(dice));
        container.set(Main.YACHT_HELD_KEY, PersistentDataType.STRING, serializeHeld());
        container.set(Main.YACHT_ROLLS_KEY, PersistentDataType.INTEGER, rollsThisTurn);
        container.set(Main.YACHT_GAME_OVER_KEY, PersistentDataType.BYTE, gameOver ? (byte) 1 : (byte) 0);
    }

    /**
     * Missing keys fall back to defaults. The dice displays are bound to this frame at the end.
     */
    void load(ItemFrame frame) {
        boardId = frame.getUniqueId();
        parseScores(frame.getPersistentDataContainer().get(Main.YACHT_SCORES_KEY, PersistentDataType.STRING));
        parseDice(frame.getPersistentDataContainer().get(Main.YACHT_DICE_KEY, PersistentDataType.STRING));
        parseHeld(frame.getPersistentDataContainer().get(Main.YACHT_HELD_KEY, PersistentDataType.STRING));
        Integer rolls = frame.getPersistentDataContainer().get(Main.YACHT_ROLLS_KEY, PersistentDataType.INTEGER);
        // Clamps the saved roll count into range, so a stored 7 becomes 3 and a stored -2 becomes
        // 0.
        rollsThisTurn = rolls == null ? 0 : Math.max(0, Math.min(MAX_ROLLS_PER_TURN, rolls));
        Byte over = frame.getPersistentDataContainer().get(Main.YACHT_GAME_OVER_KEY, PersistentDataType.BYTE);
        gameOver = over != null && over != 0;
        // When no die has a value, the dice are seeded 1 to 5 so there are faces to show.
        if (!hasDice()) {
            for (int i = 0; i < dice.length; i++) {
                dice[i] = i + 1;
            }
        }
        // Any roll animation running before the reload is not tracked, so the game never comes
        // back stuck in the rolling state.
        rolling = false;
        bindBoard(frame);
    }

    private String serializeScores() {
        return join(scores);
    }

    private static String join(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }

    private String serializeHeld() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < held.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(held[i] ? 1 : 0);
        }
        return builder.toString();
    }

    /**
     * The -1 split limit keeps trailing empty fields. Those fail to parse and stay -1, as do
     * positions past the end of the data. Extra fields are ignored.
     */
    private void parseScores(String raw) {
        Arrays.fill(scores, -1);
        if (raw == null || raw.isBlank()) {
            return;
        }
        String[] parts = raw.split(",", -1);
        for (int i = 0; i < scores.length && i < parts.length; i++) {
            try {
                scores[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ignored) {
                scores[i] = -1;
            }
        }
    }

    /**
     * Each value is clamped to 0..6, so "9" becomes 6 and "-3" becomes 0. Unparsable fields leave
     * the die at 0.
     */
    private void parseDice(String raw) {
        Arrays.fill(dice, 0);
        if (raw == null || raw.isBlank()) {
            return;
        }
        String[] parts = raw.split(",", -1);
        for (int i = 0; i < dice.length && i < parts.length; i++) {
            try {
                dice[i] = Math.max(0, Math.min(6, Integer.parseInt(parts[i].trim())));
            } catch (NumberFormatException ignored) {
                dice[i] = 0;
            }
        }
    }

    private void parseHeld(String raw) {
        Arrays.fill(held, false);
        if (raw == null || raw.isBlank()) {
            return;
        }
        String[] parts = raw.split(",", -1);
        for (int i = 0; i < held.length && i < parts.length; i++) {
            // "1" or "true", in any case, marks the die as held. Anything else leaves it unheld.
            held[i] = "1".equals(parts[i].trim()) || "true".equalsIgnoreCase(parts[i].trim());
        }
    }

    /**
     * Returns null for cells outside every group. Dice show yellow, or red when held. The roll
     * button is lime when a roll is allowed and red otherwise. A category is blue when a Yacht
     * bonus applies or it can be scored after a roll, lime when filled, and yellow before the
     * first roll. This call creates and loads the game if it is not cached yet.
     */
    public static Material getMaterial(ItemFrame frame, int x, int y) {
        YachtGame game = forFrame(frame);
        if (getCellGroup(x, y) == null) {
            return null;
        }
        int die = diceIndexAt(x, y);
        if (die >= 0) {
            if (game.dice[die] <= 0) {
                return Material.YELLOW_STAINED_GLASS;
            }
            return game.held[die] ? Material.RED_STAINED_GLASS : Material.YELLOW_STAINED_GLASS;
        }
        if (containsCell(ROLL_GROUP, x, y)) {
            return game.canRoll() ? Material.LIME_STAINED_GLASS : Material.RED_STAINED_GLASS;
        }
        Category category = categoryAt(x, y);
        if (category != null) {
            if (game.isYachtBonusScoring(category)) {
                return Material.BLUE_STAINED_GLASS;
            }
            if (game.isFilled(category)) {
                return Material.LIME_STAINED_GLASS;
            }
            return game.rollsThisTurn > 0 ? Material.BLUE_STAINED_GLASS : Material.YELLOW_STAINED_GLASS;
        }
        return Material.YELLOW_STAINED_GLASS;
    }

    /**
     * Uses the same lookup order as handleClick, then the display-only sum, bonus and total boxes.
     */
    public static int[][] getCellGroup(int x, int y) {
        int die = diceIndexAt(x, y);
        if (die >= 0) {
            return DICE_GROUPS[die];
        }
        if (containsCell(ROLL_GROUP, x, y)) {
            return ROLL_GROUP;
        }
        Category category = categoryAt(x, y);
        if (category != null) {
            return category.cells;
        }
        if (containsCell(SUM_GROUP, x, y)) {
            return SUM_GROUP;
        }
        if (containsCell(BONUS_GROUP, x, y)) {
            return BONUS_GROUP;
        }
        if (containsCell(TOTAL_GROUP, x, y)) {
            return TOTAL_GROUP;
        }
        return null;
    }

    /**
     * Repeats the refusals in rollDice, so the roll button's colour matches what a click would do.
     */
    private boolean canRoll() {
        if (gameOver || rolling || rollsThisTurn >= MAX_ROLLS_PER_TURN) {
            return false;
        }
        if (rollsThisTurn == 0) {
            return true;
        }
        for (int i = 0; i < DICE_COUNT; i++) {
            if (!held[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first category, in declaration order, whose cells contain the point.
     */
    private static Category categoryAt(int x, int y) {
        for (Category category : Category.values()) {
            if (containsCell(category.cells, x, y)) {
                return category;
            }
        }
        return null;
    }

    private static int diceIndexAt(int x, int y) {
        for (int i = 0; i < DICE_GROUPS.length; i++) {
            if (containsCell(DICE_GROUPS[i], x, y)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsCell(int[][] cells, int x, int y) {
        for (int[] cell : cells) {
            if (cell[0] == x && cell[1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Averages the cell centres in 0-to-1 board units, then maps them through the board's quarter
     * turns. For example, rotation 1 maps (x, y) to (1 - y, x), and floorMod makes rotation -1
     * behave like 3.
     */
    private static double[] diceCenter(ItemFrame frame, int[][] group) {
        int border = Main.getBoardBorder(frame);
        double sumX = 0;
        double sumY = 0;
        for (int[] cell : group) {
            sumX += BoardFrame.cellCenter(cell[0], BOARD_SIZE, border);
            sumY += BoardFrame.cellCenter(cell[1], BOARD_SIZE, border);
        }
        double localX = sumX / group.length;
        double localY = sumY / group.length;
        return switch (Math.floorMod(Main.getBoardRotation(frame), 4)) {
            case 1 -> new double[]{1.0 - localY, localX};
            case 2 -> new double[]{1.0 - localX, 1.0 - localY};
            case 3 -> new double[]{localY, 1.0 - localX};
            default -> new double[]{localX, localY};
        };
    }

    /**
     * Anchors the text 1.5 pixels plus padding in from the anchor cell's left edge, and places it
     * vertically at the middle of the group's top row plus a downward nudge. The sum is then
     * divided by 128 into board units.
     */
    private static double[] textPosition(ItemFrame frame, int[][] group, String text) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int[] cell : group) {
            minX = Math.min(minX, cell[0]);
            maxX = Math.max(maxX, cell[0]);
            minY = Math.min(minY, cell[1]);
        }
        int border = Main.getBoardBorder(frame);
        // Groups ending in column 1 are anchored to that column instead of their leftmost cell
        int labelCellX = maxX == 1 ? 1 : minX;
        int cellSize = BoardFrame.cellSize(BOARD_SIZE, border);
        // One-digit text gets 3.5 - 2 = 1.5 pixels of padding, two-digit text gets 3.5, and
        // three-digit text gets 6.5.
        double leftPadding = SCORE_TEXT_RIGHT_NUDGE_PX + textOffset(text);
        double localX = (BoardFrame.cellPixelStart(labelCellX, BOARD_SIZE, border) + 1.5 + leftPadding) / 128.0;
        double localY = (BoardFrame.cellPixelStart(minY, BOARD_SIZE, border)
                + cellSize * SCORE_TEXT_ROW_CENTER_FACTOR
                + SCORE_TEXT_DOWN_NUDGE_PX) / 128.0;
        return switch (Math.floorMod(Main.getBoardRotation(frame), 4)) {
            case 1 -> new double[]{1.0 - localY, localX};
            case 2 -> new double[]{1.0 - localX, 1.0 - localY};
            case 3 -> new double[]{localY, 1.0 - localX};
            default -> new double[]{localX, localY};
        };
    }

    private static double textOffset(String text) {
        // Minus signs are not counted, so "-5" counts as one digit and null counts as zero, which
        // falls into the one-digit case.
        int digits = text == null ? 0 : text.replace("-", "").length();
        if (digits <= 1) {
            return ONE_DIGIT_SCORE_TEXT_RIGHT_NUDGE_PX;
        }
        if (digits >= 3) {
            return THREE_DIGIT_SCORE_TEXT_RIGHT_NUDGE_PX;
        }
        return 0.0;
    }

    /**
     * Reads values two at a time as x then y. For example, (2, 6, 3, 6) gives {{2, 6}, {3, 6}}.
     */
    static int[][] toCells(int... pairs) {
        int[][] cells = new int[pairs.length / 2][2];
        for (int i = 0; i < pairs.length; i += 2) {
            cells[i / 2][0] = pairs[i];
            cells[i / 2][1] = pairs[i + 1];
        }
        return cells;
    }

    /**
     * Declaration order sets each ordinal, which is both the index into scores and the field order
     * in the saved scores string. Upper lines sit in columns 1 and 2, lower lines in columns 8 and
     * 9, and Yacht spans columns 7 to 9 in row 6.
     */
    enum Category {
        ONES("ones", toCells(1, 0, 2, 0)),
        TWOS("twos", toCells(1, 1, 2, 1)),
        THREES("threes", toCells(1, 2, 2, 2)),
        FOURS("fours", toCells(1, 3, 2, 3)),
        FIVES("fives", toCells(1, 4, 2, 4)),
        SIXES("sixes", toCells(1, 5, 2, 5)),
        THREE_OF_A_KIND("threeOfAKind", toCells(8, 0, 9, 0)),
        FOUR_OF_A_KIND("fourOfAKind", toCells(8, 1, 9, 1)),
        FULL_HOUSE("fullHouse", toCells(8, 2, 9, 2)),
        SMALL_STRAIGHT("smallStraight", toCells(8, 3, 9, 3)),
        LARGE_STRAIGHT("largeStraight", toCells(8, 4, 9, 4)),
        CHANCE("chance", toCells(8, 5, 9, 5)),
        YACHT("yacht", toCells(7, 6, 8, 6, 9, 6));

        private static final EnumSet<Category> UPPER = EnumSet.of(ONES, TWOS, THREES, FOURS, FIVES, SIXES);

        final String labelKey;
        final int[][] cells;

        Category(String labelKey, int[][] cells) {
            this.labelKey = labelKey;
            this.cells = cells;
        }

        /**
         * Looks up the localized line name under the yacht.categories message prefix.
         */
        String label() {
            return Messages.getPlain("yacht.categories." + labelKey);
        }

        static EnumSet<Category> upperCategories() {
            return UPPER;
        }
    }
}
