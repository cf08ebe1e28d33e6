package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Computer player for ChessGame: alpha-beta search on a snapshot of the board. */
public final class ChessAi {

    private static final int PAWN = 1;
    private static final int KNIGHT = 2;
    private static final int BISHOP = 3;
    private static final int ROOK = 4;
    private static final int QUEEN = 5;
    private static final int KING = 6;
    private static final int[] VALUES = {0, 100, 320, 330, 500, 900, 0};
    private static final int MATE_SCORE = 100_000;
    private static final int INFINITY = 1_000_000;
    private static final int MAX_PLY = 48;
    private static final int MAX_MOVES = 256;
    /** Captures searched beyond the nominal depth, so a piece is not left hanging at the horizon. */
    private static final int QUIESCENCE_LIMIT = 8;
    /** Taken off a root move once for each time its key appears among the recent moves. */
    private static final int REPEATED_MOVE_PENALTY = 40;
    /** Non-pawn material of both sides together at or below which the king table switches to the endgame one. */
    private static final int ENDGAME_MATERIAL = 2600;
    private static final int CANCEL_POLL_MASK = 1023;

    // Castling flags, one bit each, in the order of ChessGame's six booleans.
    private static final int WHITE_KING_MOVED = 1;
    private static final int BLACK_KING_MOVED = 2;
    private static final int WHITE_A_ROOK_MOVED = 4;
    private static final int WHITE_H_ROOK_MOVED = 8;
    private static final int BLACK_A_ROOK_MOVED = 16;
    private static final int BLACK_H_ROOK_MOVED = 32;

    private static final int[][] KNIGHT_STEPS = {{1,2},{2,1},{2,-1},{1,-2},{-1,-2},{-2,-1},{-2,1},{-1,2}};
    private static final int[][] KING_STEPS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
    private static final int[][] ROOK_DIRS = {{1,0},{-1,0},{0,1},{0,-1}};
    private static final int[][] BISHOP_DIRS = {{1,1},{1,-1},{-1,1},{-1,-1}};

