/*
 * Declares the Tic-Tac-Toe board frame: it gives BoardFrame its type key, a fixed 3x3 grid and the
 * default 3x3 image, and creates the placeable board item. Its folder constants are also used by
 * the menu to build per-size image folders and by the pawn spawner to find pawn sets.
 */
package com.quaveza.boardgames.board;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class TicTacToeBoard extends BoardFrame {

    static final String TYPE_KEY      = "tictactoe";
    static final String IMAGE_FOLDER  = "Images/Board/TicTacToe";
    static final String PAWN_FOLDER   = "Images/Pawn/TicTacToe";

    public TicTacToeBoard(JavaPlugin plugin, Block mountBlock) {
        super(plugin, mountBlock);
    }

    @Override protected String getBoardType() { return TYPE_KEY; }
    /**
     * The default layout is always 3x3; other grid sizes come from the folder and dimension keys
     * TicTacToeMenu writes on launch.
     */
    @Override protected String getImagePath()  { return IMAGE_FOLDER + "/3x3/Default.png"; }
    @Override protected String getFolderName() { return IMAGE_FOLDER + "/3x3"; }
    @Override protected int getRows()           { return 3; }
    @Override protected int getCols()           { return 3; }

    public static ItemStack createEgg(JavaPlugin plugin) {
        return createBoardItem(TYPE_KEY, Messages.get("egg.ticTacToe"));
    }
}
