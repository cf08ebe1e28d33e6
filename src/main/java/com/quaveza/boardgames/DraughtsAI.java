/*
 * Chooses a computer move for draughts by alpha-beta search over whole move lines, where a line is
 * either a single step or a full capture chain. A Searcher holds a flat cell array and the side to
 * move, seeded by fromGame. Move generation, move ordering and static evaluation all read those
 * same fields, which applyMove changes and undoMove restores, so every apply must be undone before
 * the next sibling move is tried. Each step is an int[6] of from x, from y, to x, to y and
 * captured x, y, with -1 for both capture coordinates on a plain move. The transposition table and
 * the history map live on the Searcher and carry over between calls.
 */
package com.quaveza.boardgames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/** Computer player for DraughtsGame: alpha-beta search over move sequences. */
public class DraughtsAI {

    /**
     * Material base values in evaluation units. The international variant adds 40 to the king
     * value through kingValue().
     */
    private static final int MAN_VALUE = 100;
    private static final int KING_VALUE = 300;
    /**
     * Terminal scores are WIN_SCORE minus the ply, so a win found sooner scores higher than a
     * later one, and any win or loss outweighs every static evaluation.
     */
    private static final int WIN_SCORE = 100_000;
    /**
     * A root move within this many points of the best root score stays a candidate for the random
     * pick.
     */
    private static final int ROOT_MARGIN = 12;
    /**
     * Subtracted from a root move whose resulting position is in the caller's avoided set, which
     * makes repeating a position less attractive.
     */
    private static final int REPEATED_POSITION_PENALTY = 350;
    /**
     * When the table reaches this size it is cleared entirely, which bounds memory at the cost of
     * losing every cached result.
     */
    private static final int MAX_TRANSPOSITION_SIZE = 24_000;
    /**
     * Bound types for a stored score: EXACT is a true minimax value, LOWER means the real value is
     * at least the score, UPPER means it is at most the score.
     */
    private static final int EXACT = 0;
    private static final int LOWER = 1;
    private static final int UPPER = 2;

    DraughtsAI() {}

    /** Map a difficulty level (clamped to 1-10) to an alpha-beta search depth. */
    static int searchDepth(int level) {
        // Levels outside 1 to 10 are clamped first, so level 0 gives depth 2 and level 15 gives
        // depth 6. Each pair of levels adds one ply, so level 5 gives depth 4.
        int clamped = Math.max(1, Math.min(10, level));
        if (clamped <= 2) return 2;
        if (clamped <= 4) return 3;
        if (clamped <= 6) return 4;
        if (clamped <= 8) return 5;
        return 6;
    }

    /**
     * Parallel arrays: previousValues[i] is what cells[indices[i]] held before the move. Each
     * index appears once, so undoMove can restore the entries in any order.
     */
    record MoveUndo(int[] indices, String[] previousValues, char previousTurn) {}
    record TranspositionEntry(int depth, int score, int type) {}
    /**
     * Pairs a move line with a score, both for root candidates and for sorting moves.
     */
    record ScoredLine(List<int[]> sequence, int score) {}
    /**
     * Chosen by phase() from piece counts. It scales advancement, mobility and centre weights in
     * evaluation.
     */
    enum Phase { OPENING, MIDDLEGAME, ENDGAME, KING_ENDGAME }

    public static final class Searcher {
        private String[] cells;
        private char turn;
        private int boardSize;
        private String variant;
        /**
         * Keys combine the AI colour, the remaining depth and boardKey(), so the same position
         * seen for different colours or depths is stored separately.
         */
        private final Map<String, TranspositionEntry> transpositions = new HashMap<>();
        /**
         * Accumulates depth squared for every move line that caused a cutoff, and scoreMove uses
         * the total to try those moves earlier.
         */
        private final Map<String, Integer> history = new HashMap<>();

        private Searcher() {}

