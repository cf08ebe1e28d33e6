package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ReversiGame;

/** Computer player for ReversiGame: alpha-beta search on a snapshot of the board. */
public final class ReversiAi {

    private static final int SIZE = 8;
    private static final int WIN_SCORE = 100_000;
    private static final int INFINITY = 1_000_000;
    private static final int MOBILITY_WEIGHT = 8;
    /** Added to a corner move at the root. */
    private static final int CORNER_BONUS = 60;
    private static final int[][] DIRS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
    /**
     * Square weights, indexed row*8+col: corners are worth most, and the squares next to an empty
     * corner are the worst to take, since they can give that corner away.
     */
    private static final int[] SQUARE_WEIGHTS = {
        100, -20, 10,  5,  5, 10, -20, 100,
        -20, -50, -2, -2, -2, -2, -50, -20,
         10,  -2,  1,  1,  1,  1,  -2,  10,
          5,  -2,  1,  0,  0,  1,  -2,   5,
          5,  -2,  1,  0,  0,  1,  -2,   5,
         10,  -2,  1,  1,  1,  1,  -2,  10,
        -20, -50, -2, -2, -2, -2, -50, -20,
        100, -20, 10,  5,  5, 10, -20, 100};
    /** Each corner with the three squares next to it. */
    private static final int[][] CORNERS = {
        {0, 1, 8, 9}, {7, 6, 15, 14}, {56, 57, 48, 49}, {63, 62, 55, 54}};

    private ReversiAi() {}

    /**
     * A copy of a ReversiGame board that the search plays on and takes back. It is made on the main
     * thread and searched on another one; the game itself is never touched. Cells are indexed
     * row*8+col as in ReversiGame and hold 1 for white, -1 for black and 0 when empty.
     */
    public static final class ReversiMoveSearch {
        private final int[] board = new int[SIZE * SIZE];

        private ReversiMoveSearch() {}

        public static ReversiMoveSearch fromGame(ReversiGame game) {
            ReversiMoveSearch search = new ReversiMoveSearch();
            String[] cells = game.getCells();
            for (int i = 0; i < search.board.length && i < cells.length; i++) {
                search.board[i] = "W".equals(cells[i]) ? 1 : "B".equals(cells[i]) ? -1 : 0;
            }
            return search;
        }

        /**
         * Returns {col, row} for sideColor ('W' or 'B'), searched depth plies, or null when that
         * side has no legal move. A side without a move passes, and the game ends, scored by disc
         * count, when neither side can move.
         */
        public int[] findBestMove(int depth, char sideColor) {
            // Any colour other than 'W' plays black, as in ReversiGame.
            int side = sideColor == 'W' ? 1 : -1;
            int[] moves = orderedMoves(side);
            if (moves.length == 0) return null;
            int best = moves[0];
            int alpha = -INFINITY;
            int[] flipped = new int[SIZE * SIZE];
            for (int m : moves) {
                int count = play(m, side, flipped);
                // A corner is taken when it is on offer: a search that sees it stay available
                // would otherwise put it off, and it may be gone by then.
                int bonus = isCorner(m) ? CORNER_BONUS : 0;
                int score = -negamax(Math.max(1, depth) - 1, -side, -INFINITY, -(alpha - bonus), false) + bonus;
                undo(m, flipped, count);
                if (score > alpha) {
                    alpha = score;
                    best = m;
                }
            }
            return new int[]{best % SIZE, best / SIZE};
        }

        private int negamax(int depth, int side, int alpha, int beta, boolean passed) {
            int[] moves = orderedMoves(side);
            if (moves.length == 0) {
                // Neither side can move: the game is over and the disc count decides.
                if (passed) return finalScore(side);
                // The side passes and the opponent moves again; the pass counts as a ply, so the
                // search always ends.
                if (depth <= 0) return evaluate(side);
                return -negamax(depth - 1, -side, -beta, -alpha, true);
            }
            if (depth <= 0) return evaluate(side);
            int best = -INFINITY;
            int[] flipped = new int[SIZE * SIZE];
            for (int m : moves) {
                int count = play(m, side, flipped);
                int score = -negamax(depth - 1, -side, -beta, -alpha, false);
                undo(m, flipped, count);
                if (score > best) best = score;
                if (score > alpha) alpha = score;
                if (alpha >= beta) break;
            }
            return best;
        }