    // Piece-square tables as seen from white, written with white's far rank (ly 7) on the first
    // line. A white piece on (lx, ly) reads entry (7-ly)*8+lx, a black one entry ly*8+lx.
    private static final int[] PAWN_TABLE = {
         0,  0,  0,  0,  0,  0,  0,  0,
        50, 50, 50, 50, 50, 50, 50, 50,
        10, 10, 20, 30, 30, 20, 10, 10,
         5,  5, 10, 25, 25, 10,  5,  5,
         0,  0,  0, 20, 20,  0,  0,  0,
         5, -5,-10,  0,  0,-10, -5,  5,
         5, 10, 10,-20,-20, 10, 10,  5,
         0,  0,  0,  0,  0,  0,  0,  0};
    private static final int[] KNIGHT_TABLE = {
       -50,-40,-30,-30,-30,-30,-40,-50,
       -40,-20,  0,  0,  0,  0,-20,-40,
       -30,  0, 10, 15, 15, 10,  0,-30,
       -30,  5, 15, 20, 20, 15,  5,-30,
       -30,  0, 15, 20, 20, 15,  0,-30,
       -30,  5, 10, 15, 15, 10,  5,-30,
       -40,-20,  0,  5,  5,  0,-20,-40,
       -50,-40,-30,-30,-30,-30,-40,-50};
    private static final int[] BISHOP_TABLE = {
       -20,-10,-10,-10,-10,-10,-10,-20,
       -10,  0,  0,  0,  0,  0,  0,-10,
       -10,  0,  5, 10, 10,  5,  0,-10,
       -10,  5,  5, 10, 10,  5,  5,-10,
       -10,  0, 10, 10, 10, 10,  0,-10,
       -10, 10, 10, 10, 10, 10, 10,-10,
       -10,  5,  0,  0,  0,  0,  5,-10,
       -20,-10,-10,-10,-10,-10,-10,-20};
    private static final int[] ROOK_TABLE = {
         0,  0,  0,  0,  0,  0,  0,  0,
         5, 10, 10, 10, 10, 10, 10,  5,
        -5,  0,  0,  0,  0,  0,  0, -5,
        -5,  0,  0,  0,  0,  0,  0, -5,
        -5,  0,  0,  0,  0,  0,  0, -5,
        -5,  0,  0,  0,  0,  0,  0, -5,
        -5,  0,  0,  0,  0,  0,  0, -5,
         0,  0,  0,  5,  5,  0,  0,  0};
    private static final int[] QUEEN_TABLE = {
       -20,-10,-10, -5, -5,-10,-10,-20,
       -10,  0,  0,  0,  0,  0,  0,-10,
       -10,  0,  5,  5,  5,  5,  0,-10,
        -5,  0,  5,  5,  5,  5,  0, -5,
        -5,  0,  5,  5,  5,  5,  0, -5,
       -10,  0,  5,  5,  5,  5,  0,-10,
       -10,  0,  0,  0,  0,  0,  0,-10,
       -20,-10,-10, -5, -5,-10,-10,-20};
    private static final int[] KING_TABLE = {
       -30,-40,-40,-50,-50,-40,-40,-30,
       -30,-40,-40,-50,-50,-40,-40,-30,
       -30,-40,-40,-50,-50,-40,-40,-30,
       -30,-40,-40,-50,-50,-40,-40,-30,
       -20,-30,-30,-40,-40,-30,-30,-20,
       -10,-20,-20,-20,-20,-20,-20,-10,
        20, 20,  0,  0,  0,  0, 20, 20,
        20, 30, 10,  0,  0, 10, 30, 20};
    private static final int[] KING_ENDGAME_TABLE = {
       -50,-40,-30,-20,-20,-30,-40,-50,
       -30,-20,-10,  0,  0,-10,-20,-30,
       -30,-10, 20, 30, 30, 20,-10,-30,
       -30,-10, 30, 40, 40, 30,-10,-30,
       -30,-10, 30, 40, 40, 30,-10,-30,
       -30,-10, 20, 30, 30, 20,-10,-30,
       -30,-30,  0,  0,  0,  0,-30,-30,
       -50,-30,-30,-30,-30,-30,-30,-50};
    private static final int[][] TABLES = {null, PAWN_TABLE, KNIGHT_TABLE, BISHOP_TABLE, ROOK_TABLE, QUEEN_TABLE, KING_TABLE};

    private ChessAi() {}

    /**
     * A copy of a ChessGame position that the search plays moves on and takes back. It is made on
     * the main thread and searched on another one; the game itself is never touched.
     *
     * Squares are indexed ly*8+lx as in ChessGame, with ly 0 being white's back rank. Pieces are
     * signed ints: positive for white, negative for black, 0 for an empty square.
     */
    public static final class ChessMoveSearch {
        private final int[] board = new int[64];
        private char turn;
        private int snapshotEnPassant = -1;
        private int snapshotFlags;

        // Search state, set up by findBestMove.
        private int side;
        private int enPassant;
        private int flags;
        private final int[] kingSquares = new int[2];
        private final int[][] moveLists = new int[MAX_PLY][MAX_MOVES];
        private final int[][] orderScores = new int[MAX_PLY][MAX_MOVES];
        private final int[][] killers = new int[MAX_PLY][2];
        private final int[] history = new int[64 * 64];
        private BooleanSupplier cancelled;
        private boolean stopped;
        private long nodes;

        // Undo records, one per move on the stack.
        private final int[] undoPiece = new int[MAX_PLY];
        private final int[] undoCaptured = new int[MAX_PLY];
        private final int[] undoCaptureSquare = new int[MAX_PLY];
        private final int[] undoRookTarget = new int[MAX_PLY];
        private final int[] undoEnPassant = new int[MAX_PLY];
        private final int[] undoFlags = new int[MAX_PLY];
        private final int[] undoWhiteKing = new int[MAX_PLY];
        private final int[] undoBlackKing = new int[MAX_PLY];
        private int stackSize;