        public static Searcher fromGame(DraughtsGame game) {
            Searcher searcher = new Searcher();
            // applyMove and undoMove write into this array from here on.
            searcher.cells = game.copyCells();
            searcher.turn = game.getCurrentPlayer();
            searcher.boardSize = game.getBoardSize();
            searcher.variant = game.getVariant();
            return searcher;
        }

        List<int[]> chooseMove(int level, char aiColor) {
            // An empty avoided list means no root move is penalised.
            return chooseMoveAvoiding(level, aiColor, List.of());
        }

        /** Pick randomly among moves scoring within ROOT_MARGIN of the best, penalising positions in avoidedKeys. */
        public List<int[]> chooseMoveAvoiding(int level, char aiColor, List<String> avoidedKeys) {
            int depth = DraughtsAI.searchDepth(level);
            // Ordered best first by scoreMove, so strong moves raise alpha early and prune more of
            // the later ones.
            List<List<int[]>> moves = orderedMoves(turn, aiColor);
            // Null, not an empty list, signals that the side to move has no legal move.
            if (moves.isEmpty()) return null;

            // A null list is treated as empty.
            Set<String> avoided = new HashSet<>(avoidedKeys == null ? List.of() : avoidedKeys);
            int alpha = -Integer.MAX_VALUE;
            int beta = Integer.MAX_VALUE - 1;
            int bestScore = -Integer.MAX_VALUE;
            List<ScoredLine> bestMoves = new ArrayList<>();
            for (List<int[]> move : moves) {
                MoveUndo undo = applyMove(move);
                // Alpha stays just below the margin under the best root score so far, so a move
                // that could join the candidates gets its exact score; one whose reply search cuts
                // off scores at most alpha and stays out.
                int score = alphaBeta(depth - 1, alpha, beta, aiColor, 1);
                // The key is taken before undoMove, so it describes the position after this move,
                // with the opponent to move.
                if (avoided.contains(boardKey())) score -= REPEATED_POSITION_PENALTY;
                undoMove(undo);

                // bestScore is the best score so far. Scores 100 then 110 both stay in the list
                // with bestScore 110, so a later 90 does not join, and a later 125 drops both.
                if (score > bestScore) {
                    bestScore = score;
                    int floor = score - ROOT_MARGIN;
                    bestMoves.removeIf(line -> line.score() < floor);
                }
                // The first move always lands in the list, because its score is larger than the
                // initial bestScore. So the list is never empty at the random pick.
                if (score >= bestScore - ROOT_MARGIN) bestMoves.add(new ScoredLine(move, score));
                alpha = bestScore - ROOT_MARGIN - 1;
            }
            // All candidates are equally likely, whatever their score within the margin.
            return bestMoves.get(ThreadLocalRandom.current().nextInt(bestMoves.size())).sequence();
        }

        /** Mutate this searcher through an entire previously-selected move line. */
        void playMove(List<int[]> move) {
            applyMove(move);
        }

