/*
 * Tests draughts move generation, the results of play, and the draughts computer for the
 * international (10 by 10) and English (8 by 8) variants. Each test writes a variant, a cell list,
 * the turn and a no-capture count into the frame's persistent data, removes the game held for that
 * frame, and rebuilds it with getForFrame. getLegalMoves returns sequences of steps, each an int
 * array of from x, from y, to x, to y, then the taken piece's x and y, or -1 when nothing is
 * taken. play picks the sequence ending on the target square and runs 30 ticks for its animation;
 * after each test, 40 more ticks must leave no uncaught errors.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.board.DraughtsBoard;
import com.quaveza.boardgames.board.Messages;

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

/** Draughts rules (a premium game: the board is placed directly, behind the free build's check). */
class DraughtsRulesTest {
    @TempDir Path dir;
    private Host host;
    private ItemFrame frame;

    @BeforeEach
    void placeBoard() {
        host = Host.start(dir);
        new DraughtsBoard(host.plugin(), host.world().getBlockAt(0, 63, 0)).withRotation(0).placeFrame();
        host.run("tick 2");
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    /**
     * Loads a position through the game's saved state. Pieces are written "w23": w/b a man, W/B a
     * king, then x and y (row 0 is white's side).
     */
    private DraughtsGame load(String variant, char turn, int noCaptureMoves, String pieces) {
        // "english" gives an 8 by 8 board; any other variant name gives 10 by 10.
        int size = variant.equals("english") ? 8 : 10;
        String[] cells = new String[size * size];
        for (String p : pieces.split(" ")) {
            String kind = Character.toLowerCase(p.charAt(0)) == 'w' ? "White" : "Black";
            // Cells are indexed y * size + x, so "w23" on a 10 board fills index 32. Each
            // coordinate is one digit, 0 to 9, and an upper-case letter adds "Queen", giving
            // "WhiteQueen".
            cells[(p.charAt(2) - '0') * size + p.charAt(1) - '0'] = Character.isUpperCase(p.charAt(0)) ? kind + "Queen" : kind;
        }
        StringBuilder sb = new StringBuilder();
        // Empty cells stay null in the array and become empty entries, so the string always has
        // size * size entries.
        for (int i = 0; i < cells.length; i++) sb.append(i > 0 ? "," : "").append(cells[i] == null ? "" : cells[i]);
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING, variant);
        pdc.set(Main.DRAUGHTS_STATE_CELLS_KEY, PersistentDataType.STRING, sb.toString());
        pdc.set(Main.DRAUGHTS_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(turn));
        pdc.set(Main.DRAUGHTS_NO_CAPTURE_MOVES_KEY, PersistentDataType.INTEGER, noCaptureMoves);
        DraughtsGame.removeGame(frame.getUniqueId());
        return DraughtsGame.getForFrame(frame);
    }

    /** Plays the sequence that ends on (tx, ty) and lets its animation run out. */
    private void play(DraughtsGame g, int x, int y, int tx, int ty) {
        // Picks the first sequence whose last step ends on (tx, ty); orElseThrow fails the test
        // when no legal sequence gets there.
        List<int[]> seq = g.getLegalMoves(x, y).stream()
                .filter(s -> s.get(s.size() - 1)[2] == tx && s.get(s.size() - 1)[3] == ty).findFirst().orElseThrow();
        g.executeMove(seq, host.plugin(), frame, host.player(), null);
        host.run("tick 30");
    }

    private static boolean hasCapture(List<List<int[]>> moves) {
        // A sequence counts as a capture when its first step names a taken square, that is, index
        // 4 is not -1.
        return moves.stream().anyMatch(s -> s.get(0)[4] >= 0);
    }

    @AfterEach
    void animationsRunClean() {
        host.run("tick 40");
        assertEquals(List.of(), host.server().getUncaughtErrors());
    }

    @Test
    void internationalCaptureMustBeTheLongestAndMenCaptureBackward() {
        // (2,2) can take once; (6,2) can take once or twice and must take twice.
        DraughtsGame g = load("international", 'W', 0, "w22 w62 b33 b53 b73 b75 b08");
        // (2,2) could only take (3,3) once, and the longest capture is compulsory, so it has no
        // move at all.
        assertTrue(g.getLegalMoves(2, 2).isEmpty());
        List<List<int[]>> moves = g.getLegalMoves(6, 2);
        assertEquals(1, moves.size());
        assertEquals(2, moves.get(0).size());
        // The second step goes from (8,4) to (6,6), taking the man on (7,5); the first step took
        // (7,3).
        assertArrayEquals(new int[]{8, 4, 6, 6, 7, 5}, moves.get(0).get(1));
        play(g, 6, 2, 6, 6);
        assertNull(g.getCellAt(7, 3));
        assertNull(g.getCellAt(7, 5));
        assertEquals("White", g.getCellAt(6, 6));
        assertEquals("Black", g.getCellAt(3, 3));
        assertEquals('B', g.getCurrentPlayer());

        // The black man on (3,3) lies behind the white man on (4,4), yet the first step takes it
        // backward to (2,2).
        g = load("international", 'W', 0, "w44 b33 b08");
        assertArrayEquals(new int[]{4, 4, 2, 2, 3, 3}, g.getLegalMoves(4, 4).get(0).get(0));
    }

