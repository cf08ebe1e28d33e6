/*
 * Chooses which piece a computer Ludo player moves by scoring every candidate move and keeping the
 * highest, with ties settled by a coin flip. Positions are per-player steps: 0 means not yet
 * entered, 1 to 52 the shared main track, 53 to 57 the home column and 58 finished. absoluteSquare
 * turns a main-track step into a shared index using each player's start offset, so pieces of
 * different players can be compared. Each score adds progress, a capture bonus, stacking with own
 * pieces and a danger term from opponents up to six squares behind.
 */
package com.quaveza.boardgames.board;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class LudoAi {
    private static final int MAIN_TRACK_MIN = 1;
    private static final int MAIN_TRACK_MAX = 52;
    private static final int HOME_COL_MIN = 53;
    private static final int HOME_COL_MAX = 57;
    private static final int FINISHED = 58;
    /**
     * Main-track offset of each player's step 1, indexed by player number; e.g. player 0 at step 1
     * maps to absolute 39.
     */
    private static final int[] START_INDICES = {39, 0, 26, 13};

    private LudoAi() {
    }

    /**
     * Only index 1 of each move array, the piece index, is read. Returns -1 for an empty list;
     * piecePositions is indexed [player][piece] for four players of four pieces.
     */
    public static int chooseBestPiece(int player, int roll, List<int[]> moves, int[][] piecePositions, boolean[] activePlayers) {
        if (moves.isEmpty()) return -1;

        int bestOption = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int[] move : moves) {
            int piece = move[1];
            int score = scoreMove(player, piece, roll, piecePositions, activePlayers);
            if (score > bestScore || (score == bestScore && ThreadLocalRandom.current().nextBoolean())) {
                bestScore = score;
                bestOption = piece;
            }
        }
        return bestOption;
    }

    private static int scoreMove(int player, int piece, int roll, int[][] pos, boolean[] active) {
        int from = pos[player][piece];
        // A piece entering from 0 goes to step 2 whatever the roll; otherwise it advances by the
        // roll but is capped at FINISHED, e.g. 55 with a 6 gives 58.
        int to = from == 0 ? 2 : Math.min(from + roll, FINISHED);
        int score = scoreSquare(from, to);
        score += scoreSendHome(player, to, pos, active);
        score += scoreCrowding(player, piece, from, to, pos);
        score += scoreDanger(player, piece, from, to, pos, active);
        return score;
    }

    private static int scoreSquare(int from, int to) {
        // Base score is 5 per step of the target. Example: moving to 55 gives 275 + 420 + 2×35 =
        // 765.
        int s = to * 5;

        // Piu le pedine avanzano e entrano nel rettilineo finale, piu' il modello prova a portarle a casa.
        if (to == FINISHED) s += 1600;
        if (to >= HOME_COL_MIN && to <= HOME_COL_MAX) s += 420 + (to - HOME_COL_MIN) * 35;
        // A piece already in the home column that still does not finish gets a further 180.
        if (from >= HOME_COL_MIN && to < FINISHED) s += 180;
        return s;
    }

    private static int scoreSendHome(int player, int to, int[][] pos, boolean[] active) {
        // Mandare una pedina a casa e' spesso molto forte nelle partite a 3 o 4 giocatori.
        if (!isThreatened(player, to, pos, active)) return 0;

        // The base 950 applies when an active opponent already stands on the target; each such
        // piece adds 6 per step it has travelled, capped at 350, e.g. one at step 40 adds 240.
        int captureScore = 950;

        for (int other = 0; other < 4; other++) {
            if (other == player || !active[other]) continue;
            for (int otherPiece = 0; otherPiece < 4; otherPiece++) {
                int otherPos = pos[other][otherPiece];
                if (otherPos < MAIN_TRACK_MIN || otherPos > MAIN_TRACK_MAX) continue;
                if (absoluteSquare(other, otherPos) == absoluteSquare(player, to)) {
                    captureScore += Math.min(350, otherPos * 6);
                }
            }
        }

        return captureScore;
    }

    private static int scoreCrowding(int player, int piece, int from, int to, int[][] pos) {
        int score = 0;

        // Counts own pieces that have entered but not finished.
        int activePieces = 0;
        for (int p = 0; p < 4; p++) {
            int i = pos[player][p];
            if (i > 0 && i < FINISHED) activePieces++;
        }

        // Meglio tenere una seconda pedina in partenza come riserva: sacrificabile tattico.
        if (from == 0) {
            // Entering a new piece scores 420 when at most one piece is active, otherwise 230.
            score += activePieces <= 1 ? 420 : 230;
        }

        // Each other own piece already on the target adds 70; landing on a main-track square with
        // none adds 35 instead.
        int sameSquare = countPiecesAt(player, piece, to, pos);
        // Muovere in un quadrato gia' occupato e' ottimo per unirsi e difendersi dalla cattura.
        if (sameSquare > 0) score += sameSquare * 70;
        if (to >= MAIN_TRACK_MIN && to <= MAIN_TRACK_MAX && sameSquare == 0) score += 35;
        return score;
    }

    private static int scoreDanger(int player, int piece, int from, int to, int[][] pos, boolean[] active) {
        // Targets in the home column or at FINISHED get no danger term.
        if (to < MAIN_TRACK_MIN || to > MAIN_TRACK_MAX) return 0;
        // Nessuna penalita' per unirsi a un'altra pedina nello stesso quadrato.
        if (countPiecesAt(player, piece, to, pos) > 0) return 90;
        // Leaving a threatened square earns 75 per threat point and the target costs 135 per
        // point; e.g. moving from a square with one opponent 2 behind (5 points) to an
        // unthreatened one gives +375.
        int before = from >= MAIN_TRACK_MIN && from <= MAIN_TRACK_MAX ? countThreats(player, from, pos, active) : 0;
        int after = countThreats(player, to, pos, active);
        return (before * 75) - (after * 135);
    }

    private static int countPiecesAt(int player, int piece, int square, int[][] pos) {
        // Steps of 0 or FINISHED and beyond never count as shared.
        if (square <= 0 || square >= FINISHED) return 0;
        int count = 0;
        for (int p = 0; p < 4; p++) {
            if (p != piece && pos[player][p] == square) count++;
        }
        return count;
    }

    // True when an active opponent's piece stands on the same main-track square.
    private static boolean isThreatened(int player, int square, int[][] pos, boolean[] active) {
        if (square < MAIN_TRACK_MIN || square > MAIN_TRACK_MAX) return false;
        int absolute = absoluteSquare(player, square);
        for (int other = 0; other < 4; other++) {
            if (other == player || !active[other]) continue;
            for (int otherPiece = 0; otherPiece < 4; otherPiece++) {
                int otherPos = pos[other][otherPiece];
                if (otherPos >= MAIN_TRACK_MIN && otherPos <= MAIN_TRACK_MAX
                        && absoluteSquare(other, otherPos) == absolute) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int countThreats(int player, int square, int[][] pos, boolean[] active) {
        // The square is converted to its absolute index so opponents are compared on the shared
        // track.
        int absolute = absoluteSquare(player, square);
        int count = 0;

        for (int other = 0; other < 4; other++) {
            if (other == player || !active[other]) continue;
            for (int otherPiece = 0; otherPiece < 4; otherPiece++) {
                int otherPos = pos[other][otherPiece];
                if (otherPos < MAIN_TRACK_MIN || otherPos > MAIN_TRACK_MAX) continue;
                // Distance is how many squares the opponent sits behind, wrapped around the
                // 52-square loop; nearer opponents weigh more, e.g. absolute 2 against an opponent
                // at 50 gives floorMod(-48, 52) = 4, adding 3.
                int distance = Math.floorMod(absolute - absoluteSquare(other, otherPos), MAIN_TRACK_MAX);
                if (distance >= 1 && distance <= 6) count += (7 - distance);
            }
        }

        return count;
    }

    private static int absoluteSquare(int player, int track) {
        // Example: player 3 at step 45 gives (13 + 44) % 52 = 5, wrapping past the loop's end.
        return (START_INDICES[player] + track - 1) % MAIN_TRACK_MAX;
    }
}
