/*
 * Places and sets up a peg solitaire board in an item frame. Its fixed overrides describe the
 * English 7×7 board, while storeLayout writes a chosen layout's grid size and border into the
 * frame's persistent data. onFramePlaced uses these to set up a new frame and then hands the board
 * state to PegSolitaireGame.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class PegSolitaireBoard extends BoardFrame {
    static final String TYPE_KEY = "pegsolitaire";
    static final String PAWN_FOLDER = "Images/Pawn/Peg Solitaire";
    static final String IMAGE_FOLDER = "Images/Board/Peg Solitaire";
    static final String LAYOUT_ENGLISH = "English";
    static final String LAYOUT_FRENCH = "French";
    static final String LAYOUT_GERMAN = "German";
    static final String LAYOUT_DIAMOND = "Diamond";
    public static final String[] LAYOUTS = {LAYOUT_ENGLISH, LAYOUT_FRENCH, LAYOUT_GERMAN, LAYOUT_DIAMOND};

    public PegSolitaireBoard(JavaPlugin plugin, Block block) {
        super(plugin, block);
    }

    @Override
    protected String getBoardType() {
        return TYPE_KEY;
    }

    @Override
    protected String getImagePath() {
        // Always the English folder and image, the layout onFramePlaced stores for a new frame.
        return IMAGE_FOLDER + "/" + LAYOUT_ENGLISH + "/Default.png";
    }

    @Override
    protected String getFolderName() {
        return IMAGE_FOLDER + "/" + LAYOUT_ENGLISH;
    }

    @Override
    protected int getRows() {
        // Matches sizeFor for the English layout; storeLayout records 9 for German and Diamond.
        return 7;
    }

    @Override
    protected int getCols() {
        return 7;
    }

    static int sizeFor(String layout) {
        // German and Diamond are 9 cells square; English, French and any unknown name are 7.
        return LAYOUT_GERMAN.equals(layout) || LAYOUT_DIAMOND.equals(layout) ? 9 : 7;
    }

    static int borderSizeFor(JavaPlugin plugin, String layout, String imageName) {
        // Default border of 10 for the 9-cell layouts and 8 for the others, handed to BorderConfig
        // together with the layout's folder and image name.
        int defaultBorder = LAYOUT_GERMAN.equals(layout) || LAYOUT_DIAMOND.equals(layout) ? 10 : 8;
        return BorderConfig.getBorderWidth(plugin, IMAGE_FOLDER + "/" + layout, imageName, defaultBorder);
    }

    public static void storeLayout(JavaPlugin plugin, ItemFrame frame, String layout, String imageName) {
        // Rows and columns are both set from sizeFor, so every layout is stored as square.
        frame.getPersistentDataContainer().set(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER, sizeFor(layout));
        frame.getPersistentDataContainer().set(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER, sizeFor(layout));
        frame.getPersistentDataContainer().set(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER, borderSizeFor(plugin, layout, imageName));
    }

    public static ItemStack createEggItem(JavaPlugin plugin) {
        return createBoardItem(TYPE_KEY, Messages.get("egg.pegSolitaire"));
    }

    @Override
    protected void onFramePlaced(ItemFrame frame) {
        // Layout and pawn set keys are written before the game is created; the board is then reset
        // to English, saved to the frame and its pawns drawn.
        frame.getPersistentDataContainer().set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, LAYOUT_ENGLISH);
        frame.getPersistentDataContainer().set(Main.PEG_PAWN_SET_KEY, PersistentDataType.STRING, "Default");
        storeLayout(plugin, frame, LAYOUT_ENGLISH, "Default.png");
        PegSolitaireGame game = PegSolitaireGame.getOrCreate(frame);
        game.resetBoard(LAYOUT_ENGLISH);
        game.saveState(frame);
        game.refreshPawns(plugin, frame);
    }
}
