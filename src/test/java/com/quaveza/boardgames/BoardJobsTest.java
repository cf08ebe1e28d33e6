/*
 * Tests drive a player session through text commands (run, use, click, square, aim) and check the
 * result in frame persistent data, block displays, open menus and chat. Each test builds its own
 * Play on the JUnit temporary directory, except the restart test, which starts a Host from
 * target/classes and wraps it. Menus are worked by slot index, so the numbers used here are tied
 * to the menu layouts. Where a game runs on scheduled tasks, ticks are run before asserting.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.*;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.DraughtsBoard;
import com.quaveza.boardgames.board.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Boards and the box in the world, the free games, the menus and a restart. */
class BoardJobsTest {
    /**
     * JUnit gives each test a fresh directory; the board menu test copies image files under
     * plugins/BoardGames/Images inside it.
     */
    @TempDir
    Path dir;

    /**
     * Counts displays of one block material; the tests pass BLUE_STAINED_GLASS to count the shown
     * move targets.
     */
    private static long count(List<BlockDisplay> displays, Material glass) {
        return displays.stream().filter(d -> d.getBlock().getMaterial() == glass).count();
    }

    /**
     * A box part is any block display with BOX_DISPLAY_KEY stored as a string; the box test
     * expects 2 of them closed and 3 open.
     */
    private static List<BlockDisplay> boxParts(Play p) {
        return p.world.getEntitiesByClass(BlockDisplay.class).stream()
                .filter(d -> d.getPersistentDataContainer().has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING)).toList();
    }

    /**
     * Counts displays visible by default, which leaves out the aim overlay (found through
     * isVisibleByDefault being false), so the restart test can compare piece counts alone.
     */
    private static long visible(Play p, ItemFrame frame) {
        return p.displays(frame).stream().filter(BlockDisplay::isVisibleByDefault).count();
    }

    /** Sneak-right-clicks the board's centre, which opens the board menu. */
    private static void openMenu(Play p, ItemFrame frame) {
        // Sneak is switched on only around the click and off again, so later plain clicks in the
        // same test act on the board.
        p.run("sneak true");
        p.run("look 0.5 " + frame.getLocation().getY() + " -0.5");
        p.run("click");
        p.run("sneak false");
    }

    /** The menu slot whose item name contains the text, or -1. */
    private static int slotNamed(Play p, String text) {
        // Only the top inventory of the open view is scanned, and the first matching slot is
        // returned.
        var top = p.player.getOpenInventory().getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null && item.hasItemMeta() && item.getItemMeta().getDisplayName().contains(text)) return i;
        }
        return -1;
    }

    @Test
    void eggPlacesAFloorBoardOnlyOnAFreeSolidBlock() {
        Play p = new Play(dir);
        // Three eggs let the count show each step: 2 left after the first board, 1 after the one
        // placed on the empty frame.
        for (int i = 0; i < 3; i++) p.run("/bg give chess");
        // The block at 64 is air and the one at 62 is covered; both uses must leave no frame.
        p.run("use 0 64 -3");
        p.run("use 0 62 -3");
        assertTrue(p.world.getEntitiesByClass(ItemFrame.class).isEmpty(), "air and covered blocks are refused");

        ItemFrame frame = p.use();
        assertEquals(BlockFace.UP, frame.getFacing());
        assertEquals(Material.FILLED_MAP, frame.getItem().getType());
        assertNotNull(((MapMeta) frame.getItem().getItemMeta()).getMapView());
        assertEquals("chess", p.state(frame, Main.BOARD_TYPE_KEY));
        assertEquals(0, Main.getBoardRotation(frame));
        assertEquals(2, p.player.getInventory().getItem(0).getAmount());
        assertTrue(p.told(Messages.getPlain("command.boardPlacedHelp")));
        assertFalse(p.displays(frame).isEmpty(), "the pieces stand on the board");

        // Using the same block again must not add a second board.
        p.run("use 0 63 -1");
        assertEquals(1, p.world.getEntitiesByClass(ItemFrame.class).size(), "a second board on the same block is refused");

        // An empty frame is hung at x 2 and a draughts egg put in slot 1; that egg is refused
        // there, so it keeps its count and the frame stays empty.
        p.run("frame 2 63 -1");
        p.run("look 2.5 64.03 -0.5");
        p.player.getInventory().setItem(1, DraughtsBoard.createEggItem(p.main));
        p.run("hold 1");
        p.run("click");
        assertEquals(1, p.player.getInventory().getItem(1).getAmount(), "a refused egg stays");
        assertEquals(Material.AIR, framesOnX2(p).get(0).getItem().getType(), "and so does the empty frame");
        p.run("hold 0");
        // The chess egg in slot 0 then takes the empty frame's place, checked after two ticks.
        p.run("click");
        p.run("tick 2");
        List<ItemFrame> there = framesOnX2(p);
        assertEquals(1, there.size(), "the board takes the empty frame's place");
        ItemFrame onFrame = there.get(0);
        assertEquals("chess", p.state(onFrame, Main.BOARD_TYPE_KEY));
        assertEquals(1, p.player.getInventory().getItem(0).getAmount());
        assertFalse(p.displays(onFrame).isEmpty());
        // e2 then e4 is one white move, so the turn key turns to B.
        p.square(onFrame, "e2");
        p.square(onFrame, "e4");
        assertEquals("B", p.state(onFrame, Main.CHESS_STATE_TURN_KEY), "clicks play on it");
    }

    /**
     * Only valid frames count, so a removed empty frame at x 2 is not seen.
     */
    private static List<ItemFrame> framesOnX2(Play p) {
        return p.world.getEntitiesByClass(ItemFrame.class).stream().filter(f -> f.isValid() && f.getLocation().getBlockX() == 2).toList();
    }

    @Test
    void boxMenuOpensClosesRecoversAndPlacesAGame() {
        Play p = new Play(dir);
        p.run("/bg give box");
        // The single box item is used up, leaving slot 0 empty.
        ItemFrame box = p.use();
        assertTrue(box.getPersistentDataContainer().has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING));
        assertEquals(2, boxParts(p).size());
        assertNull(p.player.getInventory().getItem(0));

        p.run("look 0.5 64.03 -0.5");
        p.run("click");
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("boxMenu.title")));
        // Slot 27 of the box menu opens the box: BOX_CLOSED_KEY becomes 0 and a third part
        // appears.
        p.run("slot 27");
        assertEquals((byte) 0, box.getPersistentDataContainer().get(Main.BOX_CLOSED_KEY, PersistentDataType.BYTE));
        assertEquals(3, boxParts(p).size(), "an open box shows its board and lid");

        p.run("click");
        // Slot 31 picks the box up: frame and parts go, and slot 0 holds an item marked with
        // BOX_ITEM_KEY.
        p.run("slot 31");
        assertFalse(box.isValid());
        assertTrue(boxParts(p).isEmpty());
        assertTrue(p.player.getInventory().getItem(0).getItemMeta().getPersistentDataContainer()
                .has(Main.BOX_ITEM_KEY, PersistentDataType.BYTE));

        p.use();
        p.run("look 0.5 64.03 -0.5");
        p.run("click");
        // Slot 11 lays a chess board from the box, after which no box part remains and one frame
        // exists.
        p.run("slot 11");
        p.run("tick 2");
        ItemFrame board = p.board();
        assertEquals("chess", p.state(board, Main.BOARD_TYPE_KEY));
        assertTrue(boxParts(p).isEmpty());
        assertEquals(1, p.world.getEntitiesByClass(ItemFrame.class).size());
    }

    @Test
    void ticTacToeAlternatesTellsTheWinnerAndRefusesFurtherClicks() {
        Play p = new Play(dir);
        p.run("/tictactoe");
        ItemFrame frame = p.use();
        // click takes column then row; X opens, so one click leaves O to move.
        p.click(frame, 0, 0);
        assertEquals("O", p.state(frame, Main.TTT_STATE_TURN_KEY));
        int oneCell = p.displays(frame).size();
        assertTrue(oneCell > 0, "a pawn is drawn on the cell");
        p.click(frame, 0, 1);
        // The second click on the same cell is refused, so X stays to move.
        p.click(frame, 0, 1);
        assertEquals("X", p.state(frame, Main.TTT_STATE_TURN_KEY), "a taken cell is refused");
        p.click(frame, 1, 0);
        p.click(frame, 1, 1);
        p.click(frame, 2, 0);
        // Cells are stored row by row, index row * 3 + column: X at (0,0), (1,0), (2,0) gives 0 to
        // 2, O at (0,1) and (1,1) gives 3 and 4; the full top row wins for X.
        assertEquals("XXXOO    ", p.state(frame, Main.TTT_STATE_CELLS_KEY));
        assertEquals("X", p.state(frame, Main.TTT_STATE_WINNER_KEY));
        assertTrue(p.told(Messages.getPlain("game.winner", "winner", 'X')));

        int shown = p.displays(frame).size();
        // After a win a click changes neither the cells nor the number of displays.
        p.click(frame, 2, 2);
        assertEquals("XXXOO    ", p.state(frame, Main.TTT_STATE_CELLS_KEY));
        assertEquals(shown, p.displays(frame).size());
    }

    @Test
    void chessMovesWithHighlightsPromotesAndTellsCheckAndMate() {
        Play p = new Play(dir);
        p.run("/chess");
        ItemFrame frame = p.use();
        p.square(frame, "f2");
        assertEquals(2, count(p.displays(frame), Material.BLUE_STAINED_GLASS), "f3 and f4 are shown");
        // Clicks come in select-then-target pairs: f3, e7-e5, g4, then queen d8 to h4, which mates
        // white.
        for (String sq : List.of("f3", "e7", "e5", "g2", "g4", "d8", "h4")) p.square(frame, sq);
        p.run("tick 30");
        ChessGame game = ChessGame.forFrame(frame);
        // getCell takes the file then the rank counted from 0, so h4 is (7, 3) and a8 is (0, 7).
        assertEquals("QueenB", game.getCell(7, 3));
        assertEquals(ChessGame.GameState.CHECKMATE, game.getGameState());
        assertTrue(p.told(Messages.getPlain("chess.checkmate", "winner", Messages.getPlain("colors.black"))));
        p.square(frame, "a2");
        assertFalse(game.hasSelection(), "no move after mate");

        // A pawn on b7 takes the rook on a8 and promotes; the new queen checks the king on h8.
        String[] cells = new String[64];
        cells[4] = "KingW";
        cells[49] = "PawnW";
        cells[56] = "RookB";
        cells[63] = "KingB";
        var pdc = frame.getPersistentDataContainer();
        // join writes null entries as "null"; replacing them leaves empty fields between the
        // commas.
        pdc.set(Main.CHESS_STATE_CELLS_KEY, PersistentDataType.STRING, String.join(",", cells).replace("null", ""));
        pdc.set(Main.CHESS_STATE_TURN_KEY, PersistentDataType.STRING, "W");
        // The game is discarded so the next forFrame builds it from the state just written, and
        // rebuildDisplays redraws its pieces.
        ChessGame.discard(frame.getUniqueId());
        game = ChessGame.forFrame(frame);
        game.rebuildDisplays(p.main, frame);
        p.square(frame, "b7");
        p.square(frame, "a8");
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("promotion.title")));
        // Slot 1 of the promotion menu gives the queen, which the next assertion checks on a8.
        p.run("slot 1");
        assertEquals("QueenW", game.getCell(0, 7));
        assertEquals('B', game.getCurrentPlayer());
        assertTrue(p.told(Messages.getPlain("chess.sideInCheck", "player", Messages.getPlain("colors.black"))));
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void computerAnswersEachMoveAndTwoComputersPlay() {
        Play p = new Play(dir);
        p.run("/chess");
        ItemFrame frame = p.use();
        openMenu(p, frame);
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("menu.title")));
        // After this slot sequence the stored CHESS_AI_LEVEL_KEY is 1 and the computer plays
        // white, moving first.
        p.run("slot 22");
        for (int i = 0; i < 4; i++) p.run("slot 24");
        p.run("slot 30");
        p.run("slot 49");
        assertEquals(1, frame.getPersistentDataContainer().get(Main.CHESS_AI_LEVEL_KEY, PersistentDataType.INTEGER));
        ChessGame game = ChessGame.forFrame(frame);
        p.run("tick 30");
        assertEquals('B', game.getCurrentPlayer(), "the computer plays white and opens");
        p.square(frame, "g8");
        p.square(frame, "h6");
        assertEquals("KnightB", game.getCell(7, 5));
        p.run("tick 30");
        assertEquals('B', game.getCurrentPlayer(), "the computer answered");
        // Two computer moves are recorded: the opening and the answer.
        assertEquals(2, game.getRecentAiMoves().size());

        openMenu(p, frame);
        // Slots 22 and 49 again leave both sides to the computer; the recent moves must then hold
        // at least four, from both W and B.
        p.run("slot 22");
        p.run("slot 49");
        p.run("tick 120");
        List<String> moves = ChessGame.forFrame(frame).getRecentAiMoves();
        assertTrue(moves.stream().anyMatch(m -> m.startsWith("W")) && moves.stream().anyMatch(m -> m.startsWith("B")), moves.toString());
        assertTrue(moves.size() >= 4, moves.toString());
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void boardMenuRelaunchesPicksImageAndPawnsRemovesAndChangesGame() throws Exception {
        Play p = new Play(dir);
        Path data = dir.resolve("plugins/BoardGames/Images");
        // Wood.png copies the default board so it shows in the image list; Broken holds only X.svg
        // and must be refused as incomplete, while Blue holds both symbols.
        Files.copy(data.resolve("Board/TicTacToe/3x3/Default.png"), data.resolve("Board/TicTacToe/3x3/Wood.png"));
        Files.createDirectories(data.resolve("Pawn/TicTacToe/Broken"));
        Files.copy(data.resolve("Pawn/TicTacToe/Default/X.svg"), data.resolve("Pawn/TicTacToe/Broken/X.svg"));
        Files.createDirectories(data.resolve("Pawn/TicTacToe/Blue"));
        for (String svg : List.of("X.svg", "O.svg"))
            Files.copy(data.resolve("Pawn/TicTacToe/Default/" + svg), data.resolve("Pawn/TicTacToe/Blue/" + svg));
        p.run("/tictactoe");
        // Two eggs, so after the board is removed the returned egg makes the stack 2.
        p.run("/tictactoe");
        ItemFrame frame = p.use();
        p.click(frame, 1, 1);
        assertFalse(p.displays(frame).isEmpty());

        openMenu(p, frame);
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("menu.title")));
        // Slot 20 then 49 relaunches the game: cells empty, O to move first and no pawn displays
        // left.
        p.run("slot 20");
        p.run("slot 49");
        assertEquals("         ", p.state(frame, Main.TTT_STATE_CELLS_KEY));
        assertEquals("O", p.state(frame, Main.TTT_STATE_TURN_KEY), "the launch starts with the chosen symbol");
        assertTrue(p.displays(frame).isEmpty());

        openMenu(p, frame);
        p.run("slot 1");
        p.run("slot " + slotNamed(p, "Wood"));
        assertEquals("Wood.png", p.state(frame, Main.BOARD_IMAGE_KEY));
        p.run("slot 2");
        // Picking Broken sends menu.incompleteSet and keeps the Default pawn set.
        p.run("slot " + slotNamed(p, "Broken"));
        assertTrue(p.player.getReceivedMessages().stream().anyMatch(m -> m.contains("Broken")
                && m.equals(Messages.getPlain("menu.incompleteSet", "set", "Broken", "required", Messages.getPlain("menu.requiredTicTacToeSet")))));
        assertEquals("Default", p.state(frame, Main.TTT_PAWN_SET_KEY));
        p.run("slot " + slotNamed(p, "Blue"));
        assertEquals("Blue", p.state(frame, Main.TTT_PAWN_SET_KEY));

        p.run("slot 0");
        // Slot 0 then 45 removes the board and gives its egg back.
        p.run("slot 45");
        assertFalse(frame.isValid());
        assertTrue(p.told(Messages.getPlain("menu.boardRemoved")));
        assertEquals(2, p.player.getInventory().getItem(0).getAmount(), "the egg comes back");

        frame = p.use();
        openMenu(p, frame);
        // Slot 53 changes the game: the board frame goes, a box takes its place and the box menu
        // opens.
        p.run("slot 53");
        assertFalse(frame.isValid());
        ItemFrame box = p.board();
        assertTrue(box.getPersistentDataContainer().has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING));
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("boxMenu.title")));
    }

    @Test
    void aimedCellGetsAGlassOverlayColouredByTheGame() {
        Play p = new Play(dir);
        p.run("/chess");
        ItemFrame frame = p.use();
        Material[] seen = new Material[4];
        String[] squares = {"e2", "a1", "e7"};
        for (int i = 0; i < 4; i++) {
            if (i == 3) p.square(frame, "e2");
            // The screen row counts down from rank 8, so e2 is (4, 6); the fourth round selects e2
            // first and aims at (4, 4), which is e4.
            int[] cell = i == 3 ? new int[]{4, 4} : new int[]{squares[i].charAt(0) - 'a', 7 - (squares[i].charAt(1) - '1')};
            p.aim(frame, cell[0], cell[1]);
            p.run("tick 1");
            List<BlockDisplay> overlay = p.displays(frame).stream().filter(d -> !d.isVisibleByDefault()).toList();
            // Exactly one overlay: hidden by default, but shown to this player.
            assertEquals(1, overlay.size());
            assertTrue(p.player.canSee(overlay.get(0)));
            // The cell's left edge is the frame's x minus 0.5 plus its pixel start over 128 pixels
            // per block.
            double x0 = frame.getLocation().getX() - 0.5 + BoardFrame.cellPixelStart(cell[0], 8, Main.getBoardBorder(frame)) / 128.0;
            assertEquals(x0, overlay.get(0).getLocation().getX(), 1e-6, "over the aimed cell");
            seen[i] = overlay.get(0).getBlock().getMaterial();
        }
        // Expected colours in order: e2 lime, a1 red, e7 yellow, and e4 blue once e2 is selected.
        assertArrayEquals(new Material[]{Material.LIME_STAINED_GLASS, Material.RED_STAINED_GLASS,
                Material.YELLOW_STAINED_GLASS, Material.BLUE_STAINED_GLASS}, seen);
        // Looking above the board must clear the overlay.
        p.run("look 0.5 70 0.5");
        p.run("tick 1");
        assertTrue(p.displays(frame).stream().allMatch(BlockDisplay::isVisibleByDefault), "no overlay off the board");
    }

    private static MapView map(ItemFrame frame) {
        return ((MapMeta) frame.getItem().getItemMeta()).getMapView();
    }

    @Test
    void restartBringsBackGamesSettingsAndMaps() {
        // The host loads the plugin from target/classes; the fresh class loader after restart is
        // compared against the map renderers.
        Host host = Host.start(dir, Path.of("target/classes"));
        Play p = new Play(host);
        p.run("op true");
        p.run("/chess");
        ItemFrame frame = p.use();
        p.square(frame, "e2");
        p.square(frame, "e4");
        p.run("tick 20");
        long pieces = visible(p, frame);
        p.run("/bg settings");
        // After settings slots 2 and 20 the next tic-tac-toe board gets rotation 2 and the box
        // recipe is not registered after restart.
        p.run("slot 2");
        p.run("slot 20");
        p.run("close");
        p.run("/tictactoe");
        p.run("look 0.5 63 3");
        p.run("use 0 63 1");
        p.run("tick 2");
        ItemFrame ttt = p.world.getEntitiesByClass(ItemFrame.class).stream()
                .filter(f -> "tictactoe".equals(p.state(f, Main.BOARD_TYPE_KEY))).findFirst().orElseThrow();
        assertEquals(2, Main.getBoardRotation(ttt));
        List<MapView> maps = List.of(map(frame), map(ttt));

        // After restart the map ids are kept, each map has a renderer from the new class loader
        // and the visible piece count is unchanged.
        p.run("restart");
        ClassLoader fresh = host.plugin().getClass().getClassLoader();
        assertNull(host.server().getRecipe(new NamespacedKey("boardgames", "box_recipe")), "craft stays off");
        assertEquals(List.of(maps.get(0).getId(), maps.get(1).getId()), List.of(map(frame).getId(), map(ttt).getId()));
        for (MapView map : maps)
            assertTrue(map.getRenderers().stream().anyMatch(r -> r.getClass().getClassLoader() == fresh), "map " + map.getId() + " is drawn again");
        assertEquals(pieces, visible(p, frame), "the pieces are drawn once");

        p.square(frame, "e7");
        // Black to move after restart, so e7 shows e6 and e5 as targets.
        assertEquals(2, count(p.displays(frame), Material.BLUE_STAINED_GLASS), "black to move: e6 and e5");
        p.square(frame, "e5");
        p.run("tick 20");
        assertEquals("W", p.state(frame, Main.CHESS_STATE_TURN_KEY));
        // The same visible count after e7-e5 shows the moved piece was not left standing on e7.
        assertEquals(pieces, visible(p, frame), "no piece left behind on e7");
        assertTrue(host.server().getUncaughtErrors().isEmpty());
    }
}
