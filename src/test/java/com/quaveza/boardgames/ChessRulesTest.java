/*
 * Tests chess move legality, castling, en passant, promotion, game-end detection, threefold
 * repetition and the chess computer's choice of move. A chess board is placed at block (0,63,0)
 * before each test. Each test writes a position straight into the board's item frame as persistent
 * data, drops the game held for that frame, and rebuilds it with ChessGame.forFrame. It then asks
 * for legal moves or plays moves through movePiece. Squares are written as "e2" and turned into x
 * for the file and y for the rank minus one. After each test the host runs 40 more ticks, and the
 * test fails if the server recorded any uncaught error.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.board.ChessAi;
import com.quaveza.boardgames.board.ChessBoard;
import com.quaveza.boardgames.board.Messages;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.StandInText;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Chess rules and the chess computer player, on a board placed the way the plug-in places it. */
class ChessRulesTest {
    /**
     * Turns a board letter into the piece name used in the saved cells; the colour letter W or B
     * is appended later, so 'n' becomes "KnightB" and 'R' becomes "RookW".
     */
    private static final Map<Character, String> NAMES = Map.of(
            'K', "King", 'Q', "Queen", 'R', "Rook", 'B', "Bishop", 'N', "Knight", 'P', "Pawn");

    /**
     * JUnit gives each test a fresh directory, so every Host starts with empty plug-in data.
     */
    @TempDir Path dir;
    private Host host;
    private ItemFrame frame;

