package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.Main;

import java.nio.file.Path;

import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Tic-tac-toe win lines, tie and the free build's grid. */
class TicTacToeRulesTest {
    @TempDir Path dir;
    private ItemFrame frame;
    private TicTacToeGame game;

    @BeforeEach
    void placeBoard() {
        Host host = Host.start(dir);
        new TicTacToeBoard(host.plugin(), host.world().getBlockAt(0, 63, 0)).withRotation(0).placeFrame();
        host.run("tick 2");
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
        game = TicTacToeGame.forFrame(frame);
    }

    /** Plays "col,row" cells in turn and returns the winner after the last one. */
    private char play(String... cells) {
        for (String c : cells) {
            assertTrue(game.placePawn(c.charAt(0) - '0', c.charAt(2) - '0', game.getGridSize()), c);
        }
        return game.getWinner();
    }

    @Test
    void largerGridsWinOnTheirConditionOnly() {
        game.reset('X', 5, 4);
        // Three in a row is not enough on 5x5 with four to win; the fourth on the anti-diagonal is.
        assertEquals(' ', play("4,0", "0,4", "3,1", "1,4", "2,2", "2,4"));
        assertEquals('X', play("1,3"));
        assertFalse(game.placePawn(0, 0, 5), "a finished game refuses moves");

        // Cells 3,4 of row 0 and 0,1 of row 1 follow each other in memory, not on the board.
        game.reset('X', 5, 4);
        assertEquals(' ', play("3,0", "0,4", "4,0", "2,4", "0,1", "4,4", "1,1"));
        assertFalse(game.placePawn(3, 0, 5), "an occupied cell");

        // 4x4 with three to win: O starts, three down a column from row 1.
        game.reset('O', 4, 3);
        assertEquals('O', play("3,1", "0,0", "3,2", "1,0", "3,3"));
    }

    @Test
    void aFullBoardIsATieUnlessTheLastMoveWins() {
        game.reset('X', 3, 3);
        assertEquals('T', play("0,0", "1,0", "2,0", "1,1", "0,1", "2,1", "1,2", "0,2", "2,2"));
        game.reset('X', 3, 3);
        assertEquals('X', play("0,0", "1,0", "2,0", "0,1", "1,1", "2,1", "1,2", "0,2", "2,2"));
    }

    @Test
    void theFreeBuildLoadsA3x3GridWithThreeToWin() {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.TTT_GRID_SIZE_KEY, PersistentDataType.INTEGER, 5);
        pdc.set(Main.TTT_WIN_CONDITION_KEY, PersistentDataType.INTEGER, 4);
        TicTacToeGame.discard(frame.getUniqueId());
        game = TicTacToeGame.forFrame(frame);
        assertEquals(3, game.getGridSize());
        assertEquals(3, game.getWinCondition());
    }
}
