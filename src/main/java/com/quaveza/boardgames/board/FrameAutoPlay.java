/*
 * Drives computer moves for chess, draughts and reversi boards shown in item frames. Each move
 * waits a short delay on the main thread, runs the search on an async thread, then applies the
 * result back on the main thread and schedules the next move, so the chain ends only when it is no
 * longer the AI's turn. A per-frame generation counter lets a board reset drop every task
 * scheduled before it. Chess searches also carry a cancel flag. When both sides are AI and the
 * frame's auto-restart flag is set, a finished game is reset after a longer delay.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.DraughtsAI;
import com.quaveza.boardgames.DraughtsGame;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.ReversiGame;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Static-only helper; all state lives in the static collections keyed by the frame's UUID.
 */
public final class FrameAutoPlay {
    /**
     * 12 ticks is 0.6 s at the nominal 20 ticks per second.
     */
    private static final long AI_MOVE_DELAY_TICKS = 12L;
    /**
     * 100 ticks is 5 s at 20 ticks per second.
     */
    private static final long FULL_AI_RESTART_DELAY_TICKS = 100L;
    /**
     * Frames that already have a restart task queued. The task itself, advanceGeneration and
     * invalidateBoard clear the entry.
     */
    private static final Set<UUID> PENDING_FULL_AI_RESTARTS = new HashSet<>();
    // Bumped whenever a board is reset, so that stale scheduled AI tasks drop out.
    private static final Map<UUID, Integer> BOARD_GENERATIONS = new HashMap<>();
    /**
     * Concurrent because finishSearch removes entries from the async search thread, while
     * startSearch and cancelSearch work from the calling thread.
     */
    private static final Map<UUID, AtomicBoolean> CHESS_SEARCH_CANCELLATIONS = new ConcurrentHashMap<>();


    private FrameAutoPlay() {
    }