        /**
         * Minimax scored from aiColor's side: a node where aiColor is to move maximises, and the
         * other side minimises. ply counts the moves from the root so that terminal scores can
         * prefer quicker wins.
         */
        private int alphaBeta(int depth, int alpha, int beta, char aiColor, int ply) {
            List<List<int[]>> moves = orderedMoves(turn, aiColor);
            // No legal move means the side to move loses. If aiColor is stuck at ply 3, the result
            // is -(100000 - 3) = -99997.
            if (moves.isEmpty()) {
                int score = WIN_SCORE - ply;
                return turn == aiColor ? -score : score;
            }
            // The move check comes before the depth test, so a blocked side is scored as a loss
            // even at the search horizon.
            if (depth <= 0) return evaluate(aiColor);

            String key = aiColor + "|" + depth + "|" + boardKey();
            TranspositionEntry entry = transpositions.get(key);
            // A stored exact value is returned directly. A stored bound narrows the window, and if
            // the window closes, the bound alone decides the result.
            if (entry != null && entry.depth() >= depth) {
                if (entry.type() == EXACT) return entry.score();
                if (entry.type() == LOWER) alpha = Math.max(alpha, entry.score());
                else if (entry.type() == UPPER) beta = Math.min(beta, entry.score());
                if (alpha >= beta) return entry.score();
            }

            // The window as it was before the search, kept to classify bestScore once the loop
            // ends.
            int originalAlpha = alpha;
            int originalBeta = beta;
            int bestScore;
            if (turn == aiColor) {
                bestScore = -Integer.MAX_VALUE;
                for (List<int[]> move : moves) {
                    MoveUndo undo = applyMove(move);
                    int score = alphaBeta(depth - 1, alpha, beta, aiColor, ply + 1);
                    undoMove(undo);
                    if (score > bestScore) bestScore = score;
                    if (score > alpha) alpha = score;
                    // Beta cutoff: the minimising parent already has a reply at least this good
                    // for it, so the remaining moves cannot change its choice.
                    if (alpha >= beta) {
                        updateHistory(move, depth);
                        break;
                    }
                }
            } else {
                bestScore = Integer.MAX_VALUE - 1;
                for (List<int[]> move : moves) {
                    MoveUndo undo = applyMove(move);
                    int score = alphaBeta(depth - 1, alpha, beta, aiColor, ply + 1);
                    undoMove(undo);
                    if (score < bestScore) bestScore = score;
                    if (score < beta) beta = score;
                    // Alpha cutoff: the maximising parent already has a line at least this good,
                    // so the remaining replies are skipped.
                    if (alpha >= beta) {
                        updateHistory(move, depth);
                        break;
                    }
                }
            }

            // A score at or below the original alpha is only an upper bound, and one at or above
            // the original beta is only a lower bound. Anything strictly between them is exact.
            int type = bestScore <= originalAlpha ? UPPER
                    : bestScore >= originalBeta ? LOWER
                    : EXACT;
            storeTransposition(key, new TranspositionEntry(depth, bestScore, type));
            return bestScore;
        }

        private List<List<int[]>> legalMoves(char side) {
            // Capturing is mandatory: when any capture exists, only capture chains are legal.
            boolean international = "international".equals(variant);
            // A positive required value means at least one capture exists. In the international
            // variant it is also the number of captures every returned chain must reach.
            int required = DraughtsGame.maxCaptureDepth(side, cells, boardSize, variant);
            if (required > 0) {
                return collectCaptureChains(side, international, required);
            }
            return generateSteps(side, international);
        }

        private List<List<int[]>> collectCaptureChains(char side, boolean international, int required) {
            List<List<int[]>> out = new ArrayList<>();
            for (int y = 0; y < boardSize; y++) {
                for (int x = 0; x < boardSize; x++) {
                    String piece = pieceAt(x, y);
                    if (piece == null || DraughtsGame.colorOf(piece) != side) continue;
                    // Kings are the pieces whose name ends in "Queen". The same test is used
                    // throughout.
                    boolean king = piece.endsWith("Queen");
                    int depth = DraughtsGame.captureDepth(cells, x, y, side, king,
                            new HashSet<>(), new HashSet<>(), boardSize, variant);
                    // In the international variant a piece whose longest chain is shorter than
                    // required is skipped. Otherwise any piece with at least one capture
                    // qualifies.
                    if (international ? depth < required : depth == 0) continue;
                    // The chain builder moves the piece on a clone, so the search state in cells
                    // is not touched while chains are enumerated.
                    extendCaptureChain(cells.clone(), x, y, piece, new ArrayList<>(),
                            new HashSet<>(), new HashSet<>(), out, international, required);
                }
            }
            return out;
        }

