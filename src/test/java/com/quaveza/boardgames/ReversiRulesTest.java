/*
 * Tests reversi rules and the computer player against a board placed at 0 63 0 on a fresh host for
 * each test. Positions are written straight into the frame's saved state, and the cached game is
 * dropped so that forFrame rebuilds it from that state. Moves go through placePawn, and outcomes
 * are checked through the cells, the turn, the game state and the exact messages sent. After each
 * test, 40 ticks let animations run before the check for uncaught server errors.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.ReversiAi;
import com.quaveza.boardgames.board.ReversiBoard;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.StandInText;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Reversi rules and its computer player (a premium game: the board is placed directly). */
class ReversiRulesTest {
    @TempDir Path dir;
    private Host host;
    private ItemFrame frame;

    @BeforeEach
    void placeBoard() {
        host = Host.start(dir);
        new ReversiBoard(host.plugin(), host.world().getBlockAt(0, 63, 0)).withRotation(0).placeFrame();
        host.run("tick 2");
        // This is the only frame in the world, so the first one found is the board.
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    /** Loads a position through the game's saved state; discs are written "B23" (colour, column, row). */
    private ReversiGame load(char turn, String discs) {
        String[] cells = new String[64];
        // The third character is the row and the second is the column, so "B23" sets cells[3 * 8 +
        // 2] = cells[26] to "B".
        for (String d : discs.split(" ")) cells[(d.charAt(2) - '0') * 8 + d.charAt(1) - '0'] = d.substring(0, 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++) sb.append(i > 0 ? "," : "").append(cells[i] == null ? "" : cells[i]);
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.REVERSI_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        pdc.set(Main.REVERSI_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(turn));
        // Without this step, forFrame could return the cached game and ignore the state just
        // written.
        ReversiGame.removeGame(frame.getUniqueId());
        return ReversiGame.forFrame(frame);
    }

    private void place(ReversiGame g, int col, int row) {
        // Checking legality first makes an illegal move fail here rather than inside placePawn.
        assertTrue(g.isLegalMove(col, row));
        g.placePawn(col, row, host.plugin(), frame, host.player());
    }

    private boolean told(String key, Object... args) {
        return host.player().getReceivedMessages().contains(StandInText.plain(Messages.get(key, args)));
    }

    @AfterEach
    void animationsRunClean() {
        // The ticks let move animations finish, so that errors they raise are caught by the check
        // below.
        host.run("tick 40");
        assertEquals(List.of(), host.server().getUncaughtErrors());
    }

    @Test
    void onlyLinesClosedByTheMoverFlip() {
        // From (2,2): right W W B flips; down W then a gap, left W W then the edge, do not.
        ReversiGame g = load('B', "W32 W42 B52 W23 W12 W02 W33 B44 W70");
        // (7,7) is empty, but no line from it is closed by a black disc.
        assertFalse(g.isLegalMove(7, 7));
        assertFalse(g.isLegalMove(3, 2), "an occupied square");
        place(g, 2, 2);
        String[] c = g.getCells();
        // Going right, (3,2) and (4,2) are closed by B52; going diagonally, (3,3) is closed by
        // B44. The other lines are left as they were.
        for (int i : new int[]{2 * 8 + 2, 2 * 8 + 3, 2 * 8 + 4, 3 * 8 + 3}) assertEquals("B", c[i], "cell " + i);
        for (int i : new int[]{3 * 8 + 2, 2 * 8 + 1, 2 * 8 + 0}) assertEquals("W", c[i], "cell " + i);
        assertEquals('W', g.getCurrentPlayer());
    }

    @Test
    void aSideWithoutMovePassesAndTheDiscCountDecides() {
        // Black at (2,0) flips (1,0), and white's only disc (6,7) cannot close a line. After white
        // passes, black at (5,7) flips (6,7) for a score of 6 to 0.
        ReversiGame g = load('B', "B00 W10 W67 B77");
        place(g, 2, 0);
        assertEquals('B', g.getCurrentPlayer(), "white has no move and passes");
        assertEquals(ReversiGame.GameState.ONGOING, g.getGameState());
        assertTrue(told("reversi.noMoveReplay", "skipped", Messages.getPlain("colors.white"),
                "player", Messages.getPlain("colors.black")));
        place(g, 5, 7);
        assertEquals(ReversiGame.GameState.BLACK_WINS, g.getGameState(), "no white disc left");
        assertTrue(told("reversi.blackWinsScore", "black", 6, "white", 0));

        // Neither side can move with empty squares left: three all is a draw.
        g = load('B', "B00 W10 W57 W67 W77");
        // Black at (2,0) flips (1,0), giving three discs each. Black's row 0 and white's row 7
        // leave no line either side can close.
        place(g, 2, 0);
        assertEquals(ReversiGame.GameState.DRAW, g.getGameState());
        assertTrue(told("reversi.drawScore", "white", 3, "black", 3));
    }

    @Test
    void computerTakesTheCornerOnOffer() {
        // (0,0) flips one disc; (5,4) flips four.
        ReversiGame g = load('B', "W11 B22 B04 W14 W24 W34 W44");
        // The corner (0,0) flips only (1,1) through B22, while (5,4) would flip four discs on row
        // 4 through B04; the search still returns the corner.
        assertArrayEquals(new int[]{0, 0}, ReversiAi.ReversiMoveSearch.fromGame(g).findBestMove(2, 'B'));
    }
}