    /**
     * Depth, AI side and generation are read now. If the board is reset during the 12-tick wait or
     * while the search runs, the captured generation no longer matches and the move is dropped.
     */
    public static void scheduleChessAi(JavaPlugin plugin, ItemFrame frame, ChessGame game, Player player) {
        if (!isChessActive(game)) {
            return;
        } else {
            int depth = game.getAiDepth();
            char sideColor = game.getAiSideColor();
            int generation = currentGeneration(frame);
            UUID uniqueId = frame.getUniqueId();
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isCurrentGeneration(frame, generation) && isChessActive(game)) {
                    // The search object is created from the game on the main thread, before the
                    // work moves to the async thread.
                    ChessAi.ChessMoveSearch search = ChessAi.ChessMoveSearch.fromGame(game);
                    List<String> history = game.getRecentAiMoves();
                    // Replaces and cancels any chess search still running for this frame, so at
                    // most one flag per frame is live.
                    AtomicBoolean cancelFlag = startSearch(uniqueId);
                    // The search runs off the main thread; the move is applied back on it.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        int[] moves;
                        try {
                            // The search polls the flag through the supplier. The finally block
                            // removes the map entry even if the search throws.
                            moves = search.findBestMove(depth, sideColor, history, cancelFlag::get);
                        } finally {
                            finishSearch(uniqueId, cancelFlag);
                        }

                        // A search cancelled by a board reset or a newer search discards its
                        // result without touching the game.
                        if (!cancelFlag.get()) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                // Generation and game state are checked again because the board
                                // may have been reset, or the game ended, while the search ran.
                                if (isCurrentGeneration(frame, generation)) {
                                    if (isChessActive(game)) {
                                        if (moves != null) {
                                            game.movePiece(moves[0], moves[1], moves[2], moves[3], plugin, frame, player);
                                            game.recordAiMove(moves, sideColor);
                                            // Promotion is resolved to a queen without asking
                                            // anyone.
                                            if (game.hasPendingPromotion()) {
                                                game.promote("Queen", plugin, frame, player);
                                            }

                                            // The restart check runs first. The recursive call
                                            // returns at once unless the AI is still to move, so
                                            // with one AI side the chain stops after this move.
                                            restartChessIfFinished(plugin, frame, game);
                                            scheduleChessAi(plugin, frame, game, player);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }, AI_MOVE_DELAY_TICKS);
        }
    }


    /**
     * Same delay, async search and main-thread apply pipeline as chess, but with no cancel flag: a
     * stale result is dropped only by the generation check.
     */
    public static void scheduleDraughtsAi(JavaPlugin plugin, ItemFrame frame, DraughtsGame game, Player player) {
        if (!isDraughtsActive(game)) {
            return;
        } else {
            char sideColor = game.getAiPlayerColor();
            int depth = game.getAiDepth();
            int generation = currentGeneration(frame);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isCurrentGeneration(frame, generation) && isDraughtsActive(game)) {
                    DraughtsAI.Searcher search = DraughtsAI.Searcher.fromGame(game);
                    List<String> history = game.getRecentPositions();
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        List<int[]> moves = search.chooseMoveAvoiding(depth, sideColor, history);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (isCurrentGeneration(frame, generation)) {
                                if (moves != null && isDraughtsActive(game)) {
                                    // The follow-up steps are passed as a callback to executeMove
                                    // rather than run after the call, so they happen whenever
                                    // executeMove invokes them.
                                    game.executeMove(moves, plugin, frame, player, () -> {
                                        game.recordPosition();
                                        restartDraughtsIfFinished(plugin, frame, game);
                                        scheduleDraughtsAi(plugin, frame, game, player);
                                    });
                                }
                            }
                        });
                    });
                }
            }, AI_MOVE_DELAY_TICKS);
        }
    }


    /**
     * Same pipeline again. A reversi move is a single cell, so the search returns one coordinate
     * pair.
     */
    public static void scheduleReversiAi(JavaPlugin plugin, ItemFrame frame, ReversiGame game, Player player) {
        if (!isReversiActive(game)) {
            return;
        } else {
            char sideColor = game.getAiSide();
            int depth = game.getAiDepth();
            int generation = currentGeneration(frame);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isCurrentGeneration(frame, generation) && isReversiActive(game)) {
                    ReversiAi.ReversiMoveSearch search = ReversiAi.ReversiMoveSearch.fromGame(game);
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        int[] move = search.findBestMove(depth, sideColor);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (isCurrentGeneration(frame, generation)) {
                                if (isReversiActive(game)) {
                                    if (move != null) {
                                        game.placePawn(move[0], move[1], plugin, frame, player);
                                        restartReversiIfFinished(plugin, frame, game);
                                        scheduleReversiAi(plugin, frame, game, player);
                                    }
                                }
                            }
                        });
                    });
                }
            }, AI_MOVE_DELAY_TICKS);
        }
    }


    /**
     * Always false on a non-premium build, whatever byte the frame stores.
     */
    public static boolean isKeyEnabled(ItemFrame frame, NamespacedKey key) {
        return FeatureFlags.isPremiumBuild() && readKeyFlag(frame, key);
    }


    /**
     * Example: a frame with no entry counts as 0, so the first call stores and returns 1. Any task
     * that captured 0 then fails isCurrentGeneration. A queued restart and a running chess search
     * are dropped as well.
     */
    public static int advanceGeneration(ItemFrame frame) {
        UUID uniqueId = frame.getUniqueId();
        PENDING_FULL_AI_RESTARTS.remove(uniqueId);
        cancelSearch(uniqueId);
        int next = BOARD_GENERATIONS.getOrDefault(uniqueId, 0) + 1;
        BOARD_GENERATIONS.put(uniqueId, next);
        return next;
    }


    /**
     * Same effect as advanceGeneration, without returning the new value.
     */
    public static void invalidateBoard(ItemFrame frame) {
        UUID uniqueId = frame.getUniqueId();
        PENDING_FULL_AI_RESTARTS.remove(uniqueId);
        cancelSearch(uniqueId);
        BOARD_GENERATIONS.put(uniqueId, BOARD_GENERATIONS.getOrDefault(uniqueId, 0) + 1);
    }


    /**
     * A frame never advanced reports 0.
     */
    public static int currentGeneration(ItemFrame frame) {
        return BOARD_GENERATIONS.getOrDefault(frame.getUniqueId(), 0);
    }


    /**
     * Also false once the frame entity is no longer valid, so pending tasks for a removed frame
     * stop.
     */
    public static boolean isCurrentGeneration(ItemFrame frame, int generation) {
        return frame.isValid() && currentGeneration(frame) == generation;
    }


    private static AtomicBoolean startSearch(UUID frameId) {
        cancelSearch(frameId);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        CHESS_SEARCH_CANCELLATIONS.put(frameId, cancelled);
        return cancelled;
    }


    /**
     * Identity comparison: if a newer search has already stored its own flag, that entry is left
     * in place.
     */
    private static void finishSearch(UUID frameId, AtomicBoolean cancelled) {
        // Only clear the entry if no newer search has replaced it.
        if (CHESS_SEARCH_CANCELLATIONS.get(frameId) == cancelled) {
            CHESS_SEARCH_CANCELLATIONS.remove(frameId);
        }

    }


    private static void cancelSearch(UUID frameId) {
        AtomicBoolean cancelled = CHESS_SEARCH_CANCELLATIONS.remove(frameId);
        if (cancelled != null) {
            cancelled.set(true);
        }

    }


    /**
     * Any game state other than CHECKMATE or STALEMATE counts as playable. Draughts and reversi
     * instead require exactly ONGOING.
     */
    private static boolean isChessActive(ChessGame game) {
        if (!game.isAiToMove()) {
            return false;
        } else {
            ChessGame.GameState state = game.getGameState();
            return state != ChessGame.GameState.CHECKMATE && state != ChessGame.GameState.STALEMATE;
        }
    }


    private static boolean isDraughtsActive(DraughtsGame game) {
        if (!game.isAiTurn()) {
            return false;
        } else {
            return game.getGameState() == DraughtsGame.GameState.ONGOING;
        }
    }


    private static boolean isReversiActive(ReversiGame game) {
        if (!game.isAiToMove()) {
            return false;
        } else {
            return game.getGameState() == ReversiGame.GameState.ONGOING;
        }
    }


    /**
     * Acts only when both sides are AI, the frame's auto-restart flag is set, and the game has
     * ended in checkmate or stalemate.
     */
    private static void restartChessIfFinished(JavaPlugin plugin, ItemFrame frame, ChessGame game) {
        if (game.isTwoAi() && readKeyFlag(frame, Main.CHESS_AUTO_RESTART_KEY)) {
            ChessGame.GameState state = game.getGameState();
            if (state != ChessGame.GameState.CHECKMATE && state != ChessGame.GameState.STALEMATE) {
                return;
            }

            scheduleRestart(plugin, frame, () -> {
                // The game is looked up for the frame again when the restart runs, rather than
                // reusing the finished instance. The new chain starts with no player.
                ChessGame restartGame = ChessGame.forFrame(frame);
                restartGame.reset();
                restartGame.saveState(frame);
                restartGame.rebuildDisplays(plugin, frame);
                scheduleChessAi(plugin, frame, restartGame, null);
            });
        }
    }


    /**
     * Any state other than ONGOING counts as finished here.
     */
    private static void restartDraughtsIfFinished(JavaPlugin plugin, ItemFrame frame, DraughtsGame game) {
        if (game.isAiVsAi() && readKeyFlag(frame, Main.DRAUGHTS_AUTO_RESTART_KEY)) {
            if (game.getGameState() == DraughtsGame.GameState.ONGOING) {
                return;
            }

            scheduleRestart(plugin, frame, () -> {
                DraughtsGame restartGame = DraughtsGame.getForFrame(frame);
                restartGame.startNewGame(frame);
                restartGame.saveState(frame);
                restartGame.renderBoard(plugin, frame);
                scheduleDraughtsAi(plugin, frame, restartGame, null);
            });
        }
    }


    private static void restartReversiIfFinished(JavaPlugin plugin, ItemFrame frame, ReversiGame game) {
        if (game.isTwoAiMode() && readKeyFlag(frame, Main.REVERSI_AUTO_RESTART_KEY)) {
            if (game.getGameState() == ReversiGame.GameState.ONGOING) {
                return;
            }

            scheduleRestart(plugin, frame, () -> {
                ReversiGame restartGame = ReversiGame.forFrame(frame);
                restartGame.resetGame();
                restartGame.saveState(frame);
                restartGame.rebuildDisplays(plugin, frame);
                scheduleReversiAi(plugin, frame, restartGame, null);
            });
        }
    }


    /**
     * A missing key reads as byte 0 and gives false. Any nonzero byte gives true.
     */
    private static boolean readKeyFlag(ItemFrame frame, NamespacedKey key) {
        if (!FeatureFlags.isPremiumBuild()) {
            return false;
        } else {
            return (Byte) frame.getPersistentDataContainer().getOrDefault(key, PersistentDataType.BYTE, (byte) 0) != 0;
        }
    }


    /**
     * The generation is captured now. If the board is reset during the 100-tick wait, the restart
     * is skipped.
     */
    private static void scheduleRestart(JavaPlugin plugin, ItemFrame frame, Runnable restart) {
        UUID uniqueId = frame.getUniqueId();
        // At most one pending restart per frame.
        if (PENDING_FULL_AI_RESTARTS.add(uniqueId)) {
            int generation = currentGeneration(frame);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Removed first, so the frame can queue a restart again even when this one is
                // skipped.
                PENDING_FULL_AI_RESTARTS.remove(uniqueId);
                if (frame.isValid() && isCurrentGeneration(frame, generation)) {
                    // Advancing before the reset makes any task still holding the finished game's
                    // generation drop out.
                    advanceGeneration(frame);
                    restart.run();
                }
            }, FULL_AI_RESTART_DELAY_TICKS);
        }
    }
}