        private void extendCaptureChain(String[] board, int x, int y, String piece,
                                        List<int[]> path, Set<Integer> taken,
                                        Set<Integer> vacated, List<List<int[]>> out,
                                        boolean international, int required) {
            char side = DraughtsGame.colorOf(piece);
            List<int[]> captures = DraughtsGame.findCaptures(
                    board, x, y, side, piece.endsWith("Queen"), taken, vacated, boardSize, variant);
            if (captures.isEmpty()) {
                // A chain ends when no further capture exists. The international variant keeps
                // only chains of exactly the required length, while other variants keep every
                // complete chain.
                if (!international || path.size() == required) {
                    out.add(new ArrayList<>(path));
                }
                return;
            }
            for (int[] capture : captures) {
                int landX = capture[0], landY = capture[1];
                int capX = capture[2], capY = capture[3];
                int capIndex = index(capX, capY);
                int landingIndex = index(landX, landY);
                // The step records the start square, the landing square and the captured square.
                // applyMove later replays these steps in order.
                path.add(new int[]{x, y, landX, landY, capX, capY});
                // Each branch gets its own taken and vacated sets and its own board, so sibling
                // branches never see each other's captures or landings.
                Set<Integer> nextTaken = new HashSet<>(taken);
                Set<Integer> nextVacated = new HashSet<>(vacated);
                nextTaken.add(capIndex);
                nextVacated.add(landingIndex);
                String[] nextBoard = board.clone();
                // Only the moving piece is relocated. Captured squares are tracked through
                // nextTaken and passed to findCaptures.
                nextBoard[index(x, y)] = null;
                nextBoard[landingIndex] = piece;
                extendCaptureChain(nextBoard, landX, landY, piece, path, nextTaken, nextVacated,
                        out, international, required);
                // path is shared across branches and copied into out when a chain ends, so each
                // added step must be removed after its branch.
                path.remove(path.size() - 1);
            }
        }

        private List<List<int[]>> generateSteps(char side, boolean international) {
            List<List<int[]>> out = new ArrayList<>();
            // White men move toward higher y and Black men toward lower y. This matches promotion
            // at y = boardSize - 1 for White and at y = 0 for Black.
            int dir = side == 'W' ? 1 : -1;
            int[][] dirs = {{1,1}, {1,-1}, {-1,1}, {-1,-1}};
            for (int y = 0; y < boardSize; y++) {
                for (int x = 0; x < boardSize; x++) {
                    String piece = pieceAt(x, y);
                    if (piece == null || DraughtsGame.colorOf(piece) != side) continue;
                    boolean king = piece.endsWith("Queen");
                    for (int[] delta : dirs) {
                        // Men keep only the two forward diagonals, while kings use all four.
                        if (!king && delta[1] != dir) continue;
                        if (king && international) {
                            int nx = x + delta[0], ny = y + delta[1];
                            // International kings slide over any run of empty squares, and each
                            // reachable square becomes its own one-step move line.
                            while (inBounds(nx, ny) && pieceAt(nx, ny) == null) {
                                out.add(List.of(new int[]{x, y, nx, ny, -1, -1}));
                                nx += delta[0];
                                ny += delta[1];
                            }
                        } else {
                            int nx = x + delta[0], ny = y + delta[1];
                            if (inBounds(nx, ny) && pieceAt(nx, ny) == null) {
                                out.add(List.of(new int[]{x, y, nx, ny, -1, -1}));
                            }
                        }
                    }
                }
            }
            return out;
        }

