/*
 * Tests peg solitaire layouts, jump moves, saving and the end of a game on a board placed directly
 * on a block. Games are either reset to a layout or loaded from a cells string written onto the
 * frame, and the cached game is dropped first so the frame's data is read. After each test forty
 * ticks run and the server must report no uncaught errors, so any animation a move starts is
 * checked as well.
 */
package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.StandInText;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Peg solitaire layouts, jumps and the end of a game (premium: the board is placed directly). */
class PegSolitaireRulesTest {
    @TempDir Path dir;
    private Host host;
    private ItemFrame frame;

    @BeforeEach
    void placeBoard() {
        host = Host.start(dir);
        new PegSolitaireBoard(host.plugin(), host.world().getBlockAt(0, 63, 0)).withRotation(0).placeFrame();
        host.run("tick 2");
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    /** Loads a board of the layout with pegs only on the "x,y" cells given, through the saved state. */
    private PegSolitaireGame load(String layout, String... pegs) {
        // Cells are written row by row with x varying fastest, one comma-separated slot per cell;
        // playable cells get P or E, and the other cells leave an empty slot.
        int size = PegSolitaireBoard.sizeFor(layout);
        Set<String> at = Set.of(pegs);
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // A comma comes before every cell except (0,0).
            if (x + y > 0) sb.append(',');
            if (PegSolitaireGame.isPlayableCell(x, y, layout)) sb.append(at.contains(x + "," + y) ? "P" : "E");
        }
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, layout);
        pdc.set(Main.PEG_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        // The cached game is dropped so getOrCreate reads the state just written.
        PegSolitaireGame.removeGame(frame.getUniqueId());
        return PegSolitaireGame.getOrCreate(frame);
    }

    /**
     * Counts every jump move on the board by asking each cell in turn.
     */
    private int jumpCount(PegSolitaireGame g) {
        int n = 0;
        for (int y = 0; y < g.getBoardSize(); y++) for (int x = 0; x < g.getBoardSize(); x++) n += g.findJumpMoves(x, y).size();
        return n;
    }

    private boolean told(String key, Object... args) {
        // Matches the plain form of the formatted message against what the player received.
        return host.player().getReceivedMessages().contains(StandInText.plain(Messages.get(key, args)));
    }

    @AfterEach
    void animationsRunClean() {
        // Forty ticks let the animations started by moves run before the error check.
        host.run("tick 40");
        assertEquals(List.of(), host.server().getUncaughtErrors());
    }

    @Test
    void eachLayoutHasItsHolesAndStartsWithTheCentreEmpty() {
        PegSolitaireGame g = PegSolitaireGame.getOrCreate(frame);
        // Expected peg counts, given in the same order as LAYOUTS.
        int[] pegs = {32, 36, 44, 40};
        for (int i = 0; i < 4; i++) {
            String layout = PegSolitaireBoard.LAYOUTS[i];
            g.resetBoard(layout);
            // The centre index; for a board of size 7 it is 3.
            int c = g.getBoardSize() / 2;
            assertEquals(pegs[i], g.countPegs(), layout);
            assertEquals("E", g.getCell(c, c), layout);
            // At the start only the four pegs two cells from the empty centre can jump into it.
            assertEquals(4, jumpCount(g), layout + ": only the four pegs two away from the centre can jump");
        }
        // Cells outside a layout's shape read as null, playable cells as P or E.
        g.resetBoard("English");
        assertNull(g.getCell(1, 1));
        g.resetBoard("French");
        assertEquals("P", g.getCell(1, 1));
        assertNull(g.getCell(1, 0));
        g.resetBoard("German");
        assertEquals("P", g.getCell(3, 0));
        assertNull(g.getCell(2, 2));
        g.resetBoard("Diamond");
        assertEquals("P", g.getCell(4, 0));
        assertNull(g.getCell(3, 0));
    }

    @Test
    void aJumpTakesTheJumpedPegAndNeverLeavesTheShape() {
        PegSolitaireGame g = PegSolitaireGame.getOrCreate(frame);
        g.resetBoard("English");
        // (3,1) can only jump over (3,2) into the empty centre (3,3); (3,0) has nowhere to land,
        // since (3,2) is still filled.
        List<int[]> moves = g.findJumpMoves(3, 1);
        assertEquals(1, moves.size());
        assertEquals(3, moves.get(0)[0]);
        assertEquals(3, moves.get(0)[1]);
        assertTrue(g.findJumpMoves(3, 0).isEmpty());
        // The start cell and the jumped cell empty and the landing cell fills: 32 - 1 = 31 pegs.
        g.movePeg(3, 1, 3, 3, host.plugin(), frame);
        assertEquals("E", g.getCell(3, 1));
        assertEquals("E", g.getCell(3, 2));
        assertEquals("P", g.getCell(3, 3));
        assertEquals(31, g.countPegs());
        // Rebuilding the game from the frame must still give 31 pegs, so the move was saved on the
        // frame.
        PegSolitaireGame.removeGame(frame.getUniqueId());
        assertEquals(31, PegSolitaireGame.getOrCreate(frame).countPegs(), "the move is saved on the frame");

        // (6,1) is outside the diamond, so (4,1) cannot jump there over (5,1).
        g = load("Diamond", "4,1", "5,1", "4,2");
        assertTrue(g.findJumpMoves(4, 1).stream().noneMatch(m -> m[0] == 6));
        // That leaves a single move, the jump down over (4,2).
        assertEquals(1, g.findJumpMoves(4, 1).size());
    }

    @Test
    void wonOnlyWithTheLastPegInTheCentre() {
        // The jump over (3,2) leaves the last peg on the centre (3,3), which counts as a win.
        PegSolitaireGame g = load("English", "3,1", "3,2");
        g.movePeg(3, 1, 3, 3, host.plugin(), frame);
        assertTrue(g.isWon());
        assertTrue(told("pegSolitaire.won"));

        // One peg left next to the centre is no win.
        g = load("English", "3,0", "3,1");
        // The last peg lands on (3,2), next to the centre, with no move left, so the player is
        // told 1 peg remains.
        g.movePeg(3, 0, 3, 2, host.plugin(), frame);
        assertFalse(g.hasAnyMove());
        assertFalse(g.isWon());
        assertTrue(told("pegSolitaire.noMovesLeft", "pegs", 1));
    }
}
