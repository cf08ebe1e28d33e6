/*
 * Gives the shared frame code a Reversi board: a fixed 8×8 grid, its type key, image folder and
 * default image, and a placeable egg item. When a frame is placed, it resets that frame's game,
 * saves it to the frame and then builds its displays.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ReversiGame;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ReversiBoard extends BoardFrame {

    /**
     * The same key tags the egg item and identifies the board type.
     */
    static final String TYPE_KEY = "reversi";
    static final String PAWN_FOLDER = "Images/Pawn/Reversi";
    static final String IMAGE_FOLDER = "Images/Board/Reversi";

    public ReversiBoard(JavaPlugin plugin, Block baseBlock) {
        super(plugin, baseBlock);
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
        return 8;
    }

    @Override
    protected int getCols() {
        return 8;
    }

    public static ItemStack createEggItem(JavaPlugin plugin) {
        return BoardFrame.createBoardItem(TYPE_KEY, Messages.get("egg.reversi"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        ReversiGame game = ReversiGame.forFrame(frame);
        // Reset, save, then rebuild, so the displays are built from the freshly stored state.
        game.resetGame();
        game.saveState(frame);
        game.rebuildDisplays(this.plugin, frame);
    }
}