        /** Apply a move line to this search state and return a compact undo record. */
        private MoveUndo applyMove(List<int[]> seq) {
            // A null undo is returned for an empty line or an empty start square, and undoMove
            // ignores it. In that case turn is not switched either.
            if (seq == null || seq.isEmpty()) return null;
            int[] first = seq.get(0);
            String piece = pieceAt(first[0], first[1]);
            if (piece == null) return null;
            char side = DraughtsGame.colorOf(piece);
            List<Integer> indices = new ArrayList<>();
            List<String> values = new ArrayList<>();
            int endX = first[0];
            int endY = first[1];
            // Steps are replayed in order, so the piece ends on the last landing square.
            // recordCell keeps only the first value seen per square, so a chain that passes back
            // over its start square still restores correctly.
            for (int[] step : seq) {
                int fromIndex = index(step[0], step[1]);
                int toIndex = index(step[2], step[3]);
                recordCell(indices, values, fromIndex);
                recordCell(indices, values, toIndex);
                cells[fromIndex] = null;
                cells[toIndex] = piece;
                endX = step[2];
                endY = step[3];
            }
            // Captured pieces are removed only after all steps have been replayed.
            for (int[] step : seq) {
                if (step[4] < 0) continue;
                int capturedIndex = index(step[4], step[5]);
                recordCell(indices, values, capturedIndex);
                cells[capturedIndex] = null;
            }
            // Promotion is checked only at the final square of the line. A man that crosses the
            // far row partway through a chain and leaves it again stays a man.
            if (!piece.endsWith("Queen")
                    && (side == 'W' && endY == boardSize - 1 || side == 'B' && endY == 0)) {
                int landingIndex = index(endX, endY);
                recordCell(indices, values, landingIndex);
                cells[landingIndex] = side == 'W' ? "WhiteQueen" : "BlackQueen";
            }
            char previousTurn = turn;
            // The turn switches once per line, however many captures it contains.
            turn = opponent(turn);
            int[] indexArray = new int[indices.size()];
            String[] valueArray = new String[values.size()];
            for (int i = 0; i < indices.size(); i++) {
                indexArray[i] = indices.get(i);
                valueArray[i] = values.get(i);
            }
            return new MoveUndo(indexArray, valueArray, previousTurn);
        }

        private void undoMove(MoveUndo undo) {
            if (undo == null) return;
            for (int i = 0; i < undo.indices().length; i++) {
                cells[undo.indices()[i]] = undo.previousValues()[i];
            }
            turn = undo.previousTurn();
        }

        private void recordCell(List<Integer> indices, List<String> values, int index) {
            // Linear scan, which is cheap because a single move touches only a few squares.
            for (Integer existing : indices) if (existing == index) return;
            indices.add(index);
            values.add(cells[index]);
        }

        private int evaluate(char aiColor) {
            Phase phase = phase();
            // Squares holding pieces that each side could capture right now. They are computed
            // once here and reused for every piece.
            Set<Integer> aiCaps = capturableSquares(aiColor);
            Set<Integer> enemyCaps = capturableSquares(opponent(aiColor));
            int score = 0;
            for (int y = 0; y < boardSize; y++) {
                for (int x = 0; x < boardSize; x++) {
                    String piece = pieceAt(x, y);
                    if (piece == null) continue;
                    char side = DraughtsGame.colorOf(piece);
                    boolean ours = side == aiColor;
                    int value = evaluatePiece(piece, x, y, side, phase,
                            ours ? enemyCaps : aiCaps);
                    score += ours ? value : -value;
                }
            }
            int mobility = mobilityScore(aiColor) - mobilityScore(opponent(aiColor));
            // The difference between the best single-move capture each side has available, counted
            // twice.
            int captureThreat = maxCaptureValue(aiColor) * 2 - maxCaptureValue(opponent(aiColor)) * 2;
            int kingEndgame = kingEndgameScore(aiColor, phase);
            // Mobility counts more as the game thins out: one times in the opening, three times in
            // the endgames.
            return score + mobility * phaseWeight(phase) + captureThreat + kingEndgame;
        }

