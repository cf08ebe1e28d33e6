/*
 * Shows a 36-slot chest menu for a Board-Game Box frame and acts on clicks in it. open records
 * which frame each player is viewing in a static map keyed by player UUID; clicks look that frame
 * up, and closing the menu drops the entry. A game slot replaces the box with that game on the
 * box's playfield block, the recover slot removes the box and returns a box item, and the toggle
 * slot opens or closes the box. The menu is recognised by its title, rebuilt from messages on each
 * call.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Menu for a Board-Game Box frame. */
public final class BoxMenu implements Listener {
    /**
     * Four rows of nine. The game buttons fill slots 10 to 16 of the second row, the toggle takes
     * the first slot of the bottom row, and recover sits in its centre.
     */
    private static final int SIZE = 36;
    private static final int SLOT_TOGGLE = 27;
    private static final int SLOT_RECOVER = 31;
    private static String menuTitle() { return Messages.getPlain("boxMenu.title"); }

    /**
     * Static, so every BoxMenu instance shares the same sessions.
     */
    private static final Map<UUID, ItemFrame> sessions = new HashMap<>();

    private final Main plugin;
    public BoxMenu(Main plugin) { this.plugin = plugin; }

    public static void open(Main plugin, Player player, ItemFrame boxFrame) {
        // The session is stored before the inventory opens, so the frame is known before any click
        // arrives.
        sessions.put(player.getUniqueId(), boxFrame);
        Inventory menu = Bukkit.createInventory(null, SIZE, menuTitle());
        fillMenu(menu, boxFrame);
        player.openInventory(menu);
    }

    private static void fillMenu(Inventory menu, ItemFrame boxFrame) {
        menu.clear();
        menu.setItem(10, createItem(Material.RED_CONCRETE, Messages.get("egg.ticTacToe")));
        menu.setItem(11, createItem(Material.WHITE_CONCRETE, Messages.get("egg.chess")));
        menu.setItem(12, createItem(Material.BLACK_CONCRETE, Messages.get("egg.draughts")));
        menu.setItem(13, createItem(Material.PURPLE_CONCRETE, Messages.get("egg.reversi")));
        menu.setItem(14, createItem(Material.YELLOW_CONCRETE, Messages.get("egg.ludo")));
        menu.setItem(15, createItem(Material.LIGHT_BLUE_CONCRETE, Messages.get("egg.yacht")));
        menu.setItem(16, createItem(Material.GREEN_CONCRETE, Messages.get("egg.pegSolitaire")));
        // The toggle shows the action a click would take: a chest to open a closed box, a barrel
        // to close an open one.
        boolean closed = BoxRenderer.isBoxClosed(boxFrame);
        menu.setItem(SLOT_TOGGLE, createItem(closed ? Material.CHEST : Material.BARREL,
                Messages.get(closed ? "boxMenu.openBox" : "boxMenu.closeBox")));
        menu.setItem(SLOT_RECOVER, BoardMenu.createGlowItem(Material.ITEM_FRAME, Messages.get("boxMenu.recover")));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!event.getView().getTitle().equals(menuTitle())) return;
        // Every click in this view is cancelled, including clicks in the player's own inventory,
        // so no button item can be taken.
        event.setCancelled(true);
        ItemFrame boxFrame = sessions.get(player.getUniqueId());
        // A missing or invalid frame just closes the menu.
        if (boxFrame == null || !boxFrame.isValid()) { player.closeInventory(); return; }

        // Raw slots 0 to 35 are the menu itself, so clicks in the player's inventory (raw 36 and
        // up) never match a button.
        String gameType = switch (event.getRawSlot()) {
            case 10 -> "tictactoe";
            case 11 -> "chess";
            case 12 -> "draughts";
            case 13 -> "reversi";
            case 14 -> "ludo";
            case 15 -> "yacht";
            case 16 -> "pegsolitaire";
            default -> null;
        };
        if (gameType != null) {
            if (!FeatureFlags.checkAccess(player, gameType)) return;
            String boxKey = boxFrame.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
            Block playfield = BoxRenderer.blockFromKey(plugin, boxKey);
            // The box is removed before the game is placed on the same block. If the key yields no
            // block, nothing changes and the menu closes.
            if (playfield != null) {
                Main.removeBoard(boxFrame);
                plugin.placeBoard(player, gameType, playfield);
            }
            player.closeInventory();
            return;
        }
        if (event.getRawSlot() == SLOT_RECOVER) {
            if (!plugin.canRemoveBoards(player)) {
                player.sendMessage(Messages.get("menu.noRemovePermission"));
                player.closeInventory();
                return;
            }
            Main.removeBoard(boxFrame);
            // Recovery gives back a fresh box item after the frame is removed, dropped at the
            // player's feet when the inventory is full.
            player.getInventory().addItem(Main.createBoxItem()).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
            player.closeInventory();
            return;
        }
        if (event.getRawSlot() == SLOT_TOGGLE) {
            String boxKey = boxFrame.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
            if (BoxRenderer.blockFromKey(plugin, boxKey) == null) { player.closeInventory(); return; }
            // setBoxClosed may return a different frame, so the session is pointed at it and the
            // menu refilled; a null result leaves the session as it was. The menu closes either
            // way, which ends the session through onInventoryClose.
            boolean nextClosed = !BoxRenderer.isBoxClosed(boxFrame);
            var updated = BoxRenderer.setBoxClosed(plugin, boxFrame, nextClosed);
            if (updated != null) {
                sessions.put(player.getUniqueId(), updated);
                fillMenu(event.getView().getTopInventory(), updated);
                player.updateInventory();
            }
            player.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Sessions are dropped by title match, whatever the reason for closing.
        if (!event.getView().getTitle().equals(menuTitle())) return;
        sessions.remove(event.getPlayer().getUniqueId());
    }

    private static ItemStack createItem(Material material, String name) {
        return BoardMenu.createItem(material, name, null);
    }
}
