/*
 * Builds and drives the draughts settings menu, keeping each choice in the item frame's persistent
 * data container rather than in the session. populateMenu reads the variant, AI mode, level,
 * colour and auto-restart flag from that container and fills fixed slots; handleClick updates the
 * key for the clicked slot and redraws through BoardMenu.renderMenu. Launching resets the board,
 * writes size, folder and border for the chosen variant, loads the default image onto the map,
 * then configures, starts, saves and renders the game before closing the inventory.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.DraughtsGame;
import com.quaveza.boardgames.Main;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles the pre-game settings menu for draughts boards.
 */
public final class DraughtsMenu {

    /**
     * Fixed inventory slots; handleClick switches on the same constants, so moving an item only
     * means changing its constant.
     */
    private static final int SLOT_VARIANT = 20;
    private static final int SLOT_AI_MODE = 22;
    private static final int SLOT_AI_LEVEL = 24;
    private static final int SLOT_AI_COLOR = 30;
    private static final int SLOT_AUTO_RESTART = 32;
    /**
     * AI levels run from 1 to AI_LEVEL_MAX; a missing level reads as AI_LEVEL_DEFAULT and stored
     * values are clamped into range when read.
     */
    private static final int AI_LEVEL_MAX = 10;
    private static final int AI_LEVEL_DEFAULT = 1;

    private DraughtsMenu() {
    }

    public static void populateMenu(Inventory inventory, BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        // A missing or unrecognised variant shows as international, because getVariant defaults to
        // it.
        boolean english = DraughtsBoard.VARIANT_ENGLISH.equals(getVariant(pdc));

        inventory.setItem(SLOT_VARIANT, BoardMenu.createItem(
                english ? Material.MAP : Material.FILLED_MAP,
                Messages.get("draughtsMenu.variant", "variant",
                        english ? Messages.getPlain("draughtsMenu.englishVariant") : Messages.getPlain("draughtsMenu.internationalVariant")),
                null));

        int aiMode = getAiMode(pdc);
        inventory.setItem(SLOT_AI_MODE, MenuItems.createAiModeItem(aiMode));

        // Mode 0 shows no level, colour or restart item; modes 1 and 2 both show the level, with
        // mode 1 adding the player colour and mode 2 the auto-restart item.
        if (aiMode != 0) {
            inventory.setItem(SLOT_AI_LEVEL, MenuItems.createAiLevelItem(getAiLevel(pdc), AI_LEVEL_MAX));
        }
        if (aiMode == 1) {
            inventory.setItem(SLOT_AI_COLOR, MenuItems.createColorItem(
                    Messages.getPlain("draughtsMenu.player"), getPlayerColor(pdc)));
        } else if (aiMode == 2) {
            // Auto-restart shows as on only in a premium build, even when the flag is stored as
            // set.
            inventory.setItem(SLOT_AUTO_RESTART, MenuItems.createAutoRestartItem(
                    FeatureFlags.isPremiumBuild() && isAutoRestart(pdc)));
        }
        // Slot 49 is the launch button; handleClick uses the same constant.
        inventory.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    public static void handleClick(JavaPlugin plugin, Player player,
                                    BoardMenu.Session session, int slot) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();

        switch (slot) {
            case SLOT_VARIANT -> {
                String current = getVariant(pdc);
                // Toggles the variant: English becomes international, and anything else, including
                // a missing value, becomes English.
                String next = DraughtsBoard.VARIANT_ENGLISH.equals(current)
                        ? DraughtsBoard.VARIANT_INTERNATIONAL : DraughtsBoard.VARIANT_ENGLISH;
                String newFolder = DraughtsBoard.VARIANT_ENGLISH.equals(next)
                        ? DraughtsBoard.IMAGE_FOLDER_ENGLISH
                        : DraughtsBoard.IMAGE_FOLDER_INTERNATIONAL;
                pdc.set(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING, next);
                // Border width comes from BorderConfig for the new folder's Default.png, passing 0
                // for English or 4 for international as the last argument.
                pdc.set(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER,
                        BorderConfig.getBorderWidth(plugin, newFolder, "Default.png", DraughtsBoard.VARIANT_ENGLISH.equals(next) ? 0 : 4));
                // The session's folder path is kept in step with the stored variant before the
                // menu is redrawn.
                session.folderPath = newFolder;
                BoardMenu.renderMenu(plugin, player, session);
            }
            case SLOT_AI_MODE -> {
                // Stored as a byte to match the BYTE type that getAiMode reads back.
                int mode = MenuItems.nextAiMode(getAiMode(pdc));
                pdc.set(Main.DRAUGHTS_AI_MODE_KEY, PersistentDataType.BYTE, (byte) mode);
                BoardMenu.renderMenu(plugin, player, session);
            }
            case SLOT_AI_LEVEL -> {
                int level = MenuItems.nextAiLevel(getAiLevel(pdc), AI_LEVEL_MAX);
                pdc.set(Main.DRAUGHTS_AI_LEVEL_KEY, PersistentDataType.INTEGER, level);
                BoardMenu.renderMenu(plugin, player, session);
            }
            case SLOT_AI_COLOR -> {
                String current = getPlayerColor(pdc);
                pdc.set(Main.DRAUGHTS_PLAYER_COLOR_KEY, PersistentDataType.STRING, MenuItems.oppositeColor(current));
                BoardMenu.renderMenu(plugin, player, session);
            }
            case SLOT_AUTO_RESTART -> {
                // A non-premium click returns without storing anything or redrawing the menu.
                if (!FeatureFlags.checkPremium(player)) return;
                boolean current = isAutoRestart(pdc);
                // toggledByte stores the opposite of the current state, so each click flips the
                // flag.
                pdc.set(Main.DRAUGHTS_AUTO_RESTART_KEY, PersistentDataType.BYTE, MenuItems.toggledByte(current));
                BoardMenu.renderMenu(plugin, player, session);
            }
            case BoardMenu.SLOT_LAUNCH -> launchGame(plugin, player, session);
        }
    }