        private int evaluatePiece(String piece, int x, int y, char side, Phase phase,
                                  Set<Integer> attackingSquares) {
            boolean king = piece.endsWith("Queen");
            int value = king ? kingValue() : MAN_VALUE;
            if (king) {
                value += queenMobility(x, y, phase);
            } else {
                // Rows advanced from the side's own back row. A White man at y = 5 in the opening
                // gains 5 * 4 = 20, plus 8 for being past half of an 8-row board.
                int progress = side == 'W' ? y : boardSize - 1 - y;
                value += progress * advanceWeight(phase);
                if (progress >= boardSize / 2) {
                    value += phase == Phase.OPENING ? 8 : 24;
                }
                // A man on its promotion row only appears in positions applyMove did not produce,
                // because applyMove promotes on arrival.
                if (atPromotionRow(side, y)) value += kingValue() / 3;
                if (onHomeRow(y, side) && phase == Phase.OPENING) value += 20;
                if (isBlocked(x, y, side)) value -= 12;
            }
            value += centerBonus(x, y, phase);
            value += edgeBonus(x, phase);
            if (hasBackupPiece(x, y, side)) value += king ? 10 : 18;
            // A piece that can be captured loses 70 as a man or 120 as a king.
            if (attackingSquares.contains(index(x, y))) value -= king ? 120 : 70;
            return value;
        }

        private Phase phase() {
            int men = 0;
            int kings = 0;
            for (String piece : cells) {
                if (piece == null) continue;
                if (piece.endsWith("Queen")) kings++;
                else men++;
            }
            // Only kings left means a king endgame, checked before the count thresholds.
            if (men == 0 && kings > 0) return Phase.KING_ENDGAME;
            int total = men + kings;
            // On 8x8 the endgame means at most max(6, 5) = 6 pieces. On 10x10 it means at most 7
            // pieces.
            if (total <= Math.max(6, boardSize - 3)) return Phase.ENDGAME;
            // The opening means at least 24 * 3 / 4 = 18 pieces on 8x8, or 30 with the 40-piece
            // count used for other board sizes.
            if (total >= (boardSize == 8 ? 24 : 40) * 3 / 4) return Phase.OPENING;
            return Phase.MIDDLEGAME;
        }

        private List<List<int[]>> orderedMoves(char side, char aiColor) {
            List<List<int[]>> original = legalMoves(side);
            List<ScoredLine> scored = new ArrayList<>(original.size());
            for (List<int[]> move : original) scored.add(new ScoredLine(move, scoreMove(move, aiColor)));
            // Sorts in descending order of score.
            scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
            List<List<int[]>> out = new ArrayList<>(scored.size());
            for (ScoredLine move : scored) out.add(move.sequence());
            return out;
        }

        private int scoreMove(List<int[]> seq, char aiColor) {
            if (seq.isEmpty()) return 0;
            int[] first = seq.get(0);
            int[] last = seq.get(seq.size() - 1);
            String piece = pieceAt(first[0], first[1]);
            if (piece == null) return 0;
            // captureValue runs in the score expression below, before applyMove, so it can still
            // read the captured pieces that applyMove removes.
            char side = DraughtsGame.colorOf(piece);

            // Ordering score: history heuristic, captures, promotion, central
            // landing square, a shallow evaluation, and a penalty when the
            // moved piece can be captured on its landing square.
            int score = history.getOrDefault(moveKey(seq), 0)
                    + captureCount(seq) * 2000
                    + captureValue(seq) * 20;
            if (!piece.endsWith("Queen") && atPromotionRow(side, last[3])) {
                score += kingValue() * 8;
            }
            score += centerBonus(last[2], last[3], phase()) * 4;
            MoveUndo undo = applyMove(seq);
            // The shallow evaluation is scaled down to a tenth, so captures (2000 each) and
            // promotion dominate the ordering.
            score += evaluate(aiColor) / 10;
            // Read after applyMove, so it is the moved piece, already promoted if this line
            // promotes it.
            String endPiece = pieceAt(last[2], last[3]);
            // The opponent is now to move, so these are the squares it could capture immediately
            // after this move.
            if (endPiece != null && capturableSquares(opponent(side))
                    .contains(index(last[2], last[3]))) {
                score -= endPiece.endsWith("Queen") ? 1400 : 750;
            }
            undoMove(undo);
            return score;
        }

        private int captureValue(List<int[]> seq) {
            int total = 0;
            for (int[] step : seq) {
                if (step[4] < 0) continue;
                String captured = pieceAt(step[4], step[5]);
                // Each captured square is valued from the current cells, so the caller must ask
                // before the move is applied.
                total += captured != null && captured.endsWith("Queen") ? kingValue() : MAN_VALUE;
            }
            return total;
        }