        private ChessMoveSearch() {}

        public static ChessMoveSearch fromGame(ChessGame game) {
            ChessMoveSearch search = new ChessMoveSearch();
            String[] cells = game.getCells();
            for (int i = 0; i < 64 && i < cells.length; i++) search.board[i] = parsePiece(cells[i]);
            search.turn = game.getCurrentPlayer();
            int[] ep = game.getEnPassantTarget();
            if (ep != null && ep[0] >= 0 && ep[0] < 8 && ep[1] >= 0 && ep[1] < 8) search.snapshotEnPassant = ep[1] * 8 + ep[0];
            search.snapshotFlags = (game.isWhiteKingMoved() ? WHITE_KING_MOVED : 0)
                    | (game.isBlackKingMoved() ? BLACK_KING_MOVED : 0)
                    | (game.isWhiteARookMoved() ? WHITE_A_ROOK_MOVED : 0)
                    | (game.isWhiteHRookMoved() ? WHITE_H_ROOK_MOVED : 0)
                    | (game.isBlackARookMoved() ? BLACK_A_ROOK_MOVED : 0)
                    | (game.isBlackHRookMoved() ? BLACK_H_ROOK_MOVED : 0);
            return search;
        }

        /**
         * Returns {fromX, fromY, toX, toY} for sideColor ('W' or 'B'), or null when that side has
         * no legal move. Depth is counted in plies; captures are followed past it. Deepening runs
         * one ply at a time, so a cancelled search returns the best move found so far.
         */
        public int[] findBestMove(int depth, char sideColor, List<String> recentMoves, BooleanSupplier cancelled) {
            this.cancelled = cancelled;
            stopped = false;
            nodes = 0;
            stackSize = 0;
            side = sideColor == 'W' ? 1 : -1;
            // The en passant square belongs to the side to move in the game, so it only applies
            // when that is the side searched for.
            enPassant = sideColor == turn ? snapshotEnPassant : -1;
            flags = snapshotFlags;
            kingSquares[0] = findKing(1);
            kingSquares[1] = findKing(-1);
            for (int[] k : killers) { k[0] = 0; k[1] = 0; }
            Arrays.fill(history, 0);

            int[] rootMoves = new int[MAX_MOVES];
            int count = 0;
            int[] pseudo = moveLists[0];
            int pseudoCount = generateMoves(side, pseudo, false);
            for (int i = 0; i < pseudoCount; i++) {
                makeMove(pseudo[i]);
                if (!isInCheck(-side)) rootMoves[count++] = pseudo[i];
                unmakeMove(pseudo[i]);
            }
            if (count == 0) return null;

            int[] penalties = new int[count];
            int[] rootScores = new int[count];
            for (int i = 0; i < count; i++) {
                int m = rootMoves[i];
                rootScores[i] = orderScore(m, 0);
                if (recentMoves == null) continue;
                int from = m & 63, to = (m >> 6) & 63;
                String key = ChessGame.moveKey(sideColor, from & 7, from >> 3, to & 7, to >> 3);
                for (String recent : recentMoves) if (key.equals(recent)) penalties[i] += REPEATED_MOVE_PENALTY;
            }
            sortByScore(rootMoves, rootScores, penalties, count);

            int best = rootMoves[0];
            for (int d = 1; d <= Math.max(1, depth); d++) {
                int alpha = -INFINITY;
                int iterationBest = 0;
                int iterationScore = -INFINITY;
                for (int i = 0; i < count; i++) {
                    int m = rootMoves[i];
                    int penalty = penalties[i];
                    makeMove(m);
                    // The penalty is taken off after the reply search, so the window is shifted by
                    // it to keep the comparison with alpha exact.
                    int score = -negamax(d - 1, -INFINITY, -(alpha + penalty), 1) - penalty;
                    unmakeMove(m);
                    if (stopped) break;
                    rootScores[i] = score;
                    if (score > iterationScore) {
                        iterationScore = score;
                        iterationBest = m;
                    }
                    if (score > alpha) alpha = score;
                }
                // The previous best is searched first, so a move found in a cut-short iteration is
                // at least as good as it.
                if (iterationBest != 0) best = iterationBest;
                if (stopped) break;
                sortByScore(rootMoves, rootScores, penalties, count);
                // A forced mate for the side has been found; deeper searches cannot improve it.
                if (iterationScore >= MATE_SCORE - MAX_PLY) break;
            }
            return new int[]{best & 7, (best & 63) >> 3, (best >> 6) & 7, ((best >> 6) & 63) >> 3};
        }