        private static boolean isCorner(int index) {
            return index == 0 || index == SIZE - 1 || index == SIZE * (SIZE - 1) || index == SIZE * SIZE - 1;
        }

        private int finalScore(int side) {
            int diff = 0;
            for (int c : board) diff += c;
            diff *= side;
            // A won game outranks any evaluation; a bigger margin is preferred.
            if (diff > 0) return WIN_SCORE + diff;
            if (diff < 0) return -WIN_SCORE + diff;
            return 0;
        }

        /** Square weights plus mobility, from the point of view of side. */
        private int evaluate(int side) {
            int score = 0;
            for (int i = 0; i < board.length; i++) score += board[i] * SQUARE_WEIGHTS[i];
            // Once a corner is taken, the squares next to it are no longer a danger.
            for (int[] corner : CORNERS) {
                if (board[corner[0]] == 0) continue;
                for (int j = 1; j < corner.length; j++) score -= board[corner[j]] * SQUARE_WEIGHTS[corner[j]];
            }
            score += MOBILITY_WEIGHT * (countMoves(1) - countMoves(-1));
            return score * side;
        }

        private int countMoves(int side) {
            int n = 0;
            for (int i = 0; i < board.length; i++) if (board[i] == 0 && flipsAny(i, side)) n++;
            return n;
        }

        /** Legal moves of side, the better squares first so that alpha-beta cuts more. */
        private int[] orderedMoves(int side) {
            int[] moves = new int[SIZE * SIZE];
            int n = 0;
            for (int i = 0; i < board.length; i++) if (board[i] == 0 && flipsAny(i, side)) moves[n++] = i;
            int[] out = new int[n];
            System.arraycopy(moves, 0, out, 0, n);
            // Insertion sort on descending square weight; equal weights keep row-major order.
            for (int i = 1; i < n; i++) {
                int m = out[i];
                int j = i - 1;
                while (j >= 0 && SQUARE_WEIGHTS[out[j]] < SQUARE_WEIGHTS[m]) {
                    out[j + 1] = out[j];
                    j--;
                }
                out[j + 1] = m;
            }
            return out;
        }

        /** As ReversiGame.findFlips: one or more enemy discs followed directly by an own disc. */
        private boolean flipsAny(int index, int side) {
            for (int[] d : DIRS) {
                if (closedRun(index, d, side) > 0) return true;
            }
            return false;
        }

        /** The number of enemy discs from index along d that an own disc closes, else 0. */
        private int closedRun(int index, int[] d, int side) {
            int c = index % SIZE + d[0], r = index / SIZE + d[1];
            int run = 0;
            while (c >= 0 && c < SIZE && r >= 0 && r < SIZE && board[r * SIZE + c] == -side) {
                run++;
                c += d[0];
                r += d[1];
            }
            return c >= 0 && c < SIZE && r >= 0 && r < SIZE && board[r * SIZE + c] == side ? run : 0;
        }

        /** Places a disc for side and flips; the flipped indices go to flipped, their count is returned. */
        private int play(int index, int side, int[] flipped) {
            int col = index % SIZE, row = index / SIZE;
            int count = 0;
            for (int[] d : DIRS) {
                int run = closedRun(index, d, side);
                for (int k = 1; k <= run; k++) {
                    int i = (row + k * d[1]) * SIZE + col + k * d[0];
                    board[i] = side;
                    flipped[count++] = i;
                }
            }
            board[index] = side;
            return count;
        }

        private void undo(int index, int[] flipped, int count) {
            for (int k = 0; k < count; k++) board[flipped[k]] = -board[flipped[k]];
            board[index] = 0;
        }
    }
}
