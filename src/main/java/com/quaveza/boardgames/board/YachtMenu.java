/*
 * Shows the Yacht menu: one status item with the frame's total score and how many of
 * YachtGame.CATEGORY_COUNT categories are filled, plus the launch button. Launch resets the
 * frame's board state, resets and saves the game, refreshes the score displays and closes the
 * menu.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.YachtGame;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class YachtMenu {

    private static final int SLOT_STATUS = 22;

    private YachtMenu() {}

    public static void populateMenu(Inventory inv, BoardMenu.Session s) {
        YachtGame game = YachtGame.forFrame(s.frame);
        inv.setItem(SLOT_STATUS, BoardMenu.createItem(Material.PAPER,
                Messages.get("yacht.scoreStatus", "score", game.getTotalScore()),
                Messages.getPlain("yacht.filledCategories", "filled", game.countFilledCategories(), "total", YachtGame.CATEGORY_COUNT)));
        inv.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    public static void handleClick(JavaPlugin plugin, Player player, BoardMenu.Session s, int slot) {
        // Every slot other than launch is ignored, including the status item.
        if (slot != BoardMenu.SLOT_LAUNCH) return;
        // Board state is cleared before the game is reset, saved and its scores redrawn.
        Main.resetBoardState(s.frame);
        YachtGame game = YachtGame.forFrame(s.frame);
        game.reset();
        game.save(s.frame);
        game.refreshScores(plugin, s.frame);
        player.closeInventory();
    }
}