        private int negamax(int depth, int alpha, int beta, int ply) {
            if (pollCancelled()) return 0;
            if (depth <= 0 || ply >= MAX_PLY - 1) return quiescence(alpha, beta, ply, 0);
            boolean inCheck = isInCheck(side);
            int[] moves = moveLists[ply];
            int[] scores = orderScores[ply];
            int count = generateMoves(side, moves, false);
            for (int i = 0; i < count; i++) scores[i] = orderScore(moves[i], ply);

            int legal = 0;
            int best = -INFINITY;
            for (int i = 0; i < count; i++) {
                int m = pickNext(moves, scores, i, count);
                makeMove(m);
                if (isInCheck(-side)) {
                    unmakeMove(m);
                    continue;
                }
                legal++;
                int score = -negamax(depth - 1, -beta, -alpha, ply + 1);
                unmakeMove(m);
                if (stopped) return 0;
                if (score > best) best = score;
                if (score > alpha) alpha = score;
                if (alpha >= beta) {
                    if (board[(m >> 6) & 63] == 0 && !isEnPassantMove(m)) {
                        if (killers[ply][0] != m) {
                            killers[ply][1] = killers[ply][0];
                            killers[ply][0] = m;
                        }
                        history[m & 4095] += depth * depth;
                    }
                    break;
                }
            }
            // No legal move: mate when in check, stalemate otherwise. Subtracting ply prefers the
            // quicker mate and the slower loss.
            if (legal == 0) return inCheck ? -MATE_SCORE + ply : 0;
            return best;
        }

        /** Captures (and promotions) only; every move when in check, so a mate at the horizon is seen. */
        private int quiescence(int alpha, int beta, int ply, int qDepth) {
            if (pollCancelled()) return 0;
            if (qDepth >= QUIESCENCE_LIMIT || ply >= MAX_PLY - 1) return evaluate();
            boolean inCheck = isInCheck(side);
            int best = -INFINITY;
            if (!inCheck) {
                // Standing pat: the side to move may decline every capture.
                int standPat = evaluate();
                if (standPat >= beta) return standPat;
                if (standPat > alpha) alpha = standPat;
                best = standPat;
            }
            int[] moves = moveLists[ply];
            int[] scores = orderScores[ply];
            int count = generateMoves(side, moves, !inCheck);
            for (int i = 0; i < count; i++) scores[i] = orderScore(moves[i], ply);
            int legal = 0;
            for (int i = 0; i < count; i++) {
                int m = pickNext(moves, scores, i, count);
                makeMove(m);
                if (isInCheck(-side)) {
                    unmakeMove(m);
                    continue;
                }
                legal++;
                int score = -quiescence(-beta, -alpha, ply + 1, qDepth + 1);
                unmakeMove(m);
                if (stopped) return 0;
                if (score > best) best = score;
                if (score > alpha) alpha = score;
                if (alpha >= beta) break;
            }
            if (inCheck && legal == 0) return -MATE_SCORE + ply;
            return best;
        }

