/*
 * Drives LudoGame directly, with no server, through startNewGame, getMoves, play and the position
 * and turn getters. Each test replays a fixed series of rolls and checks entering from the yard,
 * rolling again on a six, the turn order, exact rolls into home, captures and blocks, and
 * finishing. The last test walks LudoGame.cellOf over every square of every colour to check the
 * board geometry. Passing -1 as the piece to play means the colour has no move for that roll.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Ludo rules driven without a server: red 0, green 1, blue 2, yellow 3; turns go red, green, yellow, blue. */
class LudoRulesTest {

    /**
     * The active flags follow colour-index order (red, green, blue, yellow), not turn order.
     */
    private static LudoGame game(boolean red, boolean green, boolean blue, boolean yellow) {
        LudoGame game = new LudoGame();
        game.startNewGame(new boolean[]{red, green, blue, yellow}, null);
        return game;
    }

    /** The current player brings a piece out with a six and runs it on by sixes to square 55. */
    private static void runToSquare55(LudoGame game, int piece) {
        // The first six enters the piece at square 1 and the next nine add 54, giving 55. Each six
        // that moves a piece rolls again, so the same colour plays all ten rolls and still holds
        // the turn afterwards.
        for (int i = 0; i < 10; i++) game.play(piece, 6);
    }

    @Test
    void piecesEnterOnlyOnASixAndASixRollsAgain() {
        LudoGame game = game(true, true, true, true);
        assertEquals(0, game.getCurrentPlayer());
        // While every piece is in the yard, rolls 1 to 5 offer nothing.
        for (int roll = 1; roll <= 5; roll++) assertTrue(game.getMoves(roll).isEmpty(), "roll " + roll);
        List<int[]> six = game.getMoves(6);
        assertEquals(4, six.size());
        // Move arrays read as colour, piece, from square, to square. Here each of red's four
        // pieces may go from the yard (0) to square 1.
        for (int[] move : six) assertArrayEquals(new int[]{0, move[1], 0, 1}, move);

        // No move: the turn passes red -> green -> yellow -> blue -> red
        game.play(-1, 5);
        assertEquals(1, game.getCurrentPlayer());
        game.play(-1, 2);
        assertEquals(3, game.getCurrentPlayer());
        game.play(-1, 2);
        assertEquals(2, game.getCurrentPlayer());
        game.play(-1, 2);
        assertEquals(0, game.getCurrentPlayer());

        game.play(2, 6);
        assertEquals(1, game.getPosition(0, 2));
        assertEquals(0, game.getCurrentPlayer(), "a six that moved a piece rolls again");
        // After entering at 1, only that piece can use a four, taking it from 1 to 5. Because four
        // is not a six, the turn then passes to green.
        List<int[]> four = game.getMoves(4);
        assertEquals(1, four.size());
        assertArrayEquals(new int[]{0, 2, 1, 5}, four.get(0));
        game.play(2, 4);
        assertEquals(5, game.getPosition(0, 2));
        assertEquals(1, game.getCurrentPlayer());

        // Inactive colours are skipped
        LudoGame two = game(true, false, true, false);
        // With only red and blue active, the order red, green, yellow, blue runs red to blue and
        // back to red.
        two.play(-1, 3);
        assertEquals(2, two.getCurrentPlayer());
        two.play(-1, 3);
        assertEquals(0, two.getCurrentPlayer());
    }

    @Test
    void homeColumnNeedsAnExactRoll() {
        LudoGame game = game(true, true, false, false);
        runToSquare55(game, 0);
        assertEquals(55, game.getPosition(0, 0));
        assertEquals(0, game.getCurrentPlayer());
        // Home is square 58, so 55 + 4 = 59 overshoots. 55 + 6 = 61 overshoots too, which is why
        // the six below only offers the three yard pieces (from square 0).
        assertTrue(game.getMoves(4).isEmpty(), "55 + 4 overshoots home");
        assertEquals(3, game.getMoves(6).size(), "only the yard pieces can use a six");
        for (int[] move : game.getMoves(6)) assertEquals(0, move[2]);
        List<int[]> two = game.getMoves(2);
        assertEquals(1, two.size());
        // A two stops on 57, the last home-column square, and a three lands exactly on 58.
        assertArrayEquals(new int[]{0, 0, 55, 57}, two.get(0));
        List<int[]> three = game.getMoves(3);
        assertEquals(1, three.size());
        assertArrayEquals(new int[]{0, 0, 55, 58}, three.get(0));

        game.play(0, 3);
        assertEquals(58, game.getPosition(0, 0));
        // One piece home is not enough: red still has three pieces in the yard.
        assertFalse(game.isFinished(0));
        assertEquals(1, game.getCurrentPlayer());
        // Green passes, which gives the turn back to red for the loop below.
        game.play(-1, 1);
        for (int roll = 1; roll <= 6; roll++)
            for (int[] move : game.getMoves(roll)) assertTrue(move[1] != 0, "a piece home never moves again");
    }

