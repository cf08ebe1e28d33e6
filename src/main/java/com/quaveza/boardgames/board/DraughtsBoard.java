/*
 * Defines the draughts board placed on a block: it reports a type key, the international image
 * folder with its Default.png and a fixed 10×10 grid to its BoardFrame base, and supplies the
 * spawn egg item. When a frame is placed, it fetches that frame's game, starts a new game, saves
 * the state to the frame and then renders the board, so the save and the render both follow the
 * fresh start.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.DraughtsGame;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Draughts board block.
 * Supports International (10×10) and English (8×8) variants.
 */
public class DraughtsBoard extends BoardFrame {

    /**
     * Type key returned by getBoardType and written onto the egg item.
     */
    static final String TYPE_KEY = "draughts";
    static final String PAWN_FOLDER = "Images/Pawn/Draughts";
    static final String IMAGE_FOLDER_INTERNATIONAL = "Images/Board/Draughts/10x10";
    static final String IMAGE_FOLDER_ENGLISH = "Images/Board/Draughts/8x8";

    /**
     * Variant strings stored on the frame by DraughtsMenu; any value other than the English one is
     * treated as international there.
     */
    static final String VARIANT_INTERNATIONAL = "international";
    static final String VARIANT_ENGLISH = "english";

    public DraughtsBoard(JavaPlugin plugin, Block mountBlock) {
        super(plugin, mountBlock);
    }

    @Override
    protected String getBoardType() {
        return TYPE_KEY;
    }

    @Override
    protected String getImagePath() {
        return IMAGE_FOLDER_INTERNATIONAL + "/Default.png";
    }

    @Override
    protected String getFolderName() {
        return IMAGE_FOLDER_INTERNATIONAL;
    }

    /**
     * Fixed at 10 whatever the variant; DraughtsMenu writes the 8 or 10 size to the frame at
     * launch.
     */
    @Override
    protected int getRows() {
        return 10;
    }

    @Override
    protected int getCols() {
        return 10;
    }

    /** Creates the spawn egg item for a draughts board. */
    public static ItemStack createEggItem(JavaPlugin plugin) {
        return createBoardItem(TYPE_KEY, Messages.get("egg.draughts"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        DraughtsGame game = DraughtsGame.getForFrame(frame);
        game.startNewGame(frame);
        game.saveState(frame);
        game.renderBoard(plugin, frame);
    }
}