        private boolean pollCancelled() {
            if (stopped) return true;
            if ((++nodes & CANCEL_POLL_MASK) == 0 && cancelled != null && cancelled.getAsBoolean()) stopped = true;
            return stopped;
        }

        /** Material plus piece-square tables, from the point of view of the side to move. */
        private int evaluate() {
            int nonPawnMaterial = 0;
            int whiteMaterial = 0, blackMaterial = 0;
            for (int sq = 0; sq < 64; sq++) {
                int p = board[sq];
                if (p == 0) continue;
                int type = Math.abs(p);
                if (type != PAWN && type != KING) nonPawnMaterial += VALUES[type];
                if (p > 0) whiteMaterial += VALUES[type]; else blackMaterial += VALUES[type];
            }
            boolean endgame = nonPawnMaterial <= ENDGAME_MATERIAL;
            int score = whiteMaterial - blackMaterial;
            for (int sq = 0; sq < 64; sq++) {
                int p = board[sq];
                if (p == 0) continue;
                int type = Math.abs(p);
                int[] table = type == KING && endgame ? KING_ENDGAME_TABLE : TABLES[type];
                int x = sq & 7, y = sq >> 3;
                if (p > 0) score += table[(7 - y) * 8 + x];
                else score -= table[y * 8 + x];
            }
            // In an endgame the stronger side is pushed to drive the other king to the edge and
            // bring its own king closer, so that a won ending gets finished.
            if (endgame && kingSquares[0] >= 0 && kingSquares[1] >= 0) {
                int diff = whiteMaterial - blackMaterial;
                if (Math.abs(diff) >= 300) {
                    int strong = diff > 0 ? 0 : 1;
                    int weakKing = kingSquares[1 - strong], strongKing = kingSquares[strong];
                    int wx = weakKing & 7, wy = weakKing >> 3, sx = strongKing & 7, sy = strongKing >> 3;
                    int edge = Math.max(3 - wx, wx - 4) + Math.max(3 - wy, wy - 4);
                    int distance = Math.abs(wx - sx) + Math.abs(wy - sy);
                    int bonus = 10 * edge + 4 * (14 - distance);
                    score += strong == 0 ? bonus : -bonus;
                }
            }
            return side > 0 ? score : -score;
        }

        private int orderScore(int m, int ply) {
            int from = m & 63, to = (m >> 6) & 63;
            int attacker = Math.abs(board[from]);
            int victim = Math.abs(board[to]);
            if (victim == 0 && isEnPassantMove(m)) victim = PAWN;
            int score = 0;
            if (victim != 0) score = 100_000 + VALUES[victim] * 10 - attacker;
            else if (m == killers[ply][0]) score = 90_000;
            else if (m == killers[ply][1]) score = 89_000;
            else score = Math.min(history[m & 4095], 80_000);
            if (attacker == PAWN && ((to >> 3) == 7 || (to >> 3) == 0)) score += 95_000;
            return score;
        }

        private static int pickNext(int[] moves, int[] scores, int start, int count) {
            int bestIndex = start;
            for (int i = start + 1; i < count; i++) if (scores[i] > scores[bestIndex]) bestIndex = i;
            int m = moves[bestIndex];
            moves[bestIndex] = moves[start];
            moves[start] = m;
            int s = scores[bestIndex];
            scores[bestIndex] = scores[start];
            scores[start] = s;
            return m;
        }

        /** Stable insertion sort on descending score, carrying the penalties along. */
        private static void sortByScore(int[] moves, int[] scores, int[] penalties, int count) {
            for (int i = 1; i < count; i++) {
                int m = moves[i], s = scores[i], p = penalties[i];
                int j = i - 1;
                while (j >= 0 && scores[j] < s) {
                    moves[j + 1] = moves[j];
                    scores[j + 1] = scores[j];
                    penalties[j + 1] = penalties[j];
                    j--;
                }
                moves[j + 1] = m;
                scores[j + 1] = s;
                penalties[j + 1] = p;
            }
        }