    @Test
    void aLonePieceIsSentBackButABlockStays() {
        // Red's square 14 is green's square 1; the board shows both on one cell
        assertArrayEquals(LudoGame.cellOf(0, 0, 14), LudoGame.cellOf(1, 0, 1));

        LudoGame game = game(true, true, false, false);
        // Red enters at 1, then 6 and 6 reach 13, and a 1 reaches 14. The 1 passes the turn to
        // green.
        game.play(0, 6);
        game.play(0, 6);
        game.play(0, 6);
        game.play(0, 1);
        assertEquals(14, game.getPosition(0, 0));
        assertEquals(1, game.getCurrentPlayer());
        // Green's six enters at green square 1, the same cell as red 14, so the lone red piece is
        // captured. Green keeps the turn because it rolled a six.
        game.play(0, 6);
        assertEquals(1, game.getPosition(1, 0));
        assertEquals(0, game.getPosition(0, 0), "the lone red piece goes back to its yard");
        assertEquals(1, game.getCurrentPlayer());

        LudoGame block = game(true, true, false, false);
        // Both red pieces are run to 14 in turn. Between them green passes with a 3, and since
        // blue and yellow are inactive, red plays again.
        for (int piece = 0; piece < 2; piece++) {
            block.play(piece, 6);
            block.play(piece, 6);
            block.play(piece, 6);
            block.play(piece, 1);
            assertEquals(1, block.getCurrentPlayer());
            if (piece == 0) block.play(-1, 3);
        }
        // Green enters onto a cell held by two red pieces; neither red piece goes back to the
        // yard.
        block.play(0, 6);
        assertEquals(14, block.getPosition(0, 0));
        assertEquals(14, block.getPosition(0, 1));
        assertEquals(1, block.getPosition(1, 0));
    }

    @Test
    void finishingSkipsTheColourAndTheLastOneLeftEndsTheGame() {
        LudoGame game = game(true, true, false, true);
        // Each round red runs one piece to 55 and brings it home with a 3 (55 + 3 = 58). After the
        // first three rounds green and yellow pass, so red is current again.
        for (int piece = 0; piece < 4; piece++) {
            assertEquals(0, game.getCurrentPlayer());
            runToSquare55(game, piece);
            game.play(piece, 3);
            if (piece < 3) {
                // green and yellow have nothing to move
                game.play(-1, 1);
                game.play(-1, 1);
            }
        }
        assertTrue(game.isFinished(0));
        assertFalse(game.isGameOver(), "two colours still play");
        // Red is finished and blue is inactive, so the turn cycles green, yellow, green.
        assertEquals(1, game.getCurrentPlayer());
        game.play(-1, 1);
        assertEquals(3, game.getCurrentPlayer());
        game.play(-1, 1);
        assertEquals(1, game.getCurrentPlayer(), "a finished colour gets no turn");

        // With only red and green active, red's fourth piece home leaves a single colour, and the
        // game ends.
        LudoGame duel = game(true, true, false, false);
        for (int piece = 0; piece < 4; piece++) {
            runToSquare55(duel, piece);
            assertFalse(duel.isGameOver());
            duel.play(piece, 3);
            if (piece < 3) duel.play(-1, 1);
        }
        assertTrue(duel.isGameOver());
    }

    @Test
    void boardCellsFollowTheRules() {
        // track collects the cells of squares 1 to 52 for every colour. all collects home-column
        // cells (53 to 57) and yard cells, each of which must be new.
        Set<String> track = new HashSet<>();
        Set<String> all = new HashSet<>();
        for (int p = 0; p < 4; p++) {
            int[] previous = null;
            for (int pos = 1; pos <= 57; pos++) {
                int[] cell = LudoGame.cellOf(p, 0, pos);
                String key = cell[0] + "," + cell[1];
                if (pos <= 52) track.add(key);
                else assertTrue(all.add(key), "home column cell shared: " + key);
                if (previous != null) {
                    // Consecutive squares may differ by at most one column and one row, so
                    // diagonal steps are allowed but jumps are not.
                    assertTrue(Math.abs(cell[0] - previous[0]) <= 1 && Math.abs(cell[1] - previous[1]) <= 1,
                            "colour " + p + " jumps at " + pos);
                }
                previous = cell;
            }
            int[] home = LudoGame.cellOf(p, 0, 58);
            // Home (58) is one column or one row from square 57, never diagonal.
            assertEquals(1, Math.abs(home[0] - previous[0]) + Math.abs(home[1] - previous[1]), "home next to square 57");
            for (int piece = 0; piece < 4; piece++) {
                int[] yard = LudoGame.cellOf(p, piece, 0);
                assertTrue(all.add(yard[0] + "," + yard[1]));
                assertTrue(LudoGame.isHighlightCell(yard[0], yard[1]));
            }
        }
        // Four colours yielding only 52 distinct track cells means they share one loop. The final
        // loop keeps home-column and yard cells off that loop.
        assertEquals(52, track.size(), "all colours share one 52-square loop");
        for (String key : track) assertFalse(all.contains(key));
    }
}
