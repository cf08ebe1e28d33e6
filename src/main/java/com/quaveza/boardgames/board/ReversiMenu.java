/*
 * Draws and handles the Reversi settings menu, keeping every choice in the persistent data
 * container of the session's item frame rather than on the session object, so settings are read
 * back from the frame on each render. populateMenu reads the stored AI mode, AI level, player
 * color and auto-restart flag and places the matching items. handleClick changes one stored value
 * and re-renders through BoardMenu.renderMenu. Launch resets the frame's board state, applies the
 * default Reversi image when present, configures a ReversiGame from the stored settings, saves it,
 * rebuilds its displays, starts it and closes the menu.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.ReversiGame;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reversi menu: AI mode, AI level and a detail slot that shows the player
 * color picker in mode 1 and the auto-restart toggle in mode 2.
 */
public final class ReversiMenu {

    /**
     * Inventory slot indices; handleClick switches on these, so moving an item means changing only
     * the constant.
     */
    private static final int SLOT_AI_MODE   = 21;
    private static final int SLOT_AI_LEVEL  = 23;
    private static final int SLOT_MODE_DETAIL = 31;
    /**
     * Upper bound for the AI level, used both when cycling levels and when reading them back, so
     * levels stay within 1 to 6.
     */
    private static final int AI_LEVEL_MAX   = 6;
    /**
     * Level used when the frame has no stored AI level yet.
     */
    private static final int AI_LEVEL_DEFAULT = 1;

    /**
     * Holds only static members and is never instantiated.
     */
    private ReversiMenu() {}