        // Same test as ChessGame.movePiece: a pawn changing file onto an empty square.
        private boolean isEnPassantMove(int m) {
            int from = m & 63, to = (m >> 6) & 63;
            return Math.abs(board[from]) == PAWN && (from & 7) != (to & 7) && board[to] == 0;
        }

        /**
         * Pseudo-legal moves for colour s (1 white, -1 black), by ChessGame's rules; the caller
         * drops those that leave the own king attacked. Moves are packed as from | to << 6.
         */
        private int generateMoves(int s, int[] out, boolean capturesOnly) {
            int n = 0;
            for (int sq = 0; sq < 64; sq++) {
                int p = board[sq];
                if (p == 0 || (p > 0) != (s > 0)) continue;
                int x = sq & 7, y = sq >> 3;
                switch (Math.abs(p)) {
                    case PAWN -> {
                        int dir = s > 0 ? 1 : -1;
                        int start = s > 0 ? 1 : 6;
                        int ny = y + dir;
                        if (ny < 0 || ny > 7) break;
                        boolean promotes = ny == 7 || ny == 0;
                        if (board[ny * 8 + x] == 0 && (!capturesOnly || promotes)) {
                            out[n++] = sq | ((ny * 8 + x) << 6);
                            // The two-square push needs both the passed and the landing square
                            // empty.
                            if (y == start && board[(y + 2 * dir) * 8 + x] == 0) out[n++] = sq | (((y + 2 * dir) * 8 + x) << 6);
                        }
                        for (int dx = -1; dx <= 1; dx += 2) {
                            int nx = x + dx;
                            if (nx < 0 || nx > 7) continue;
                            int target = board[ny * 8 + nx];
                            if (target != 0 && (target > 0) != (s > 0)) out[n++] = sq | ((ny * 8 + nx) << 6);
                        }
                        if (enPassant >= 0) {
                            int ex = enPassant & 7, ey = enPassant >> 3;
                            if (ey == ny && (ex == x + 1 || ex == x - 1)) out[n++] = sq | (enPassant << 6);
                        }
                    }
                    case KNIGHT -> n = addSteps(s, x, y, KNIGHT_STEPS, out, n, capturesOnly);
                    case BISHOP -> n = addSlides(s, x, y, BISHOP_DIRS, out, n, capturesOnly);
                    case ROOK -> n = addSlides(s, x, y, ROOK_DIRS, out, n, capturesOnly);
                    case QUEEN -> {
                        n = addSlides(s, x, y, ROOK_DIRS, out, n, capturesOnly);
                        n = addSlides(s, x, y, BISHOP_DIRS, out, n, capturesOnly);
                    }
                    case KING -> {
                        n = addSteps(s, x, y, KING_STEPS, out, n, capturesOnly);
                        if (!capturesOnly) n = addCastling(s, sq, out, n);
                    }
                    default -> { }
                }
            }
            return n;
        }

        private int addSteps(int s, int x, int y, int[][] steps, int[] out, int n, boolean capturesOnly) {
            int from = y * 8 + x;
            for (int[] d : steps) {
                int nx = x + d[0], ny = y + d[1];
                if (nx < 0 || nx > 7 || ny < 0 || ny > 7) continue;
                int target = board[ny * 8 + nx];
                if (target != 0 && (target > 0) == (s > 0)) continue;
                if (capturesOnly && target == 0) continue;
                out[n++] = from | ((ny * 8 + nx) << 6);
            }
            return n;
        }