    @BeforeEach
    void placeBoard() {
        host = Host.start(dir);
        new ChessBoard(host.plugin(), host.world().getBlockAt(0, 63, 0)).withRotation(0).placeFrame();
        // Two ticks let the placed board spawn its frame. The next line takes the first ItemFrame
        // in the world, which is this board's frame because no other board is placed.
        host.run("tick 2");
        frame = host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    /**
     * Loads a position through the game's saved state on the frame. Rows run from rank 8 down to
     * rank 1; upper case is white, lower case black, '.' empty. All castling rights are kept.
     */
    private ChessGame load(char turn, int aiMode, String... rows) {
        // The cells string has 64 comma-separated entries: rank 1 first, then files a to h within
        // each rank. For example, "R...K..R" as the last row gives "RookW,,,,KingW,,,RookW" as the
        // first eight entries.
        StringBuilder cells = new StringBuilder();
        // ly counts ranks upward from rank 1, while rows are written from rank 8 down, so rows[7 -
        // ly] picks the right string.
        for (int ly = 0; ly < 8; ly++) for (int lx = 0; lx < 8; lx++) {
            // A comma goes before every entry except the first; ly + lx is 0 only at a1. An empty
            // square therefore leaves an empty entry between two commas.
            if (ly + lx > 0) cells.append(',');
            char c = rows[7 - ly].charAt(lx);
            if (c != '.') cells.append(NAMES.get(Character.toUpperCase(c))).append(Character.isUpperCase(c) ? 'W' : 'B');
        }
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(Main.CHESS_STATE_CELLS_KEY, PersistentDataType.STRING, cells.toString());
        pdc.set(Main.CHESS_STATE_TURN_KEY, PersistentDataType.STRING, String.valueOf(turn));
        pdc.set(Main.CHESS_STATE_FLAGS_KEY, PersistentDataType.STRING, "000000");
        pdc.set(Main.CHESS_STATE_EP_KEY, PersistentDataType.STRING, "");
        pdc.set(Main.CHESS_STATE_PROMOTION_KEY, PersistentDataType.STRING, "");
        // The AI setting is stored as a byte. These tests pass 0, AI_MODE_TWO_AI or
        // AI_MODE_TWO_PLAYERS.
        pdc.set(Main.CHESS_GAME_AI_ENABLED_KEY, PersistentDataType.BYTE, (byte) aiMode);
        // The game held for this frame's UUID is dropped first, so forFrame builds the game from
        // the state just written and not from an earlier load in the same test.
        ChessGame.discard(frame.getUniqueId());
        return ChessGame.forFrame(frame);
    }

    /**
     * The file letter minus 'a' gives x and the rank digit minus '1' gives y, so "e2" becomes {4,
     * 1} and "a8" becomes {0, 7}.
     */
    private static int[] sq(String s) { return new int[]{s.charAt(0) - 'a', s.charAt(1) - '1'}; }

    private boolean can(ChessGame g, String from, String to) {
        int[] f = sq(from), t = sq(to);
        // Each valid move is an array whose first two values are the target x and y; the result is
        // true when any of them matches the target square.
        return g.getValidMoves(f[0], f[1]).stream().anyMatch(m -> m[0] == t[0] && m[1] == t[1]);
    }

    /** Plays moves written as "e2e4". */
    private void play(ChessGame g, String... moves) {
        for (String m : moves) {
            int[] f = sq(m.substring(0, 2)), t = sq(m.substring(2));
            // Moves are played in the order given, and the game decides whose turn it is, so a
            // list must alternate white and black moves.
            g.movePiece(f[0], f[1], t[0], t[1], host.plugin(), frame, host.player());
        }
    }

    /**
     * Returns the stored piece name, such as "KingW", and null for an empty square, as the
     * assertNull checks rely on.
     */
    private String at(ChessGame g, String square) { int[] s = sq(square); return g.getCell(s[0], s[1]); }

    private boolean told(String key, Object... args) {
        // The expected text is the plain form of the localized message, with its arguments given
        // as name and value pairs, such as "winner" and a colour.
        return host.player().getReceivedMessages().contains(StandInText.plain(Messages.get(key, args)));
    }

    @AfterEach
    void animationsRunClean() {
        // Forty ticks let animations started by the test finish, so any error they throw is
        // recorded before the check below.
        host.run("tick 40");
        assertEquals(List.of(), host.server().getUncaughtErrors());
    }

    @Test
    void castlingIsRefusedThroughOrOutOfCheckAndPinnedPiecesStay() {
        // A rook on f8 covers f1: no king-side castling; the queen side is free.
        ChessGame g = load('W', 0, "....kr..", "........", "........", "........", "........", "........", "........", "R...K..R");
        assertFalse(can(g, "e1", "g1"));
        assertTrue(can(g, "e1", "c1"));
        // b1 under attack does not stop the long castling: the king never crosses it.
        g = load('W', 0, "kr......", "........", "........", "........", "........", "........", "........", "R...K..R");
        assertTrue(can(g, "e1", "c1"));
        assertTrue(can(g, "e1", "g1"));
        // Castling moves the king and the h1 rook together, so f1 holds the rook and h1 is emptied
        // in one move.
        play(g, "e1g1");
        assertEquals("KingW", at(g, "g1"));
        assertEquals("RookW", at(g, "f1"));
        assertNull(at(g, "h1"));
        // After castling the king counts as moved, so no further castling is offered.
        assertTrue(g.isWhiteKingMoved());
        // A rook that went away and came back has lost its castling; the other rook keeps it.
        g = load('W', 0, "kr......", "........", "........", "........", "........", "........", "........", "R...K..R");
        // Black shuffles its rook between b8 and c8 while the h1 rook leaves and returns. The
        // board looks like the start again, but that rook has moved.
        play(g, "h1h2", "b8c8", "h2h1", "c8b8");
        assertFalse(can(g, "e1", "g1"));
        assertTrue(can(g, "e1", "c1"));
        // A king in check may not castle at all.
        g = load('W', 0, "k...r...", "........", "........", "........", "........", "........", "........", "R...K..R");
        assertFalse(can(g, "e1", "g1"));
        assertFalse(can(g, "e1", "c1"));
        // A step to d1 leaves the e-file and ends the check, so the king still has moves.
        assertTrue(can(g, "e1", "d1"));
        // A knight pinned to its king has no move.
        g = load('W', 0, "k...r...", "........", "........", "........", "........", "........", "....N...", "....K...");
        // (4, 1) is e2: the knight stands between the e1 king and the e8 rook.
        assertTrue(g.getValidMoves(4, 1).isEmpty());
    }

    @Test
    void enPassantOnlyAtOnceAndNotWhenItExposesTheKing() {
        // Black is to move; d7d5 passes d6 and lands beside the white pawn on e5.
        ChessGame g = load('B', 0, "....k...", "...p....", "........", "....P...", "........", "........", "........", "....K...");
        play(g, "d7d5");
        assertTrue(can(g, "e5", "d6"));
        play(g, "e5d6");
        assertNull(at(g, "d5"), "the pawn taken en passant leaves the board");
        assertEquals("PawnW", at(g, "d6"));

        // The right lasts one move only.
        g = load('B', 0, "....k...", "...p....", "........", "....P...", "........", "........", "........", "....K...");
        // White and Black each make one other move after d7d5, so the chance to take en passant
        // has passed.
        play(g, "d7d5", "e1e2", "e8f8");
        assertFalse(can(g, "e5", "d6"));
        assertTrue(can(g, "e5", "e6"));

        // Taking en passant would empty the rank between the king and the rook.
        g = load('B', 0, "....k...", "..p.....", "........", "KP.....r", "........", "........", "........", "........");
        play(g, "c7c5");
        assertFalse(can(g, "b5", "c6"));
        assertTrue(can(g, "b5", "b6"));
    }

    @Test
    void promotionWaitsForThePieceAndThenJudgesTheBoard() {
        // The black king on h8 is boxed in by its own pawns on g7 and h7.
        ChessGame g = load('W', 0, ".......k", ".P....pp", "........", "........", "........", "........", "........", "....K...");
        play(g, "b7b8");
        assertTrue(g.hasPendingPromotion());
        assertEquals('W', g.getCurrentPlayer(), "the turn waits for the choice");
        assertEquals('W', g.getPendingPromotionColor());
        g.promote("Queen", host.plugin(), frame, host.player());
        assertFalse(g.hasPendingPromotion());
        assertEquals("QueenW", at(g, "b8"));
        assertEquals('B', g.getCurrentPlayer());
        // A queen on b8 checks along rank 8, and g7 and h7 block every escape, so this is mate; a
        // knight on b8 gives no check, so the game goes on.
        assertEquals(ChessGame.GameState.CHECKMATE, g.getGameState());

        g = load('W', 0, ".......k", ".P....pp", "........", "........", "........", "........", "........", "....K...");
        play(g, "b7b8");
        g.promote("Knight", host.plugin(), frame, host.player());
        assertEquals("KnightW", at(g, "b8"));
        assertEquals(ChessGame.GameState.ONGOING, g.getGameState());
    }

    @Test
    void mateCheckAndStalemateAreTold() {
        // Back-rank mate: the rook goes from a1 to a8, and the f7, g7 and h7 pawns trap the g8
        // king.
        ChessGame g = load('W', 0, "......k.", ".....ppp", "........", "........", "........", "........", "........", "R.....K.");
        play(g, "a1a8");
        assertEquals(ChessGame.GameState.CHECKMATE, g.getGameState());
        assertTrue(told("chess.checkmate", "winner", Messages.getPlain("colors.white")));

        // With h7 free the king escapes: only check.
        g = load('W', 0, "......k.", ".....pp.", "........", "........", "........", "........", "........", "R.....K.");
        play(g, "a1a8");
        assertEquals(ChessGame.GameState.CHECK, g.getGameState());

        // Queen b5-b6 covers a7, b7 and b8 without attacking a8, and Black has no other piece, so
        // Black has no legal move and is not in check.
        g = load('W', 0, "k.......", "........", "........", ".Q......", "........", "........", "........", ".......K");
        play(g, "b5b6");
        assertEquals(ChessGame.GameState.STALEMATE, g.getGameState());
        assertTrue(told("chess.stalemate"));
    }

    @Test
    void threefoldRepetitionEndsOnlyTwoComputerGames() {
        // Only kings and knights; the four shuffle moves bring both knights back, repeating the
        // start position.
        String[] rows = {"....k.n.", "........", "........", "........", "........", "........", "........", "....K.N."};
        String[] shuffle = {"g1f3", "g8f6", "f3g1", "f6g8"};
        ChessGame g = load('W', ChessGame.AI_MODE_TWO_AI, rows);
        // The loaded position counts once; one full shuffle makes it twice, and the fourth move of
        // the next shuffle (f6g8) makes it a third time.
        play(g, shuffle);
        play(g, "g1f3", "g8f6", "f3g1");
        assertEquals(ChessGame.GameState.ONGOING, g.getGameState());
        play(g, "f6g8");
        // A threefold repetition ends as the STALEMATE state and is announced with its own
        // message.
        assertEquals(ChessGame.GameState.STALEMATE, g.getGameState(), "third time the start position is seen");
        assertTrue(told("chess.threefold"));

        g = load('W', ChessGame.AI_MODE_TWO_PLAYERS, rows);
        // In a two-player game even three full shuffles, showing the start four times, leave the
        // game going.
        for (int i = 0; i < 3; i++) play(g, shuffle);
        assertEquals(ChessGame.GameState.ONGOING, g.getGameState());
    }

    @Test
    void computerTakesMateInOneBeforeMaterial() {
        // Ra8 mates; the knight could win a bishop instead.
        ChessGame g = load('W', 0, "......k.", ".....ppp", "........", "........", "...b....", ".....N..", ".....PPP", "R.....K.");
        // The result is read as from x, from y, to x, to y, the same order later passed to
        // movePiece. So {0,0,0,7} is a1 to a8, chosen over the knight on f3 taking the d4 bishop.
        int[] move = ChessAi.ChessMoveSearch.fromGame(g).findBestMove(2, 'W', List.of(), () -> false);
        assertArrayEquals(new int[]{0, 0, 0, 7}, move);
    }

    @Test
    void computerDoesNotLeaveItsQueenEnPrise() {
        // The e5 pawn attacks the queen on d4; Nxa6 or Qxe5 would lose it.
        ChessGame g = load('W', 0, "......k.", ".....ppp", "p..p....", "....p...", ".N.Q....", "........", ".....PPP", "......K.");
        int[] move = ChessAi.ChessMoveSearch.fromGame(g).findBestMove(2, 'W', List.of(), () -> false);
        // Only the from-square is checked: any move of the queen counts.
        assertArrayEquals(new int[]{3, 3}, new int[]{move[0], move[1]}, "the queen moves away");
        g.movePiece(move[0], move[1], move[2], move[3], host.plugin(), frame, host.player());
        // After the move every square is scanned, and no reply may land on the queen's new square.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++)
            for (int[] reply : g.getValidMoves(x, y))
                assertFalse(reply[0] == move[2] && reply[1] == move[3], "black can take the queen from " + x + "," + y);
    }
}
