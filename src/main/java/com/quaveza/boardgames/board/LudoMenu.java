/*
 * Drives the Ludo settings menu, where each of four colours cycles through not playing, human and
 * AI, coded 0, 1 and 2. The choices live in session.pendingLudoTypes, seeded from the frame's game
 * on first access, while the auto-restart flag is stored in the frame's persistent data container.
 * Launching needs at least two playing colours; it resets the board, starts the game with the
 * active colours, applies the types, rebuilds displays, saves, clears the pending choices and
 * schedules the first AI turn if one is due.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.LudoGame;
import com.quaveza.boardgames.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles the pre-game settings menu for ludo boards.
 */
public final class LudoMenu {

    // Player slots in the menu inventory (4 players)
    private static final int SLOT_RED = 19;
    private static final int SLOT_GREEN = 21;
    private static final int SLOT_BLUE = 23;
    private static final int SLOT_YELLOW = 25;
    /**
     * Shown only when hasAiPlayer holds.
     */
    private static final int SLOT_AUTO_RESTART = 31;

    private LudoMenu() {
    }

    public static void populateMenu(Inventory inventory, BoardMenu.Session session) {
        // pt is the session's own array, so edits in handleClick last until launch clears it.
        int[] pt = getPlayerTypes(session);
        inventory.setItem(SLOT_RED, createPlayerItem(Messages.getPlain("colors.red"), pt[0], Material.RED_CONCRETE));
        inventory.setItem(SLOT_GREEN, createPlayerItem(Messages.getPlain("colors.green"), pt[1], Material.GREEN_CONCRETE));
        inventory.setItem(SLOT_BLUE, createPlayerItem(Messages.getPlain("colors.blue"), pt[2], Material.BLUE_CONCRETE));
        inventory.setItem(SLOT_YELLOW, createPlayerItem(Messages.getPlain("colors.yellow"), pt[3], Material.YELLOW_CONCRETE));
        // Auto-restart shows as on only in a premium build, even when the flag is stored as set.
        if (hasAiPlayer(pt)) {
            boolean autoRestart = isAutoRestart(session.frame.getPersistentDataContainer());
            inventory.setItem(SLOT_AUTO_RESTART, MenuItems.createAutoRestartItem(FeatureFlags.isPremiumBuild() && autoRestart));
        }
        inventory.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
    }

    public static void handleClick(JavaPlugin plugin, Player player,
                                    BoardMenu.Session session, int slot) {
        int[] pt = getPlayerTypes(session);
        switch (slot) {
            // Each click cycles a colour 0→1→2→0, changing the session array in place.
            case SLOT_RED -> pt[0] = (pt[0] + 1) % 3;
            case SLOT_GREEN -> pt[1] = (pt[1] + 1) % 3;
            case SLOT_BLUE -> pt[2] = (pt[2] + 1) % 3;
            case SLOT_YELLOW -> pt[3] = (pt[3] + 1) % 3;
            case SLOT_AUTO_RESTART -> {
                // A non-premium click returns without a redraw; a toggle also returns early,
                // skipping the assignment below.
                if (!FeatureFlags.checkPremium(player)) return;
                PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
                pdc.set(Main.LUDO_AUTO_RESTART_KEY, PersistentDataType.BYTE,
                        MenuItems.toggledByte(isAutoRestart(pdc)));
                BoardMenu.renderMenu(plugin, player, session);
                return;
            }
            case BoardMenu.SLOT_LAUNCH -> {
                // Launch: need at least 2 active players
                int activeCount = 0;
                // Counts colours set to human or AI.
                for (int t : pt) if (t != 0) activeCount++;
                if (activeCount < 2) {
                    player.sendMessage(Messages.get("ludo.minPlayers"));
                    BoardMenu.renderMenu(plugin, player, session);
                    return;
                }
                Main.resetBoardState(session.frame);
                LudoGame game = LudoGame.getForFrame(session.frame);
                // A colour is active exactly when its type is non-zero.
                game.startNewGame(new boolean[]{pt[0] != 0, pt[1] != 0, pt[2] != 0, pt[3] != 0}, session.frame);
                game.setPlayerTypes(pt);
                game.rebuildDisplays(plugin, session.frame);
                game.saveState(session.frame);
                // Clearing the pending types makes the next opening reload them from the game.
                session.pendingLudoTypes = null;
                if (game.isAiTurn()) {
                    // Runs only when the first turn belongs to an AI, with a 20L delay rather than
                    // at once.
                    game.scheduleAiTurn(plugin, session.frame, 20L);
                }
                player.closeInventory();
                return;
            }
            // Any other slot only redraws the menu.
            default -> {
                BoardMenu.renderMenu(plugin, player, session);
                return;
            }
        }
        // Reached only after a colour click; pt is already the session array and is assigned again
        // before the redraw.
        session.pendingLudoTypes = pt;
        BoardMenu.renderMenu(plugin, player, session);
    }

    private static int[] getPlayerTypes(BoardMenu.Session session) {
        // Seeds the four types from the game once per session, in red, green, blue, yellow order,
        // matching the slot order.
        if (session.pendingLudoTypes == null) {
            LudoGame game = LudoGame.getForFrame(session.frame);
            session.pendingLudoTypes = new int[]{
                    game.getRedPlayerType(), game.getGreenPlayerType(), game.getBluePlayerType(), game.getYellowPlayerType()
            };
        }
        return session.pendingLudoTypes;
    }

    // True when at least one AI plays and no human does.
    private static boolean hasAiPlayer(int[] playerTypes) {
        boolean hasAi = false;
        for (int type : playerTypes) {
            // Example: {2,0,2,0} gives true, {2,1,0,0} stops at the human and gives false, and
            // {0,0,0,0} gives false.
            if (type == 1) return false;
            if (type == 2) hasAi = true;
        }
        return hasAi;
    }

    private static boolean isAutoRestart(PersistentDataContainer pdc) {
        return pdc.getOrDefault(Main.LUDO_AUTO_RESTART_KEY, PersistentDataType.BYTE, (byte) 0) != 0;
    }

    private static ItemStack createPlayerItem(String color, int playerType, Material colorItem) {
        // Types outside 0..2 show as unknown on grey concrete; type 1 uses the colour's own
        // concrete and type 2 a redstone block.
        String typeLabel = switch (playerType) {
            case 0 -> Messages.getPlain("ludo.notPlaying");
            case 1 -> Messages.getPlain("ludo.human");
            case 2 -> Messages.getPlain("ludo.ai");
            default -> Messages.getPlain("menu.unknown");
        };
        Material mat = switch (playerType) {
            case 0 -> Material.GRAY_CONCRETE;
            case 1 -> colorItem;
            case 2 -> Material.REDSTONE_BLOCK;
            default -> Material.GRAY_CONCRETE;
        };
        return BoardMenu.createItem(mat,
                Messages.get("menu.value", "label", color, "value", typeLabel),
                null);
    }
}