    public static void populateMenu(Inventory inv, BoardMenu.Session s) {
        PersistentDataContainer pdc = s.frame.getPersistentDataContainer();

        // The mode is bounded to 0..2; in mode 0 neither the level slot nor the detail slot is set
        // by this method.
        int mode = readAiMode(pdc);
        inv.setItem(SLOT_AI_MODE,  MenuItems.createAiModeItem(mode));

        if (mode != 0) {
            inv.setItem(SLOT_AI_LEVEL, MenuItems.createAiLevelItem(readAiLevel(pdc), AI_LEVEL_MAX));
        }

        // The detail slot is shared: mode 1 shows the player color picker, mode 2 shows the
        // auto-restart toggle.
        if (mode == 1) {
            String pc = readPlayerColor(pdc);
            inv.setItem(SLOT_MODE_DETAIL, MenuItems.createColorItem(Messages.getPlain("reversiMenu.play"), pc));
        } else if (mode == 2) {
            // On a non-premium build the toggle is drawn as off even when the stored flag is on,
            // and the stored flag is not read at all.
            boolean restart = FeatureFlags.isPremiumBuild() && readAutoRestart(pdc);
            inv.setItem(SLOT_MODE_DETAIL, MenuItems.createAutoRestartItem(restart));
        }

        inv.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    /**
     * Dispatches by clicked slot; a slot matching no case leaves the menu and the stored settings
     * untouched.
     */
    public static void handleClick(JavaPlugin plugin, Player player, BoardMenu.Session s, int slot) {
        PersistentDataContainer pdc = s.frame.getPersistentDataContainer();
        switch (slot) {
            case SLOT_AI_MODE -> {
                int mode = readAiMode(pdc);
                int next = MenuItems.nextAiMode(mode);
                // The mode is stored as a byte, which is how readAiMode expects to find it.
                pdc.set(Main.REVERSI_AI_MODE_KEY, PersistentDataType.BYTE, (byte) next);
                BoardMenu.renderMenu(plugin, player, s);
            }
            case SLOT_AI_LEVEL -> {
                // The next level is computed from the current bounded level, so a stored value out
                // of range is first pulled into 1..AI_LEVEL_MAX.
                pdc.set(Main.REVERSI_AI_LEVEL_KEY, PersistentDataType.INTEGER,
                        MenuItems.nextAiLevel(readAiLevel(pdc), AI_LEVEL_MAX));
                BoardMenu.renderMenu(plugin, player, s);
            }
            case SLOT_MODE_DETAIL -> {
                int mode = readAiMode(pdc);
                // In mode 2 the click toggles auto-restart behind the premium check; if that check
                // fails the method returns without writing or re-rendering.
                if (mode == 2) {
                    if (!FeatureFlags.checkPremium(player)) return;
                    pdc.set(Main.REVERSI_AUTO_RESTART_KEY, PersistentDataType.BYTE,
                            MenuItems.toggledByte(readAutoRestart(pdc)));
                } else {
                    // In every mode other than 2 the click flips the stored player color.
                    pdc.set(Main.REVERSI_PLAYER_COLOR_KEY, PersistentDataType.STRING,
                            MenuItems.oppositeColor(readPlayerColor(pdc)));
                }
                BoardMenu.renderMenu(plugin, player, s);
            }
            case BoardMenu.SLOT_LAUNCH -> launchBoard(plugin, player, s);
        }
    }

    private static void launchBoard(JavaPlugin plugin, Player player, BoardMenu.Session s) {
        PersistentDataContainer pdc = s.frame.getPersistentDataContainer();
        // Board state is reset before the new image and game are applied, so nothing from the
        // previous game remains on the frame.
        Main.resetBoardState(s.frame);

        // A failure while loading the image is only logged; the game is still configured and
        // started below.
        try {
            File selected = new File(plugin.getDataFolder(), "Images/Board/Reversi/Default.png");
            // When the default image file is missing, the frame keeps its current item and the
            // image and map-id keys are not rewritten.
            if (selected.exists()) {
                ItemStack mapItem = BoardFrame.loadMapItem(s.frame.getWorld(), selected);
                s.frame.setItem(mapItem, false);
                pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
                Integer mid = BoardFrame.getMapId(mapItem);
                // The map id is recorded only when one could be read from the new map item.
                if (mid != null) pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mid);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load reversi board on launch: " + e.getMessage());
        }

        ReversiGame game = ReversiGame.forFrame(s.frame);
        int aiMode  = readAiMode(pdc);
        int aiLevel = clampLevel(readAiLevel(pdc));
        // Only the first character of the stored color is passed on; with nothing stored it is
        // 'B'.
        char playerColor = readPlayerColor(pdc).charAt(0);

        // AI settings are applied first, then the game is reset, so saveState writes a fresh
        // position instead of the previous game, and displays are rebuilt from that saved state.
        game.configureAi(aiMode, aiLevel, playerColor);
        game.resetGame();
        game.saveState(s.frame);
        game.rebuildDisplays(plugin, s.frame);

        Main.startGame(plugin, s.frame, game, player);

        // Closing the inventory happens last, after the game has been started.
        player.closeInventory();
    }

    // ── PDC readers ─────────────────────────────────────────────────────────

    private static int readAiMode(PersistentDataContainer pdc) {
        // A missing mode reads as 0; the stored byte is bounded to 0..2 before use.
        byte raw = pdc.getOrDefault(Main.REVERSI_AI_MODE_KEY, PersistentDataType.BYTE, (byte) 0);
        return MenuItems.clamp(raw, 0, 2);
    }

    private static int readAiLevel(PersistentDataContainer pdc) {
        // A missing level reads as AI_LEVEL_DEFAULT; any stored value is bounded to
        // 1..AI_LEVEL_MAX.
        return MenuItems.clamp(
                pdc.getOrDefault(Main.REVERSI_AI_LEVEL_KEY, PersistentDataType.INTEGER, AI_LEVEL_DEFAULT),
                1, AI_LEVEL_MAX);
    }

    private static int clampLevel(int v) {
        return MenuItems.clamp(v, 1, AI_LEVEL_MAX);
    }

    private static String readPlayerColor(PersistentDataContainer pdc) {
        // A missing color reads as "B".
        return pdc.getOrDefault(Main.REVERSI_PLAYER_COLOR_KEY, PersistentDataType.STRING, "B");
    }

    private static boolean readAutoRestart(PersistentDataContainer pdc) {
        // Any nonzero stored byte counts as auto-restart on; a missing key counts as off.
        return pdc.getOrDefault(Main.REVERSI_AUTO_RESTART_KEY, PersistentDataType.BYTE, (byte) 0) != 0;
    }
}
