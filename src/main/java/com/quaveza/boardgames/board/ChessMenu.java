/*
 * Draws and handles the chess options inside the shared board menu, storing every option in the
 * board item frame's persistent data container so the settings stay with that board. populateMenu
 * reads the stored values and shows only the controls that fit the current AI mode. handleClick
 * writes the changed value and redraws the menu through BoardMenu.renderMenu. The launch slot
 * resets the board, builds the frame's ChessGame from the stored settings and starts it.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChessMenu {

    /**
     * Inventory slot indexes for the controls. They must differ from each other and from
     * BoardMenu.SLOT_LAUNCH, because handleClick dispatches on all of them in one switch.
     */
    private static final int SLOT_VERTICAL_PAWNS = 20;
    private static final int SLOT_AI_MODE = 22;
    private static final int SLOT_AI_LEVEL = 24;
    private static final int SLOT_AI_COLOR = 30;
    private static final int SLOT_AUTO_RESTART = 32;
    /**
     * Stored AI levels are kept in the range 1..AI_LEVEL_MAX, and 2 is used when none is stored.
     */
    private static final int AI_LEVEL_MAX = 5;
    private static final int AI_LEVEL_DEFAULT = 2;

    private ChessMenu() {}

    public static void populateMenu(Inventory inv, BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        boolean vertical = isVerticalPawns(pdc);
        inv.setItem(SLOT_VERTICAL_PAWNS, BoardMenu.createItem(
                vertical ? Material.ARMOR_STAND : Material.ITEM_FRAME,
                Messages.get("chessMenu.pawns", "state", vertical ? Messages.getPlain("chessMenu.standing") : Messages.getPlain("chessMenu.flat")), null));
        int aiMode = getAiMode(pdc);
        inv.setItem(SLOT_AI_MODE, MenuItems.createAiModeItem(aiMode));
        // Every nonzero mode shows the level control. Mode 1 adds the player colour choice and
        // mode 2 the auto-restart toggle. Mode 0 shows neither of these.
        if (aiMode != 0)
            inv.setItem(SLOT_AI_LEVEL, MenuItems.createAiLevelItem(getAiLevel(pdc), AI_LEVEL_MAX));
        if (aiMode == 1)
            inv.setItem(SLOT_AI_COLOR, MenuItems.createColorItem(Messages.getPlain("chessMenu.player"), getPlayerColor(pdc)));
        else if (aiMode == 2)
            inv.setItem(SLOT_AUTO_RESTART, MenuItems.createAutoRestartItem(FeatureFlags.isPremiumBuild() && isAutoRestart(pdc)));
        // The launch button is handled by its case below.
        inv.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    public static void handleClick(JavaPlugin plugin, Player player, BoardMenu.Session session, int slot) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        switch (slot) {
            case SLOT_VERTICAL_PAWNS -> {
                boolean vertical = isVerticalPawns(pdc);
                // A stored 1 means standing pieces, and a missing value also counts as standing.
                // The displays are rebuilt at once, so the pieces change on the board without
                // starting a game.
                pdc.set(Main.CHESS_VERTICAL_PAWNS_KEY, PersistentDataType.BYTE, vertical ? (byte) 0 : (byte) 1);
                ChessGame.forFrame(session.frame).rebuildDisplays(plugin, session.frame);
                BoardMenu.renderMenu(plugin, player, session);
            }
            case SLOT_AI_MODE -> { pdc.set(Main.CHESS_AI_MODE_KEY, PersistentDataType.BYTE, (byte) MenuItems.nextAiMode(getAiMode(pdc))); BoardMenu.renderMenu(plugin, player, session); }
            case SLOT_AI_LEVEL -> { pdc.set(Main.CHESS_AI_LEVEL_KEY, PersistentDataType.INTEGER, MenuItems.nextAiLevel(getAiLevel(pdc), AI_LEVEL_MAX)); BoardMenu.renderMenu(plugin, player, session); }
            case SLOT_AI_COLOR -> { pdc.set(Main.CHESS_PLAYER_COLOR_KEY, PersistentDataType.STRING, MenuItems.oppositeColor(getPlayerColor(pdc))); BoardMenu.renderMenu(plugin, player, session); }
            // Without premium access the click returns early, so nothing is stored and the menu is
            // not redrawn.
            case SLOT_AUTO_RESTART -> { if (!FeatureFlags.checkPremium(player)) return; pdc.set(Main.CHESS_AUTO_RESTART_KEY, PersistentDataType.BYTE, MenuItems.toggledByte(isAutoRestart(pdc))); BoardMenu.renderMenu(plugin, player, session); }
            case BoardMenu.SLOT_LAUNCH -> startGame(plugin, player, session);
        }
    }

    /**
     * The stored settings are passed to the game before reset(). The fresh state is saved to the
     * frame before the displays are rebuilt, and only then is the game started through Main and
     * the menu closed.
     */
    private static void startGame(JavaPlugin plugin, Player player, BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        Main.resetBoardState(session.frame);
        ChessGame game = ChessGame.forFrame(session.frame);
        // Only the first character of the stored colour string is passed on, for example 'W' from
        // the default "W".
        game.configureAi(getAiMode(pdc), clampAiLevel(getAiLevel(pdc)), getPlayerColor(pdc).charAt(0));
        game.reset();
        game.saveState(session.frame);
        game.rebuildDisplays(plugin, session.frame);
        Main.startGame(plugin, session.frame, game, player);
        player.closeInventory();
    }

    private static boolean isVerticalPawns(PersistentDataContainer pdc) {
        return pdc.getOrDefault(Main.CHESS_VERTICAL_PAWNS_KEY, PersistentDataType.BYTE, (byte) 1) != 0; // default true = standing
    }

    private static int getAiMode(PersistentDataContainer pdc) {
        // The stored byte is kept within 0..2, so out-of-range data falls back onto one of the
        // three known modes.
        return MenuItems.clamp(pdc.getOrDefault(Main.CHESS_AI_MODE_KEY, PersistentDataType.BYTE, (byte) 0), 0, 2);
    }
    private static int getAiLevel(PersistentDataContainer pdc) {
        return MenuItems.clamp(pdc.getOrDefault(Main.CHESS_AI_LEVEL_KEY, PersistentDataType.INTEGER, AI_LEVEL_DEFAULT), 1, AI_LEVEL_MAX);
    }
    private static int clampAiLevel(int v) { return MenuItems.clamp(v, 1, AI_LEVEL_MAX); }
    private static String getPlayerColor(PersistentDataContainer pdc) {
        // Defaults to "W". A click swaps it through MenuItems.oppositeColor.
        return pdc.getOrDefault(Main.CHESS_PLAYER_COLOR_KEY, PersistentDataType.STRING, "W");
    }
    private static boolean isAutoRestart(PersistentDataContainer pdc) {
        // Any nonzero byte means on; the toggle stores its value through MenuItems.toggledByte.
        return pdc.getOrDefault(Main.CHESS_AUTO_RESTART_KEY, PersistentDataType.BYTE, (byte) 0) != 0;
    }
}
