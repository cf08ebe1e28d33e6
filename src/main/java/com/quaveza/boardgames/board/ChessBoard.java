/*
 * Declares the 8x8 chess variant of BoardFrame, giving it its type key, image folder and default
 * board image, and rebuilding the chess piece displays through the frame's ChessGame each time a
 * board frame is placed.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ChessBoard extends BoardFrame {

    static final String TYPE_KEY = "chess";
    static final String IMAGE_FOLDER = "Images/Board/Chess";
    /**
     * Root of the chess piece image sets; PawnSetChecker looks for each set in a subfolder of it.
     */
    static final String PAWN_FOLDER = "Images/Pawn/Chess";

    public ChessBoard(JavaPlugin plugin, Block bottomBlock) {
        super(plugin, bottomBlock);
    }

    /**
     * Resolves to "Images/Board/Chess/Default.png", which AssetRestorer treats as restorable.
     */
    @Override protected String getImagePath() { return IMAGE_FOLDER + "/Default.png"; }

    @Override protected String getBoardType() { return TYPE_KEY; }

    @Override protected String getFolderName() { return IMAGE_FOLDER; }

    @Override protected int getRows() { return 8; }

    @Override protected int getCols() { return 8; }

    public static ItemStack createEggItem(JavaPlugin plugin) {
        return createBoardItem(TYPE_KEY, Messages.get("egg.chess"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        ChessGame.forFrame(frame).rebuildDisplays(plugin, frame);
    }
}
