/*
 * Declares the Yacht board frame: it gives BoardFrame the type key, a fixed 10x10 grid and the
 * default image, and creates the placeable board item. When a frame is placed it resets the
 * frame's YachtGame, saves it and attaches it, so every newly placed board starts with a fresh
 * game.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.YachtGame;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class YachtBoard extends BoardFrame {

    static final String TYPE_KEY     = "yacht";
    static final String IMAGE_FOLDER = "Images/Board/Yacht";

    public YachtBoard(JavaPlugin plugin, Block mountBlock) {
        super(plugin, mountBlock);
    }

    @Override protected String getBoardType() { return TYPE_KEY; }
    @Override protected String getImagePath()  { return IMAGE_FOLDER + "/Default.png"; }
    @Override protected String getFolderName() { return IMAGE_FOLDER; }
    @Override protected int getRows()           { return 10; }
    @Override protected int getCols()           { return 10; }

    public static ItemStack createEgg(JavaPlugin plugin) {
        return BoardFrame.createBoardItem(TYPE_KEY, Messages.get("egg.yacht"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        YachtGame game = YachtGame.forFrame(frame);
        game.reset();
        game.save(frame);
        game.attach(plugin, frame);
    }
}