        private int addSlides(int s, int x, int y, int[][] dirs, int[] out, int n, boolean capturesOnly) {
            int from = y * 8 + x;
            for (int[] d : dirs) {
                int nx = x + d[0], ny = y + d[1];
                while (nx >= 0 && nx < 8 && ny >= 0 && ny < 8) {
                    int target = board[ny * 8 + nx];
                    if (target != 0 && (target > 0) == (s > 0)) break;
                    if (target != 0 || !capturesOnly) out[n++] = from | ((ny * 8 + nx) << 6);
                    if (target != 0) break;
                    nx += d[0];
                    ny += d[1];
                }
            }
            return n;
        }

        /**
         * As ChessGame: an unmoved king not in check, the unmoved own rook on its corner of the
         * king's rank, empty squares between, and no attack on the squares the king crosses or
         * lands on (file 1 may be attacked on the queen side).
         */
        private int addCastling(int s, int sq, int[] out, int n) {
            boolean white = s > 0;
            if ((flags & (white ? WHITE_KING_MOVED : BLACK_KING_MOVED)) != 0 || isInCheck(s)) return n;
            int y = sq >> 3, row = y * 8;
            int rook = ROOK * s;
            if ((flags & (white ? WHITE_H_ROOK_MOVED : BLACK_H_ROOK_MOVED)) == 0 && board[row + 7] == rook
                    && board[row + 5] == 0 && board[row + 6] == 0
                    && !isAttacked(row + 5, -s) && !isAttacked(row + 6, -s)) {
                out[n++] = sq | ((row + 6) << 6);
            }
            if ((flags & (white ? WHITE_A_ROOK_MOVED : BLACK_A_ROOK_MOVED)) == 0 && board[row] == rook
                    && board[row + 1] == 0 && board[row + 2] == 0 && board[row + 3] == 0
                    && !isAttacked(row + 2, -s) && !isAttacked(row + 3, -s)) {
                out[n++] = sq | ((row + 2) << 6);
            }
            return n;
        }

        /** Plays a move as ChessGame.movePiece does, with promotion to a queen, and flips the side. */
        private void makeMove(int m) {
            int from = m & 63, to = (m >> 6) & 63;
            int fx = from & 7, fy = from >> 3, tx = to & 7, ty = to >> 3;
            int piece = board[from];
            int type = Math.abs(piece);
            boolean white = piece > 0;
            int k = stackSize++;
            undoPiece[k] = piece;
            undoEnPassant[k] = enPassant;
            undoFlags[k] = flags;
            undoWhiteKing[k] = kingSquares[0];
            undoBlackKing[k] = kingSquares[1];

            int captureSquare = to;
            // The pawn taken en passant stands on the destination file of the starting rank.
            if (type == PAWN && fx != tx && board[to] == 0) captureSquare = fy * 8 + tx;
            undoCaptureSquare[k] = captureSquare;
            undoCaptured[k] = board[captureSquare];
            board[captureSquare] = 0;

            // Castling is recognised by the king moving two files; the rook goes 7 to 5 or 0 to 3.
            if (type == KING && Math.abs(tx - fx) == 2) {
                boolean kingSide = tx > fx;
                int rookFrom = fy * 8 + (kingSide ? 7 : 0), rookTo = fy * 8 + (kingSide ? 5 : 3);
                undoRookTarget[k] = board[rookTo];
                board[rookTo] = board[rookFrom];
                board[rookFrom] = 0;
            }

            board[from] = 0;
            boolean promotes = type == PAWN && ((white && ty == 7) || (!white && ty == 0));
            board[to] = promotes ? QUEEN * (white ? 1 : -1) : piece;

            if (type == KING) {
                flags |= white ? WHITE_KING_MOVED : BLACK_KING_MOVED;
                int index = white ? 0 : 1;
                if (kingSquares[index] == from) kingSquares[index] = to;
            }
            // Rook flags are keyed only by the starting file, 0 or 7, as in ChessGame.
            if (type == ROOK) {
                if (fx == 0) flags |= white ? WHITE_A_ROOK_MOVED : BLACK_A_ROOK_MOVED;
                else if (fx == 7) flags |= white ? WHITE_H_ROOK_MOVED : BLACK_H_ROOK_MOVED;
            }
            enPassant = type == PAWN && Math.abs(ty - fy) == 2 ? ((fy + ty) / 2) * 8 + tx : -1;
            side = -side;
        }

