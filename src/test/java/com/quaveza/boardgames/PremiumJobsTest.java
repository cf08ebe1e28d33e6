/*
 * Plays the premium games end to end on a test server, with Play as the player. Boards are placed
 * directly through BoardFrame.placeFrame. Cells are clicked by aiming at them and calling Main's
 * open method for the game. Settings are changed by opening a BoardMenu session and clicking
 * slots. Results are read from the frame's persistent data, from the game objects, and from the
 * messages the player received. Most tests finish by checking that the server recorded no uncaught
 * errors. The first test covers the free build's refusal of these games.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.*;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.DraughtsBoard;
import com.quaveza.boardgames.board.LudoBoard;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PegSolitaireBoard;
import com.quaveza.boardgames.board.PegSolitaireGame;
import com.quaveza.boardgames.board.ReversiBoard;
import com.quaveza.boardgames.board.YachtBoard;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The premium games, which start behind the premium check (the board is placed directly, then played
 * through Main and the board menu), and the free build's refusal of those games from a start.
 */
class PremiumJobsTest {
    @TempDir
    Path dir;

    /** Places the board directly and returns its new frame. */
    private static ItemFrame place(Play p, BoardFrame board) {
        // Frames are snapshotted first, so after the two ticks the new board is the one frame
        // missing from the snapshot. orElseThrow fails the test if none appeared.
        var before = List.copyOf(p.world.getEntitiesByClass(ItemFrame.class));
        board.withRotation(0).placeFrame();
        p.run("tick 2");
        return p.world.getEntitiesByClass(ItemFrame.class).stream().filter(f -> !before.contains(f)).findFirst().orElseThrow();
    }

    /** Aims at the cell and right-clicks it through Main, past the premium check of the frame click. */
    private static void hit(Play p, ItemFrame frame, int col, int row, BiConsumer<Player, ItemFrame> open) {
        // The open method is given only the player and the frame, so the cell it acts on comes
        // from the look direction that aim sets.
        p.aim(frame, col, row);
        open.accept(p.player, frame);
    }

    private static void menu(Play p, ItemFrame frame) {
        // The session is opened with the folder name stored on the frame.
        BoardMenu.openSession(p.main, p.player, frame, p.state(frame, Main.BOARD_FOLDER_KEY));
    }

    private static int told(Play p, String text) {
        // This counts occurrences rather than testing presence, so each repeated refusal of the
        // same text can be counted.
        return Collections.frequency(p.player.getReceivedMessages(), text);
    }

