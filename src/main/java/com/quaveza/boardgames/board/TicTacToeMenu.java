/*
 * Draws and handles the Tic-Tac-Toe settings menu, holding the start symbol, grid size, win
 * condition and image folder on the BoardMenu.Session instead of on the frame while the player
 * edits them. Each click changes one session field and re-renders. Only launch writes the settings
 * to the frame: it resets and saves the frame's TicTacToeGame, records the grid dimensions and
 * image folder, applies the default image for that size when present and closes the menu.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;

import java.io.File;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class TicTacToeMenu {

    /**
     * Inventory slot indices matched by handleClick.
     */
    private static final int SLOT_START_TURN = 20;
    private static final int SLOT_GRID_SIZE  = 22;
    private static final int SLOT_WIN_CONDITION = 24;

    private TicTacToeMenu() {}

    public static void populateMenu(Inventory inv, BoardMenu.Session s) {
        inv.setItem(SLOT_START_TURN, BoardMenu.createItem(Material.CLOCK,
                Messages.get("ticTacToe.startTurn", "symbol", s.startSymbol), null));
        inv.setItem(SLOT_GRID_SIZE, BoardMenu.createItem(Material.SCAFFOLDING,
                Messages.get("ticTacToe.grid", "size", s.gridSize),
                Messages.getPlain("ticTacToe.gridLimit")));
        inv.setItem(SLOT_WIN_CONDITION, BoardMenu.createItem(Material.TARGET,
                Messages.get("ticTacToe.winCondition", "count", s.winCondition), null));
        inv.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    public static void handleClick(JavaPlugin plugin, Player player, BoardMenu.Session s, int slot) {
        switch (slot) {
            case SLOT_START_TURN -> {
                // Flips the starting symbol between 'X' and 'O'.
                s.startSymbol = s.startSymbol == 'X' ? 'O' : 'X';
                BoardMenu.renderMenu(plugin, player, s);
            }
            case SLOT_GRID_SIZE -> {
                // Changing the grid size is premium-only; on refusal nothing changes and the menu
                // is not re-rendered.
                if (!FeatureFlags.checkPremium(player)) return;
                int[] sizes = {3, 4, 5, 6};
                // The sizes array is sorted, so binarySearch gives the current position; the next
                // size wraps from 6 back to 3, e.g. 4 becomes 5.
                int idx = Arrays.binarySearch(sizes, s.gridSize);
                s.gridSize = sizes[(idx + 1) % sizes.length];
                // Keeps the win condition no larger than the grid, e.g. going from 6x6 with win 6
                // to 3x3 lowers it to 3.
                if (s.winCondition > s.gridSize) s.winCondition = s.gridSize;
                // Each size has its own image folder, e.g. Images/Board/TicTacToe/4x4.
                s.folderPath = TicTacToeBoard.IMAGE_FOLDER + "/" + s.gridSize + "x" + s.gridSize;
                BoardMenu.renderMenu(plugin, player, s);
            }
            case SLOT_WIN_CONDITION -> {
                // Cycles from 3 up to the grid size and back to 3; on 4x4 a value of 4 becomes 3,
                // and on 3x3 it stays 3.
                int next = s.winCondition + 1;
                if (next > s.gridSize) next = 3;
                s.winCondition = next;
                BoardMenu.renderMenu(plugin, player, s);
            }
            case BoardMenu.SLOT_LAUNCH -> launchBoard(plugin, player, s);
        }
    }

    private static void launchBoard(JavaPlugin plugin, Player player, BoardMenu.Session s) {
        // Non-premium builds always launch a 3x3 game with three in a row, whatever the session
        // holds.
        if (!FeatureFlags.isPremiumBuild()) {
            s.gridSize = 3;
            s.winCondition = 3;
            s.folderPath = TicTacToeBoard.IMAGE_FOLDER + "/3x3";
        }
        // Pawn displays and tracked pawns are removed before reset, since reset only forgets the
        // pawn map.
        Main.removePawnDisplaysForBoard(s.frame);
        TicTacToeGame game = TicTacToeGame.forFrame(s.frame);
        game.clearPawns();
        game.reset(s.startSymbol, s.gridSize, s.winCondition);
        game.save(s.frame);
        PersistentDataContainer pdc = s.frame.getPersistentDataContainer();
        // The chosen grid dimensions and image folder are recorded on the frame next to the saved
        // game.
        pdc.set(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER, s.gridSize);
        pdc.set(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER, s.gridSize);
        pdc.set(Main.BOARD_FOLDER_KEY, PersistentDataType.STRING, s.folderPath);
        File selected = new File(plugin.getDataFolder(), s.folderPath + "/Default.png");
        // The image is applied only if the size's Default.png exists; a load failure is logged and
        // the menu still closes.
        if (selected.exists()) {
            try {
                ItemStack item = BoardFrame.loadMapItem(s.frame.getWorld(), selected);
                s.frame.setItem(item, false);
                pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
                Integer mid = BoardFrame.getMapId(item);
                if (mid != null) pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mid);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to apply board image on launch: " + e.getMessage());
            }
        }
        player.closeInventory();
    }
}