        private void unmakeMove(int m) {
            int k = --stackSize;
            int from = m & 63, to = (m >> 6) & 63;
            int piece = undoPiece[k];
            board[to] = 0;
            board[undoCaptureSquare[k]] = undoCaptured[k];
            board[from] = piece;
            int fx = from & 7, fy = from >> 3, tx = to & 7;
            if (Math.abs(piece) == KING && Math.abs(tx - fx) == 2) {
                boolean kingSide = tx > fx;
                int rookFrom = fy * 8 + (kingSide ? 7 : 0), rookTo = fy * 8 + (kingSide ? 5 : 3);
                board[rookFrom] = board[rookTo];
                board[rookTo] = undoRookTarget[k];
            }
            enPassant = undoEnPassant[k];
            flags = undoFlags[k];
            kingSquares[0] = undoWhiteKing[k];
            kingSquares[1] = undoBlackKing[k];
            side = -side;
        }

        /** As ChessGame.isInCheck: only the first king of the colour counts, and no king is never in check. */
        private boolean isInCheck(int s) {
            int king = kingSquares[s > 0 ? 0 : 1];
            return king >= 0 && isAttacked(king, -s);
        }

        private int findKing(int s) {
            for (int sq = 0; sq < 64; sq++) if (board[sq] == KING * s) return sq;
            return -1;
        }

        private boolean isAttacked(int sq, int by) {
            int x = sq & 7, y = sq >> 3;
            // A pawn attacks one square diagonally forward.
            int py = y - (by > 0 ? 1 : -1);
            if (py >= 0 && py < 8) {
                if (x > 0 && board[py * 8 + x - 1] == PAWN * by) return true;
                if (x < 7 && board[py * 8 + x + 1] == PAWN * by) return true;
            }
            for (int[] d : KNIGHT_STEPS) {
                int nx = x + d[0], ny = y + d[1];
                if (nx >= 0 && nx < 8 && ny >= 0 && ny < 8 && board[ny * 8 + nx] == KNIGHT * by) return true;
            }
            for (int[] d : KING_STEPS) {
                int nx = x + d[0], ny = y + d[1];
                if (nx >= 0 && nx < 8 && ny >= 0 && ny < 8 && board[ny * 8 + nx] == KING * by) return true;
            }
            return rayAttacked(x, y, ROOK_DIRS, ROOK * by, QUEEN * by)
                    || rayAttacked(x, y, BISHOP_DIRS, BISHOP * by, QUEEN * by);
        }

        private boolean rayAttacked(int x, int y, int[][] dirs, int slider, int queen) {
            for (int[] d : dirs) {
                int nx = x + d[0], ny = y + d[1];
                while (nx >= 0 && nx < 8 && ny >= 0 && ny < 8) {
                    int p = board[ny * 8 + nx];
                    if (p != 0) {
                        if (p == slider || p == queen) return true;
                        break;
                    }
                    nx += d[0];
                    ny += d[1];
                }
            }
            return false;
        }

        /** "PawnW" and the like; a name ChessGame does not use reads as an empty square. */
        private static int parsePiece(String cell) {
            if (cell == null || cell.length() < 2) return 0;
            int sign = cell.charAt(cell.length() - 1) == 'W' ? 1 : -1;
            int type = switch (cell.substring(0, cell.length() - 1)) {
                case "Pawn" -> PAWN;
                case "Knight" -> KNIGHT;
                case "Bishop" -> BISHOP;
                case "Rook" -> ROOK;
                case "Queen" -> QUEEN;
                case "King" -> KING;
                default -> 0;
            };
            return type * sign;
        }
    }
}
