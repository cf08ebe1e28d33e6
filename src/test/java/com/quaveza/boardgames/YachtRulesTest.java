/*
 * Tests Yacht scoring, bonuses, the end of a game and the roll and hold rules of a turn. Each
 * scenario writes a turn straight into the board frame's persistent data, drops the cached game
 * and reloads it, then sends grid clicks to the game's own handler. The results are read back from
 * the same container (scores, dice, held flags and rolls) and from the last chat line the player
 * got. placeBoard must run first, since it places the board, moves the player within message range
 * and finds the single frame that every helper reads and writes.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.YachtGame.Category;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.YachtBoard;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Yacht behind the premium check: the board is placed directly and clicks go to the game's own handler. */
class YachtRulesTest {
    /**
     * Grid cell that rolls the dice; the tests below show a roll is refused after three rolls,
     * with every die held, or once the game is over.
     */
    private static final int[] ROLL_CELL = {4, 4};

    /**
     * A fresh temporary folder per test, so no saved state carries from one test to the next.
     */
    @TempDir
    Path dir;
    private Host host;
    private ItemFrame frame;

    @BeforeEach
    void placeBoard() {
        host = Host.start(dir);
        // The board goes straight onto the block at (0,63,3), skipping the premium check as the
        // class note says.
        new YachtBoard(host.plugin(), host.world().getBlockAt(0, 63, 3)).placeFrame();
        // Two server ticks run so the placed frame exists before it is looked up below.
        host.run("tick 2");
        // Game messages reach players within 2 blocks of the board
        host.run("tp 0.5 64 2.5");
        // Only one frame is placed in this world, so the first one found is the board.
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    /** Stores a turn on the frame and reloads the game from it, as after a restart. */
    private YachtGame load(String scores, String dice, String held, int rolls) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.YACHT_SCORES_KEY, PersistentDataType.STRING, scores);
        pdc.set(Main.YACHT_DICE_KEY, PersistentDataType.STRING, dice);
        pdc.set(Main.YACHT_HELD_KEY, PersistentDataType.STRING, held);
        pdc.set(Main.YACHT_ROLLS_KEY, PersistentDataType.INTEGER, rolls);
        // The game-over flag is cleared on each load so an ended game from an earlier load does
        // not block the new scenario.
        pdc.set(Main.YACHT_GAME_OVER_KEY, PersistentDataType.BYTE, (byte) 0);
        // Without this, forFrame could hand back the game cached for this frame's id and ignore
        // the values just written.
        YachtGame.removeGame(frame.getUniqueId());
        return YachtGame.forFrame(frame);
    }

    /**
     * A scoresheet with every line open: CATEGORY_COUNT entries of -1 joined by commas, in
     * Category order.
     */
    private static String open() {
        String[] none = new String[YachtGame.CATEGORY_COUNT];
        Arrays.fill(none, "-1");
        return String.join(",", none);
    }

    /** Every line filled with 1 except the given ones, which get the given values (-1 open). */
    private static String filled(Object... categoryValuePairs) {
        int[] scores = new int[YachtGame.CATEGORY_COUNT];
        Arrays.fill(scores, 1);
        for (int i = 0; i < categoryValuePairs.length; i += 2)
            scores[((Category) categoryValuePairs[i]).ordinal()] = (Integer) categoryValuePairs[i + 1];
        return String.join(",", Arrays.stream(scores).mapToObj(String::valueOf).toList());
    }

    private void click(YachtGame game, int[] cell) {
        // Sends the cell to the game's own handler as if the test player had clicked that grid
        // cell.
        game.handleClick(host.plugin(), frame, host.player(), cell);
    }

    private String stored(org.bukkit.NamespacedKey key) {
        return frame.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private int score(Category category) {
        // Reads the entry at the category's ordinal, so the stored scores string follows Category
        // order.
        return Integer.parseInt(stored(Main.YACHT_SCORES_KEY).split(",")[category.ordinal()]);
    }

    private int rolls() {
        return frame.getPersistentDataContainer().get(Main.YACHT_ROLLS_KEY, PersistentDataType.INTEGER);
    }

    private String lastMessage() {
        List<String> messages = host.player().getReceivedMessages();
        // An empty string when nothing was received, so comparisons fail cleanly instead of
        // throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Test
    void eachLineScoresTheDice() {
        // Each row holds a category, the dice faces and the expected score. Three of a kind sums
        // all five dice (2+2+5+2+6 = 17), and four equal dice also count as three of a kind
        // (4+4+4+4+1 = 17). Five sixes count as a full house, and 1,2,2,3,4 holds a run of four
        // for the small straight.
        Object[][] cases = {
                {Category.ONES, "1,1,2,3,1", 3}, {Category.TWOS, "2,5,2,2,6", 6}, {Category.THREES, "1,2,4,5,6", 0},
                {Category.FOURS, "4,4,4,4,4", 20}, {Category.FIVES, "5,1,5,2,3", 10}, {Category.SIXES, "6,6,6,2,1", 18},
                {Category.THREE_OF_A_KIND, "2,2,5,2,6", 17}, {Category.THREE_OF_A_KIND, "4,4,4,4,1", 17},
                {Category.THREE_OF_A_KIND, "2,2,3,5,6", 0},
                {Category.FOUR_OF_A_KIND, "4,1,4,4,4", 17}, {Category.FOUR_OF_A_KIND, "4,4,4,1,1", 0},
                {Category.FULL_HOUSE, "3,2,3,2,3", 25}, {Category.FULL_HOUSE, "6,6,6,6,6", 25},
                {Category.FULL_HOUSE, "3,3,3,3,2", 0}, {Category.FULL_HOUSE, "1,1,2,2,3", 0},
                {Category.SMALL_STRAIGHT, "1,2,2,3,4", 30}, {Category.SMALL_STRAIGHT, "6,3,1,5,4", 30},
                {Category.SMALL_STRAIGHT, "1,2,3,5,6", 0},
                {Category.LARGE_STRAIGHT, "5,4,3,2,1", 40}, {Category.LARGE_STRAIGHT, "2,3,4,5,6", 40},
                {Category.LARGE_STRAIGHT, "1,2,3,4,4", 0}, {Category.LARGE_STRAIGHT, "1,2,3,5,6", 0},
                {Category.CHANCE, "6,5,4,1,1", 17},
                {Category.YACHT, "3,3,3,3,3", 50}, {Category.YACHT, "3,3,3,3,2", 0},
        };
        for (Object[] c : cases) {
            Category category = (Category) c[0];
            // Every line is open, two dice are held and two rolls are used, so the click is a
            // legal score in the middle of a turn.
            YachtGame game = load(open(), (String) c[1], "1,0,1,0,0", 2);
            click(game, category.cells[0]);
            assertEquals((int) c[2], score(category), category + " with " + c[1]);
            // Exactly one line is filled after each score, since the game is reloaded fresh for
            // every case.
            assertEquals(1, game.countFilledCategories());
            // After scoring, rolls fall to 0 and the holds are cleared, while the dice faces stay
            // as they were.
            assertEquals(0, rolls(), "scoring ends the turn");
            assertEquals("0,0,0,0,0", stored(Main.YACHT_HELD_KEY));
            assertEquals((String) c[1], stored(Main.YACHT_DICE_KEY), "dice keep their faces");
        }
    }

    @Test
    void upperBonusOnlyOnceTheSixUpperLinesReach63() {
        // ones..fives 3,6,9,12,15 and three sixes: exactly 63
        YachtGame game = load("3,6,9,12,15,-1,-1,-1,-1,-1,-1,-1,-1", "6,6,6,1,2", "0,0,0,0,0", 1);
        // Before the sixes are scored: 3+6+9+12+15 = 45, with no bonus.
        assertEquals(45, game.getTotalScore());
        // Any cell of a line scores it, not only the first one.
        click(game, Category.SIXES.cells[1]);
        assertEquals(18, score(Category.SIXES));
        // Three sixes add 18, making the upper total exactly 63, so the 35 bonus is paid: 98.
        assertEquals(63 + 35, game.getTotalScore());

        // 2+6+9+12+15+18 = 62 is one short of 63, so no bonus is paid even with all six upper
        // lines filled.
        assertEquals(62, load("2,6,9,12,15,18,-1,-1,-1,-1,-1,-1,-1", "1,2,3,4,5", "", 0).getTotalScore());
        // 75 in five lines: no bonus while a line is open
        assertEquals(75 + 20, load("5,10,15,20,25,-1,-1,-1,-1,-1,-1,20,-1", "1,2,3,4,5", "", 0).getTotalScore());
        // Sixes scored 0 closes the upper section at 75, so the 35 bonus is paid on top of the
        // lower line's 20.
        assertEquals(75 + 0 + 35 + 20, load("5,10,15,20,25,0,-1,-1,-1,-1,-1,20,-1", "1,2,3,4,5", "", 0).getTotalScore());
    }

    @Test
    void extraYachtAddsToAScoredYachtOnly() {
        YachtGame game = load(filled(Category.YACHT, 50, Category.CHANCE, -1), "5,5,5,5,5", "0,0,0,0,0", 1);
        click(game, Category.YACHT.cells[2]);
        // A second Yacht on a line already scored 50 adds 100, giving 150.
        assertEquals(150, score(Category.YACHT));
        assertEquals(12, game.countFilledCategories(), "a bonus fills no line");
        assertEquals(0, rolls());

        // A Yacht line scored 0 takes no extra Yacht; the click is refused with a message and the
        // roll count stays at 1.
        game = load(filled(Category.YACHT, 0, Category.CHANCE, -1), "2,2,2,2,2", "0,0,0,0,0", 1);
        click(game, Category.YACHT.cells[0]);
        assertEquals(0, score(Category.YACHT));
        assertEquals(Messages.getPlain("yacht.yachtBonusImpossible"), lastMessage());
        assertEquals(1, rolls(), "a refused line keeps the turn");

        // Dice that are not a Yacht cannot add to a filled Yacht line.
        game = load(filled(Category.YACHT, 50, Category.CHANCE, -1), "2,2,2,2,1", "0,0,0,0,0", 1);
        click(game, Category.YACHT.cells[0]);
        assertEquals(50, score(Category.YACHT));
        assertEquals(Messages.getPlain("yacht.lineFilled"), lastMessage());
        // A line that is already filled (Twos, holding 1) is refused as well, and the turn goes
        // on.
        click(game, Category.TWOS.cells[0]);
        assertEquals(1, score(Category.TWOS));
        assertEquals(1, rolls());
    }

    @Test
    void theThirteenthLineEndsTheGame() {
        // Every line holds 1 except Yacht 50 and Chance open, so Chance is the thirteenth line;
        // 6+6+6+6+5 = 29.
        YachtGame game = load(filled(Category.YACHT, 50, Category.CHANCE, -1), "6,6,6,6,5", "0,0,0,0,0", 1);
        click(game, Category.CHANCE.cells[0]);
        assertEquals(29, score(Category.CHANCE));
        assertEquals((byte) 1, frame.getPersistentDataContainer().get(Main.YACHT_GAME_OVER_KEY, PersistentDataType.BYTE));
        // Eleven lines of 1 give 11 (an upper sum of 6 earns no bonus), plus 50 and 29: 90.
        int total = 11 + 50 + 29;
        assertEquals(total, game.getTotalScore());
        assertEquals(Messages.getPlain("yacht.gameFinished", "total", total), lastMessage());
        // After the game ends a roll is refused with the game-over message, and rolls stay at 0.
        click(game, ROLL_CELL);
        assertEquals(Messages.getPlain("game.over"), lastMessage());
        assertEquals(0, rolls());
    }

    @Test
    void holdsAndRollsFollowTheTurn() {
        // With no roll yet this turn, both holding a die and scoring a line are refused.
        YachtGame game = load(open(), "6,1,1,1,1", "0,0,0,0,0", 0);
        click(game, new int[]{0, 8});
        assertEquals(Messages.getPlain("yacht.rollBeforeHold"), lastMessage());
        assertEquals("0,0,0,0,0", stored(Main.YACHT_HELD_KEY));
        click(game, Category.CHANCE.cells[0]);
        assertEquals(Messages.getPlain("yacht.rollBeforeScore"), lastMessage());
        assertEquals(0, game.countFilledCategories());

        // At three rolls the next roll is refused, naming the maximum of 3.
        game = load(open(), "6,1,1,1,1", "0,0,0,0,0", 3);
        click(game, ROLL_CELL);
        assertEquals(Messages.getPlain("yacht.maxRolls", "max", 3), lastMessage());
        assertEquals(3, rolls());

        // With all five dice held there is nothing to roll, so the roll count stays at 1.
        game = load(open(), "6,1,1,1,1", "1,1,1,1,1", 1);
        click(game, ROLL_CELL);
        assertEquals(Messages.getPlain("yacht.allHeld"), lastMessage());
        assertEquals(1, rolls());

        // Hold die 0 (and die 4 on and off), roll the others
        game = load(open(), "6,1,1,1,1", "0,0,0,0,0", 1);
        click(game, new int[]{1, 9});
        click(game, new int[]{8, 8});
        click(game, new int[]{9, 9});
        assertEquals("1,0,0,0,0", stored(Main.YACHT_HELD_KEY));
        click(game, ROLL_CELL);
        // Twenty ticks pass before the checks, so whatever the roll schedules has run.
        host.run("tick 20");
        assertEquals(2, rolls());
        // The held die keeps its 6 while the others are rolled, and the hold survives the roll.
        assertEquals("6", stored(Main.YACHT_DICE_KEY).split(",")[0]);
        assertEquals("1,0,0,0,0", stored(Main.YACHT_HELD_KEY));

        // Holds left from the last turn are dropped by its first roll
        game = load(open(), "6,6,6,6,6", "1,1,1,1,1", 0);
        click(game, ROLL_CELL);
        host.run("tick 20");
        // The first roll of a turn counts as roll 1 and clears every hold first, so all five dice
        // roll.
        assertEquals(1, rolls());
        assertEquals("0,0,0,0,0", stored(Main.YACHT_HELD_KEY));
        // No task started by the rolls may have thrown on the server.
        assertTrue(host.server().getUncaughtErrors().isEmpty(), host.server().getUncaughtErrors().toString());
        assertFalse(host.player().getReceivedMessages().isEmpty());
    }
}