        private int captureCount(List<int[]> seq) {
            int count = 0;
            for (int[] step : seq) if (step[4] >= 0) count++;
            return count;
        }

        private int maxCaptureValue(char side) {
            // Largest material value this side can capture in a single move.
            int best = 0;
            // When no capture is available, legalMoves returns plain steps, which all value at
            // zero.
            for (List<int[]> capture : legalMoves(side)) {
                best = Math.max(best, captureValue(capture));
            }
            return best;
        }

        private Set<Integer> capturableSquares(char side) {
            Set<Integer> out = new HashSet<>();
            // Collects every square captured along any legal chain, so each piece counts whether
            // it falls at the start or in the middle of a chain.
            for (List<int[]> capture : legalMoves(side)) {
                for (int[] step : capture) {
                    if (step[4] >= 0) out.add(index(step[4], step[5]));
                }
            }
            return out;
        }

        private int mobilityScore(char side) {
            // Four points per legal move, capped at 120, so 30 or more moves score the same.
            return Math.min(120, legalMoves(side).size() * 4);
        }

        private int kingEndgameScore(char aiColor, Phase phase) {
            if (phase != Phase.KING_ENDGAME) return 0;
            List<int[]> mine = findKings(aiColor);
            List<int[]> theirs = findKings(opponent(aiColor));
            if (mine.isEmpty() || theirs.isEmpty()) return 0;
            int closest = 0;
            for (int[] own : mine) {
                for (int[] enemy : theirs) {
                    // Sums the king-move distances over every pair of own and enemy kings. Two own
                    // kings at distances 2 and 5 from a single enemy king give 7.
                    closest += Math.max(Math.abs(own[0] - enemy[0]),
                            Math.abs(own[1] - enemy[1]));
                }
            }
            int advantage = mine.size() - theirs.size();
            // The side with more kings gains from closing in on the enemy. The side with fewer
            // gains from keeping away, and equal counts score 0.
            if (advantage > 0) return -closest * 6;
            if (advantage < 0) return closest * 6;
            return 0;
        }

        private List<int[]> findKings(char side) {
            List<int[]> kings = new ArrayList<>();
            for (int y = 0; y < boardSize; y++) {
                for (int x = 0; x < boardSize; x++) {
                    String piece = pieceAt(x, y);
                    if (piece == null || !piece.endsWith("Queen") ||
                            DraughtsGame.colorOf(piece) != side) continue;
                    kings.add(new int[]{x, y});
                }
            }
            return kings;
        }

        private int queenMobility(int x, int y, Phase phase) {
            int centerWeight = centerBonus(x, y, phase) / 2;
            // Outside the international variant kings move one square at a time, so only the
            // centre term applies.
            if (!"international".equals(variant)) return centerWeight;
            int mobility = 0;
            int[][] dirs = {{1,1}, {1,-1}, {-1,1}, {-1,-1}};
            for (int[] delta : dirs) {
                int nx = x + delta[0];
                int ny = y + delta[1];
                while (inBounds(nx, ny) && pieceAt(nx, ny) == null) {
                    mobility++;
                    nx += delta[0];
                    ny += delta[1];
                }
            }
            // Sliding reach counts 4 per empty square, capped at 45.
            return centerWeight + Math.min(45, mobility * 4);
        }

        private int centerBonus(int x, int y, Phase phase) {
            // On 8x8 the centre is 3.5, so square (3, 3) is at distance 1 with raw 16, halved to 8
            // in the opening. Corner (0, 0) is at distance 7 and gets 0.
            double center = (boardSize - 1) / 2.0;
            double distance = Math.abs(x - center) + Math.abs(y - center);
            int raw = Math.max(0, 20 - (int) Math.round(distance) * 4);
            return phase == Phase.OPENING ? raw / 2 : raw;
        }

