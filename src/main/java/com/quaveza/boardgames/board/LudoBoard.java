/*
 * Defines the 15×15 Ludo board placed on a block, reporting its type key, image folder and default
 * image to the BoardFrame base and supplying the spawn egg item. When a frame is placed, it starts
 * that frame's game with all four colours active, saves its state and then rebuilds the displays.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.LudoGame;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ludo board block (15x15).
 */
public class LudoBoard extends BoardFrame {

    /**
     * Type key returned by getBoardType and written onto the egg item.
     */
    static final String TYPE_KEY = "ludo";
    static final String IMAGE_FOLDER = "Images/Board/Ludo";
    static final String PAWN_FOLDER = "Images/Pawn/Ludo";

    public LudoBoard(JavaPlugin plugin, Block mountBlock) {
        super(plugin, mountBlock);
    }

    @Override
    protected String getBoardType() {
        return TYPE_KEY;
    }

    @Override
    protected String getImagePath() {
        return IMAGE_FOLDER + "/Default.png";
    }

    @Override
    protected String getFolderName() {
        return IMAGE_FOLDER;
    }

    @Override
    protected int getRows() {
        return 15;
    }

    @Override
    protected int getCols() {
        return 15;
    }

    /** Creates the spawn egg item for a ludo board. */
    public static ItemStack createEggItem(JavaPlugin plugin) {
        return createBoardItem(TYPE_KEY, Messages.get("egg.ludo"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        LudoGame game = LudoGame.getForFrame(frame);
        // Default: all four players enabled
        game.startNewGame(new boolean[]{true, true, true, true}, frame);
        game.saveState(frame);
        // Displays are rebuilt after saving here, whereas LudoMenu's launch rebuilds them before
        // saving.
        game.rebuildDisplays(plugin, frame);
    }
}