    private static void launchGame(JavaPlugin plugin, Player player,
                                    BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        // Called first, so the size, folder, border and image keys set below are written after the
        // reset rather than before it.
        Main.resetBoardState(session.frame);

        String variant = getVariant(pdc);
        boolean english = DraughtsBoard.VARIANT_ENGLISH.equals(variant);
        // English plays on 8×8 and international on 10×10; rows and columns always get the same
        // value.
        int dim = english ? 8 : 10;
        String folder = english
                ? DraughtsBoard.IMAGE_FOLDER_ENGLISH
                : DraughtsBoard.IMAGE_FOLDER_INTERNATIONAL;

        pdc.set(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER, dim);
        pdc.set(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER, dim);
        pdc.set(Main.BOARD_FOLDER_KEY, PersistentDataType.STRING, folder);
        pdc.set(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER,
                BorderConfig.getBorderWidth(plugin, folder, "Default.png", english ? 0 : 4));
        session.folderPath = folder;

        // Load the board image onto the map
        try {
            // The image is read from the plugin's data folder; if Default.png is not there, the
            // frame keeps its current item and no image name or map id is stored.
            File defaultBoard = new File(plugin.getDataFolder(), folder + "/Default.png");
            if (defaultBoard.exists()) {
                ItemStack mapItem = BoardFrame.loadMapItem(session.frame.getWorld(), defaultBoard);
                session.frame.setItem(mapItem, false);
                pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
                Integer mapId = BoardFrame.getMapId(mapItem);
                // The map id key is set only when getMapId returns a value.
                if (mapId != null) {
                    pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mapId);
                }
            }
        } catch (Exception e) {
            // Any failure while loading the image is only logged, so the game is still configured
            // and started below.
            plugin.getLogger().warning("Failed to load draughts board on launch: " + e.getMessage());
        }

        DraughtsGame game = DraughtsGame.getForFrame(session.frame);
        // AI settings are applied before startNewGame; the player colour is passed as its first
        // character, 'W' when nothing is stored.
        game.configureAi(getAiMode(pdc), clampAiLevel(getAiLevel(pdc)),
                getPlayerColor(pdc).charAt(0));
        game.startNewGame(session.frame);
        game.saveState(session.frame);
        game.renderBoard(plugin, session.frame);
        // Main.startGame runs only after the state is saved and rendered, and the inventory is
        // closed last.
        Main.startGame(plugin, session.frame, game, player);
        player.closeInventory();
    }

    private static String getVariant(PersistentDataContainer pdc) {
        return pdc.getOrDefault(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING, DraughtsBoard.VARIANT_INTERNATIONAL);
    }

    private static int getAiMode(PersistentDataContainer pdc) {
        // A missing mode reads as 0, and a stored byte outside 0..2 is clamped, e.g. 5 reads as 2.
        return MenuItems.clamp(pdc.getOrDefault(Main.DRAUGHTS_AI_MODE_KEY, PersistentDataType.BYTE, (byte) 0), 0, 2);
    }

    private static int getAiLevel(PersistentDataContainer pdc) {
        // Clamped to 1..AI_LEVEL_MAX, e.g. a stored 15 reads as 10 and 0 reads as 1.
        return MenuItems.clamp(pdc.getOrDefault(Main.DRAUGHTS_AI_LEVEL_KEY, PersistentDataType.INTEGER, AI_LEVEL_DEFAULT), 1, AI_LEVEL_MAX);
    }

    private static int clampAiLevel(int level) {
        return MenuItems.clamp(level, 1, AI_LEVEL_MAX);
    }

    private static String getPlayerColor(PersistentDataContainer pdc) {
        return pdc.getOrDefault(Main.DRAUGHTS_PLAYER_COLOR_KEY, PersistentDataType.STRING, "W");
    }

    private static boolean isAutoRestart(PersistentDataContainer pdc) {
        return pdc.getOrDefault(Main.DRAUGHTS_AUTO_RESTART_KEY, PersistentDataType.BYTE, (byte) 0) != 0;
    }
}