        private int edgeBonus(int x, Phase phase) {
            if (phase == Phase.KING_ENDGAME) return 0;
            // Pieces on either side column get 8, except in king endgames.
            return x == 0 || x == boardSize - 1 ? 8 : 0;
        }

        private int advanceWeight(Phase phase) {
            return switch (phase) {
                case OPENING -> 4;
                case MIDDLEGAME -> 8;
                case ENDGAME, KING_ENDGAME -> 12;
            };
        }

        private int phaseWeight(Phase phase) {
            return switch (phase) {
                case OPENING -> 1;
                case MIDDLEGAME -> 2;
                case ENDGAME, KING_ENDGAME -> 3;
            };
        }

        private boolean hasBackupPiece(int x, int y, char side) {
            // Looks one row back, toward the side's home row, for a friendly piece on either
            // diagonal.
            int dir = side == 'W' ? -1 : 1;
            for (int dx : new int[]{-1, 1}) {
                String piece = pieceAt(x + dx, y + dir);
                if (piece != null && DraughtsGame.colorOf(piece) == side) return true;
            }
            return false;
        }

        /**
         * A square off the board counts as blocked, so a man on an edge column needs its single
         * forward diagonal to be empty.
         */
        private boolean isBlocked(int x, int y, char side) {
            int dir = side == 'W' ? 1 : -1;
            for (int dx : new int[]{-1, 1}) {
                if (inBounds(x + dx, y + dir) && pieceAt(x + dx, y + dir) == null) return false;
            }
            return true;
        }

        private boolean onHomeRow(int y, char side) {
            return side == 'W' ? y == 0 : y == boardSize - 1;
        }

        private boolean atPromotionRow(char side, int y) {
            return side == 'W' ? y == boardSize - 1 : y == 0;
        }

        private int kingValue() {
            // International kings, which can slide, are worth 340 instead of 300.
            return "international".equals(variant) ? KING_VALUE + 40 : KING_VALUE;
        }

        private void updateHistory(List<int[]> seq, int depth) {
            String key = moveKey(seq);
            // Deep cutoffs dominate the history: a cutoff at depth 4 adds 16 and one at depth 1
            // adds 1.
            history.put(key, history.getOrDefault(key, 0) + depth * depth);
        }

        private String moveKey(List<int[]> seq) {
            // An empty or null line gets the empty key.
            if (seq == null || seq.isEmpty()) return "";
            int[] first = seq.get(0);
            int[] last = seq.get(seq.size() - 1);
            // Start square, final square and number of captures.
            return first[0] + "," + first[1] + ">" + last[2] + "," + last[3] + ":" + captureCount(seq);
        }

        /**
         * Includes the side to move, board size and variant along with every cell, so identical
         * layouts with different movers get different keys.
         */
        private String boardKey() {
            StringBuilder key = new StringBuilder(cells.length * 4 + 24);
            key.append(turn).append('|').append(boardSize).append('|').append(variant).append('|');
            for (String piece : cells) key.append(piece == null ? "." : piece).append(';');
            return key.toString();
        }

        private void storeTransposition(String key, TranspositionEntry entry) {
            // When the table is full, all entries are dropped at once before the new entry is
            // stored.
            if (transpositions.size() >= MAX_TRANSPOSITION_SIZE) {
                transpositions.clear();
            }
            transpositions.put(key, entry);
        }

        private String pieceAt(int x, int y) {
            return inBounds(x, y) ? cells[index(x, y)] : null;
        }

        private int index(int x, int y) {
            // Row-major layout: on an 8x8 board, square (2, 3) is cell 26.
            return y * boardSize + x;
        }

        private boolean inBounds(int x, int y) {
            return x >= 0 && x < boardSize && y >= 0 && y < boardSize;
        }

        private static char opponent(char side) {
            // Any value other than 'W' maps to 'W', so only 'W' and 'B' are meaningful sides.
            return side == 'W' ? 'B' : 'W';
        }
    }
}