    @Test
    void freeBuildRefusesThePremiumGamesFromAStart() {
        Play p = new Play(dir);
        String premium = Messages.getPlain("premium.only");
        // Each premium name is refused both by the give command and by its own command.
        for (String game : List.of("draughts", "reversi", "ludo", "yacht", "pegsolitaire")) {
            assertTrue(p.run("/bg give " + game).contains(premium), game);
            assertTrue(p.run("/" + game).contains(premium), game);
        }
        assertTrue(p.run("/bg give checkers").contains(premium) && p.run("/bg give peg").contains(premium));
        // No refused command put anything into the inventory.
        assertTrue(p.player.getInventory().isEmpty());

        p.player.getInventory().addItem(DraughtsBoard.createEggItem(p.main));
        // The egg stays in slot 0 with its count unchanged, so it was not used up.
        assertNull(p.use(), "an egg got elsewhere is not placed");
        assertEquals(1, p.player.getInventory().getItem(0).getAmount());

        p.run("/bg give box");
        p.run("hold 1");
        ItemFrame box = p.use();
        // Each of the box choices 12 to 16 adds exactly one refusal and leaves the box in place.
        for (int slot = 12; slot <= 16; slot++) {
            int before = told(p, premium);
            p.run("look 0.5 64.03 -0.5");
            p.run("click");
            p.run("slot " + slot);
            assertEquals(before + 1, told(p, premium), "box choice " + slot);
            assertTrue(box.isValid());
        }

        ItemFrame reversi = place(p, new ReversiBoard(p.main, p.world.getBlockAt(-1, 63, 0)));
        String cells = p.state(reversi, Main.REVERSI_STATE_CELLS_KEY);
        int before = told(p, premium);
        // A plain click and a sneak-click on the directly placed reversi board are both refused.
        // The cells stay the same and no menu opens.
        p.aim(reversi, 3, 5);
        p.run("click");
        p.run("sneak true");
        p.run("click");
        assertEquals(before + 2, told(p, premium));
        assertEquals(cells, p.state(reversi, Main.REVERSI_STATE_CELLS_KEY));
        assertTrue(p.run("menu").contains("no menu open"));

        p.run("/tictactoe");
        p.run("use 2 63 -1");
        p.run("tick 2");
        ItemFrame ttt = p.world.getEntitiesByClass(ItemFrame.class).stream()
                .filter(f -> "tictactoe".equals(p.state(f, Main.BOARD_TYPE_KEY))).findFirst().orElseThrow();
        p.aim(ttt, 1, 1);
        // Sneaking was set true above and never reset, so this click is a sneak-click, which opens
        // the menu.
        p.run("click");
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("menu.title")), "sneak-click opens the board menu");
        p.run("slot 22");
        // Three refusals in total: two from the reversi board plus one for slot 22.
        assertEquals(before + 3, told(p, premium), "the larger grids are premium");
    }

    @Test
    void draughtsBothVariantsAndTheComputerAnswers() {
        Play p = new Play(dir);
        ItemFrame frame = place(p, new DraughtsBoard(p.main, p.world.getBlockAt(0, 63, -1)));
        DraughtsGame game = DraughtsGame.getForFrame(frame);
        assertEquals(10, game.getBoardSize());
        assertEquals('W', game.getCurrentPlayer(), "white opens international play");
        // Splitting with limit -1 gives one more part than there are matches; for example,
        // "a,White,White" splits into 3 parts, which is 2 pieces. The default 10-row board has 20
        // white pieces.
        assertEquals(20, p.state(frame, Main.DRAUGHTS_STATE_CELLS_KEY).split("White", -1).length - 1);

        menu(p, frame);
        // These menu choices switch the board to 8 by 8, with 12 white pieces.
        p.run("slot 20");
        p.run("slot 22");
        p.run("slot 49");
        assertEquals(8, game.getBoardSize());
        assertEquals(8, frame.getPersistentDataContainer().get(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER));
        assertEquals(12, p.state(frame, Main.DRAUGHTS_STATE_CELLS_KEY).split("White", -1).length - 1);
        p.run("tick 40");
        assertEquals('W', game.getCurrentPlayer(), "the computer plays black, which opens English play");

        // The image rows are mirrored on the 8-row board: image row 5 is game row 7 - 5 = 2 and
        // image row 4 is game row 3, which is what the cell checks below read.
        hit(p, frame, 2, 5, p.main::openDraughtsGame);
        hit(p, frame, 3, 4, p.main::openDraughtsGame);
        assertEquals("White", game.getCellAt(3, 3));
        assertNull(game.getCellAt(2, 2));
        p.run("tick 10");
        assertEquals('B', game.getCurrentPlayer());
        // The state is captured while black is to move, so the later comparison shows that the
        // computer changed the board.
        String moved = p.state(frame, Main.DRAUGHTS_STATE_CELLS_KEY);
        p.run("tick 50");
        assertEquals('W', game.getCurrentPlayer(), "the computer answered");
        assertNotEquals(moved, p.state(frame, Main.DRAUGHTS_STATE_CELLS_KEY));
        assertEquals(DraughtsGame.GameState.ONGOING, game.getGameState());
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void reversiFlipsScoresAndTheComputerAnswers() {
        Play p = new Play(dir);
        ItemFrame frame = place(p, new ReversiBoard(p.main, p.world.getBlockAt(0, 63, -1)));
        ReversiGame game = ReversiGame.forFrame(frame);
        // With rows mirrored, image (3,5) is game (3,2). Black plays there and flips d4, which is
        // cell 3 * 8 + 3 = 27.
        hit(p, frame, 3, 5, p.main::openReversiGame);
        assertEquals("B", game.getCells()[3 * 8 + 3], "d4 is flipped");
        assertEquals('W', game.getCurrentPlayer());

        // Black takes c1 and flips b1: nobody can move any more, black wins 3 to 0.
        String[] cells = new String[64];
        cells[0] = "B";
        cells[1] = "W";
        frame.getPersistentDataContainer().set(Main.REVERSI_STATE_CELLS_KEY, PersistentDataType.STRING,
                String.join(",", cells).replace("null", ""));
        frame.getPersistentDataContainer().set(Main.REVERSI_STATE_TURN_KEY, PersistentDataType.STRING, "B");
        // The cached game is dropped so that forFrame rebuilds it from the persistent data written
        // above.
        ReversiGame.removeGame(frame.getUniqueId());
        // Image (2,7) is game (2,0). Black there flips (1,0), leaving three black discs to none.
        hit(p, frame, 2, 7, p.main::openReversiGame);
        assertEquals(ReversiGame.GameState.BLACK_WINS, ReversiGame.forFrame(frame).getGameState());
        assertTrue(p.told(Messages.getPlain("reversi.blackWinsScore", "black", 3, "white", 0)));

        menu(p, frame);
        // The menu starts a new game against the computer, with black to move first.
        p.run("slot 21");
        p.run("slot 49");
        game = ReversiGame.forFrame(frame);
        assertEquals('B', game.getCurrentPlayer());
        hit(p, frame, 3, 5, p.main::openReversiGame);
        assertEquals('W', game.getCurrentPlayer());
        p.run("tick 30");
        assertEquals('B', game.getCurrentPlayer(), "the computer played white");
        // After black's opening flip, white has one disc. The computer's disc plus at least one
        // flip brings white to three or more.
        assertTrue(java.util.Arrays.stream(game.getCells()).filter("W"::equals).count() >= 3, "its pawn and a flip");
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void ludoRollsTheDieAndComputersTakeTurns() {
        Play p = new Play(dir);
        ItemFrame frame = place(p, new LudoBoard(p.main, p.world.getBlockAt(0, 63, -1)));
        String red = Messages.getPlain("colors.red"), green = Messages.getPlain("colors.green");
        // Placing the board announces red's turn straight away.
        assertTrue(p.told(Messages.getPlain("ludo.turn", "player", red)));
        hit(p, frame, 7, 7, p.main::openLudoGame);
        p.run("tick 15");
        // The ticks give the die roll time to finish before its message is checked.
        assertTrue(p.player.getReceivedMessages().stream().anyMatch(m -> rolled(m, red)), "the die was rolled for red");

        menu(p, frame);
        p.run("slot 19");
        p.run("slot 21");
        for (int i = 0; i < 2; i++) p.run("slot 23");
        for (int i = 0; i < 2; i++) p.run("slot 25");
        // Messages heard so far are skipped, so only the game started by slot 49 counts below.
        int heard = p.player.getReceivedMessages().size();
        p.run("slot 49");
        assertTrue(p.state(frame, Main.LUDO_STATE_KEY).startsWith("2200;"));
        p.run("tick 400");
        List<String> later = p.player.getReceivedMessages().subList(heard, p.player.getReceivedMessages().size());
        // Both red and green must roll during the 400 ticks with no click from the player.
        assertTrue(later.stream().anyMatch(m -> rolled(m, red)) && later.stream().anyMatch(m -> rolled(m, green)), later.toString());
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    private static boolean rolled(String message, String player) {
        // The roll is not known ahead of time, so each face from 1 to 6 is tried against the
        // message.
        for (int roll = 1; roll <= 6; roll++)
            if (message.equals(Messages.getPlain("ludo.rolled", "player", player, "roll", roll))) return true;
        return false;
    }

    @Test
    void yachtRollsHoldsScoresAllThirteenLinesAndEnds() {
        Play p = new Play(dir);
        ItemFrame frame = place(p, new YachtBoard(p.main, p.world.getBlockAt(0, 63, -1)));
        YachtGame game = YachtGame.forFrame(frame);
        hit(p, frame, 8, 5, p.main::openYachtGame);
        // Clicking a score line before any roll is refused.
        assertTrue(p.told(Messages.getPlain("yacht.rollBeforeScore")));

        hit(p, frame, 4, 4, p.main::openYachtGame);
        p.run("tick 15");
        String first = p.state(frame, Main.YACHT_DICE_KEY).split(",")[0];
        // Cell (0,8) holds the first die, which the held-dice string shows as a leading 1.
        hit(p, frame, 0, 8, p.main::openYachtGame);
        assertTrue(p.state(frame, Main.YACHT_HELD_KEY).startsWith("1"));
        for (int i = 0; i < 2; i++) {
            hit(p, frame, 4, 4, p.main::openYachtGame);
            p.run("tick 15");
        }
        assertEquals(first, p.state(frame, Main.YACHT_DICE_KEY).split(",")[0], "a held die keeps its face");
        // The held die kept its face over the two further rolls; with the first roll, that makes
        // three rolls in the turn.
        assertEquals(3, frame.getPersistentDataContainer().get(Main.YACHT_ROLLS_KEY, PersistentDataType.INTEGER));
        hit(p, frame, 4, 4, p.main::openYachtGame);
        // A fourth roll is refused at the limit of 3.
        assertTrue(p.told(Messages.getPlain("yacht.maxRolls", "max", 3)));

        // The thirteen score cells, one for each category, listed as image column and row.
        int[][] lines = {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {8, 0}, {8, 1}, {8, 2}, {8, 3}, {8, 4}, {8, 5}, {7, 6}};
        for (int i = 0; i < lines.length; i++) {
            // The first line is scored on the dice already rolled above; every later line starts a
            // new turn with one roll.
            if (i > 0) {
                hit(p, frame, 4, 4, p.main::openYachtGame);
                p.run("tick 15");
            }
            hit(p, frame, lines[i][0], lines[i][1], p.main::openYachtGame);
            // Each scored line fills exactly one more category.
            assertEquals(i + 1, game.countFilledCategories());
        }
        assertTrue(p.told(Messages.getPlain("yacht.gameFinished", "total", game.getTotalScore())));
        hit(p, frame, 4, 4, p.main::openYachtGame);
        // Once all categories are filled, a further roll only gets the game-over message.
        assertTrue(p.told(Messages.getPlain("game.over")));
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void pegSolitaireJumpsChangesLayoutAndIsWon() {
        Play p = new Play(dir);
        ItemFrame frame = place(p, new PegSolitaireBoard(p.main, p.world.getBlockAt(0, 63, -1)));
        PegSolitaireGame game = PegSolitaireGame.getOrCreate(frame);
        // The peg at (3,1) jumps over (3,2) into the empty centre (3,3), emptying the first two
        // cells.
        hit(p, frame, 3, 1, p.main::openPegSolitaireGame);
        hit(p, frame, 3, 3, p.main::openPegSolitaireGame);
        assertEquals(List.of("E", "E", "P"), List.of(game.getCell(3, 1), game.getCell(3, 2), game.getCell(3, 3)));
        p.run("tick 20");

        String[] layouts = {"French", "German", "Diamond"};
        int[] sizes = {7, 9, 9};
        for (int i = 0; i < 3; i++) {
            menu(p, frame);
            // Slots 19, 20 and 21 pick French, German and Diamond. Each new board has 7 or 9 rows
            // and an empty centre at size / 2, so (3,3) or (4,4).
            p.run("slot " + (19 + i));
            p.run("slot 49");
            assertEquals(layouts[i], PegSolitaireGame.getOrCreate(frame).getLayout());
            assertEquals(sizes[i], frame.getPersistentDataContainer().get(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER));
            assertEquals("E", PegSolitaireGame.getOrCreate(frame).getCell(sizes[i] / 2, sizes[i] / 2));
        }

        // Two pegs left above the centre of an English board: the last jump wins.
        p.run("frame -1 63 0");
        // The frame created at x = -1 is found by its block X.
        ItemFrame end = null;
        for (ItemFrame f : p.world.getEntitiesByClass(ItemFrame.class)) if (f.getLocation().getBlockX() == -1) end = f;
        var pdc = end.getPersistentDataContainer();
        StringBuilder cells = new StringBuilder();
        // The cells are laid out row by row, with x = i % 7 and y = i / 7. Pegs go at (3,1) and
        // (3,2), other playable English cells get E, and cells off the cross stay empty between
        // commas.
        for (int i = 0; i < 49; i++) {
            int x = i % 7, y = i / 7;
            if (i > 0) cells.append(',');
            if (x == 3 && (y == 1 || y == 2)) cells.append('P');
            else if (PegSolitaireGame.isPlayableCell(x, y, "English")) cells.append('E');
        }
        pdc.set(Main.BOARD_TYPE_KEY, PersistentDataType.STRING, "pegsolitaire");
        pdc.set(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER, 7);
        pdc.set(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER, 7);
        pdc.set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, "English");
        pdc.set(Main.PEG_STATE_CELLS_KEY, PersistentDataType.STRING, cells.toString());
        hit(p, end, 3, 1, p.main::openPegSolitaireGame);
        // Jumping (3,1) over (3,2) into (3,3) leaves a single peg, which wins the game.
        hit(p, end, 3, 3, p.main::openPegSolitaireGame);
        assertTrue(p.told(Messages.getPlain("pegSolitaire.won")));
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }
}