    @Test
    void englishMenCaptureOnlyForwardAndAnyCaptureIsAllowed() {
        // Backward over (3,3) is no capture for an English man: it steps forward instead.
        DraughtsGame g = load("english", 'W', 0, "w44 b33 b06");
        List<List<int[]>> moves = g.getLegalMoves(4, 4);
        assertFalse(hasCapture(moves));
        // Two forward steps, to (3,5) and (5,5).
        assertEquals(2, moves.size());
        assertTrue(moves.stream().allMatch(s -> s.get(0)[3] == 5));
        // A king takes backward.
        g = load("english", 'W', 0, "W44 b33 b06");
        assertTrue(hasCapture(g.getLegalMoves(4, 4)));

        // Capturing is compulsory, but a shorter capture may be chosen.
        g = load("english", 'W', 0, "w00 w22 w40 b33 b51 b53 b06");
        assertTrue(g.getLegalMoves(0, 0).isEmpty(), "a man that cannot capture may not move");
        assertTrue(hasCapture(g.getLegalMoves(2, 2)));
        // (4,0) takes (5,1) to reach (6,2), then (5,3) to reach (4,4), and cannot stop after the
        // first jump.
        List<List<int[]>> longest = g.getLegalMoves(4, 0);
        assertEquals(2, longest.get(0).size(), "a capture runs on while it can");
    }

    @Test
    void menAreCrownedOnlyWhereTheirMoveEnds() {
        DraughtsGame g = load("english", 'W', 0, "w26 b00");
        // Row 7 is the last row of the English board, so the man is crowned there.
        play(g, 2, 6, 3, 7);
        assertEquals("WhiteQueen", g.getCellAt(3, 7));

        // Passing over the last row during a capture does not crown (international).
        g = load("international", 'W', 0, "w37 b48 b68 b00");
        List<List<int[]>> moves = g.getLegalMoves(3, 7);
        assertEquals(1, moves.size());
        play(g, 3, 7, 7, 7);
        assertEquals("White", g.getCellAt(7, 7));
    }

    @Test
    void noCaptureLimitDrawsACaptureResetsItAndTheLastPieceTakenWins() {
        // After 39 moves without a capture, one more king move reaches 40 and draws; the message
        // reports that number.
        DraughtsGame g = load("english", 'W', 39, "W00 b77");
        play(g, 0, 0, 1, 1);
        assertEquals(DraughtsGame.GameState.DRAW, g.getGameState());
        assertTrue(host.player().getReceivedMessages().contains(
                StandInText.plain(Messages.get("draughts.drawNoCapture", "moves", 40))));

        g = load("english", 'W', 39, "W22 b33 b77");
        // A capture sets the stored count back to 0 even though it had reached 39.
        play(g, 2, 2, 4, 4);
        assertEquals(DraughtsGame.GameState.ONGOING, g.getGameState());
        assertEquals(0, frame.getPersistentDataContainer().get(Main.DRAUGHTS_NO_CAPTURE_MOVES_KEY, PersistentDataType.INTEGER));

        g = load("english", 'W', 0, "W22 b33");
        // Taking Black's last piece wins for White.
        play(g, 2, 2, 4, 4);
        assertEquals(DraughtsGame.GameState.WHITE_WINS, g.getGameState());
    }

    @Test
    void computerDoesNotGiveAManAway() {
        // (3,3) would be taken by (4,4); (1,3) is safe.
        DraughtsGame g = load("english", 'W', 0, "w22 b44 b66");
        List<int[]> move = DraughtsAI.Searcher.fromGame(g).chooseMoveAvoiding(1, 'W', List.of());
        // The step is from (2,2) to (1,3), with -1 for no capture.
        assertArrayEquals(new int[]{2, 2, 1, 3, -1, -1}, move.get(0));

        // (6,2)-(5,3) is searched first; (6,2)-(7,3), searched later, gives a man away and must
        // not join the moves within the margin of the best.
        g = load("english", 'W', 0, "w62 w04 w44 w51 b77 b15 b17 b26 b06");
        // The call is repeated twenty times, so a choice that changes between calls would show up.
        for (int i = 0; i < 20; i++)
            assertArrayEquals(new int[]{6, 2, 5, 3, -1, -1}, DraughtsAI.Searcher.fromGame(g).chooseMoveAvoiding(3, 'W', List.of()).get(0));
    }
}
