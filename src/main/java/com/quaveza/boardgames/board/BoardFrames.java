/*
 * Static helpers that act on one board frame of a given type. Each first checks that the frame is
 * still valid and stores that same type, so a stale or mismatched frame makes it do nothing. They
 * map a type to its pawn image folder and read the chosen pawn set from the frame's data. They
 * also reset a board by clearing its state, box display and pawn displays, redraw its pieces
 * through the game object for that type, and change the pawn set after checking that its images
 * exist. Tic-tac-toe is redrawn here directly from the game's cells.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.DraughtsGame;
import com.quaveza.boardgames.LudoGame;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.ReversiGame;
import com.quaveza.boardgames.YachtGame;

import java.io.File;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class BoardFrames {
    private BoardFrames() {
    }

    /**
     * Any value not named here, null included, falls back to the tic-tac-toe folder.
     */
    public static String pawnFolderFor(String boardType) {
        if ("chess".equals(boardType)) {
            return "Images/Pawn/Chess";
        }
        if ("draughts".equals(boardType)) {
            return "Images/Pawn/Draughts";
        }
        if ("reversi".equals(boardType)) {
            return "Images/Pawn/Reversi";
        }
        if ("ludo".equals(boardType)) {
            return "Images/Pawn/Ludo";
        }
        if ("pegsolitaire".equals(boardType)) {
            return "Images/Pawn/Peg Solitaire";
        }
        return "Images/Pawn/TicTacToe";
    }

    /**
     * Each type reads its own key; a type with no key here, a frame of another type, or a missing
     * or blank value all give "Default".
     */
    public static String getPawnSet(ItemFrame frame, String boardType) {
        if (!isBoardType(frame, boardType)) {
            return "Default";
        }
        PersistentDataContainer data = frame.getPersistentDataContainer();
        String set = null;
        if ("chess".equals(boardType)) {
            set = data.get(Main.CHESS_PAWN_SET_KEY, PersistentDataType.STRING);
        } else if ("draughts".equals(boardType)) {
            set = data.get(Main.DRAUGHTS_PAWN_SET_KEY, PersistentDataType.STRING);
        } else if ("reversi".equals(boardType)) {
            set = data.get(Main.REVERSI_PAWN_SET_KEY, PersistentDataType.STRING);
        } else if ("ludo".equals(boardType)) {
            set = data.get(Main.LUDO_PAWN_SET_KEY, PersistentDataType.STRING);
        } else if ("pegsolitaire".equals(boardType)) {
            set = data.get(Main.PEG_PAWN_SET_KEY, PersistentDataType.STRING);
        } else if ("tictactoe".equals(boardType)) {
            set = data.get(Main.TTT_PAWN_SET_KEY, PersistentDataType.STRING);
        }
        // isBlank treats a whitespace-only value such as "  " like a missing one.
        return set == null || set.isBlank() ? "Default" : set;
    }

    /**
     * Does nothing when the frame no longer stores this type, so a reset aimed at a replaced board
     * leaves the new board untouched.
     */
    public static void resetBoardFrame(ItemFrame frame, String boardType) {
        if (!isBoardType(frame, boardType)) {
            return;
        }
        Main.resetBoardState(frame);
        BoxDisplays.discardGame(frame, boardType);
        Main.removePawnDisplaysForBoard(frame);
    }

    /**
     * Each type redraws through its own game object looked up by frame; yacht is refreshed rather
     * than rebuilt, and tic-tac-toe is drawn by renderTicTacToe below.
     */
    public static void renderBoardFrame(JavaPlugin plugin, ItemFrame frame, String boardType) {
        if (!isBoardType(frame, boardType)) {
            return;
        }
        if ("chess".equals(boardType)) {
            ChessGame.forFrame(frame).rebuildDisplays(plugin, frame);
        } else if ("draughts".equals(boardType)) {
            DraughtsGame.getForFrame(frame).renderBoard(plugin, frame);
        } else if ("reversi".equals(boardType)) {
            ReversiGame.forFrame(frame).rebuildDisplays(plugin, frame);
        } else if ("ludo".equals(boardType)) {
            LudoGame.getForFrame(frame).rebuildDisplays(plugin, frame);
        } else if ("yacht".equals(boardType)) {
            YachtGame.forFrame(frame).refresh(plugin, frame);
        } else if ("pegsolitaire".equals(boardType)) {
            PegSolitaireGame.getOrCreate(frame).refreshPawns(plugin, frame);
        } else if ("tictactoe".equals(boardType)) {
            renderTicTacToe(plugin, frame);
        }
    }

    /**
     * Returns true only when the set passed its type's image check, was stored on the frame and
     * the board was redrawn; on a failed check the player is told which files the set needs and
     * the stored set stays as it was.
     */
    public static boolean setPawnSet(JavaPlugin plugin, Player player, ItemFrame frame, String boardType, String set) {
        if (!isBoardType(frame, boardType)) {
            return false;
        }
        if ("draughts".equals(boardType)) {
            if (!DraughtsPawns.hasPawnImages(plugin, set)) {
                player.sendMessage(Messages.get(
                        "menu.incompleteSet",
                        "set", set,
                        "required", Messages.getPlain("menu.requiredTwoColors")
                ));
                return false;
            }
            // Stored only after the check passes, so an incomplete set never replaces the one in
            // use; the same order holds in every branch below.
            frame.getPersistentDataContainer().set(Main.DRAUGHTS_PAWN_SET_KEY, PersistentDataType.STRING, set);
            DraughtsGame.getForFrame(frame).renderBoard(plugin, frame);
            return true;
        }
        if ("reversi".equals(boardType)) {
            if (!ReversiPawns.hasPawnImages(plugin, set)) {
                player.sendMessage(Messages.get(
                        "menu.incompleteSet",
                        "set", set,
                        "required", Messages.getPlain("menu.requiredTwoColors")
                ));
                return false;
            }
            frame.getPersistentDataContainer().set(Main.REVERSI_PAWN_SET_KEY, PersistentDataType.STRING, set);
            ReversiGame.forFrame(frame).rebuildDisplays(plugin, frame);
            return true;
        }
        if ("chess".equals(boardType)) {
            if (!PawnSetChecker.hasPawnSet(plugin, set)) {
                player.sendMessage(Messages.get(
                        "menu.incompleteSet",
                        "set", set,
                        "required", Messages.getPlain("menu.requiredChessSet")
                ));
                return false;
            }
            frame.getPersistentDataContainer().set(Main.CHESS_PAWN_SET_KEY, PersistentDataType.STRING, set);
            ChessGame.forFrame(frame).rebuildDisplays(plugin, frame);
            return true;
        }
        if ("ludo".equals(boardType)) {
            if (!PawnImages.hasPawnSet(plugin, set)) {
                player.sendMessage(Messages.get(
                        "menu.incompleteSet",
                        "set", set,
                        "required", Messages.getPlain("menu.requiredLudoSet")
                ));
                return false;
            }
            frame.getPersistentDataContainer().set(Main.LUDO_PAWN_SET_KEY, PersistentDataType.STRING, set);
            LudoGame.getForFrame(frame).rebuildDisplays(plugin, frame);
            return true;
        }
        if ("pegsolitaire".equals(boardType)) {
            // The peg set needs only marble.svg; the set name is joined into the path as given, so
            // "Glass" checks Images/Pawn/Peg Solitaire/Glass/marble.svg.
            File marble = new File(plugin.getDataFolder(), "Images/Pawn/Peg Solitaire/" + set + "/marble.svg");
            if (!marble.exists()) {
                player.sendMessage(Messages.get(
                        "menu.incompleteSet",
                        "set", set,
                        "required", Messages.getPlain("menu.requiredPegSet")
                ));
                return false;
            }
            frame.getPersistentDataContainer().set(Main.PEG_PAWN_SET_KEY, PersistentDataType.STRING, set);
            PegSolitaireGame.getOrCreate(frame).refreshPawns(plugin, frame);
            return true;
        }
        // The remaining case needs both X.svg and O.svg in the tic-tac-toe set folder before the
        // set is stored under the tic-tac-toe key.
        File tttDir = new File(plugin.getDataFolder(), "Images/Pawn/TicTacToe/" + set);
        if (!new File(tttDir, "X.svg").exists() || !new File(tttDir, "O.svg").exists()) {
            player.sendMessage(Messages.get(
                    "menu.incompleteSet",
                    "set", set,
                    "required", Messages.getPlain("menu.requiredTicTacToeSet")
            ));
            return false;
        }
        frame.getPersistentDataContainer().set(Main.TTT_PAWN_SET_KEY, PersistentDataType.STRING, set);
        renderTicTacToe(plugin, frame);
        return true;
    }

    /**
     * True only for a live frame whose stored board type equals the given one; a null frame or
     * type gives false, so callers need no null checks of their own.
     */
    private static boolean isBoardType(ItemFrame frame, String boardType) {
        return frame != null && frame.isValid() && boardType != null
                && boardType.equals(frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING));
    }

    /**
     * The board's pawn displays and the game's pawn records are cleared first, so a redraw does
     * not stack new pieces on old ones; with no spawner for tic-tac-toe the board stays empty.
     */
    private static void renderTicTacToe(JavaPlugin plugin, ItemFrame frame) {
        Main.removePawnDisplaysForBoard(frame);
        TicTacToeGame game = TicTacToeGame.forFrame(frame);
        game.clearPawns();
        int size = game.getGridSize();
        int rotation = Main.getBoardRotation(frame);
        int border = Main.getBoardBorder(frame);
        PieceSpawner spawner = PieceSpawner.forGame("tictactoe");
        if (spawner == null) {
            return;
        }
        // Cells are read row by row: with size 3, index 5 gives col 5 % 3 = 2 and row 5 / 3 = 1;
        // only 'X' and 'O' cells get pieces.
        for (int i = 0; i < size * size; i++) {
            char piece = game.cellAt(i);
            if (piece != 'X' && piece != 'O') {
                continue;
            }
            int col = i % size;
            int row = i / size;
            // The grid position becomes a frame cell using the board's rotation and border, and
            // the spawned pieces are recorded under the same cell index.
            int[] cell = BoardFrame.findCellForUv(col, row, size, size, rotation, border);
            game.putPawns(i, spawner.spawnPieces(plugin, frame, cell[0], cell[1], size, size, piece));
        }
    }
}
