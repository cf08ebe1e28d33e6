/*
 * Fills and handles the peg solitaire part of a board menu: a launch button plus one button per
 * layout. Picking a layout only records it as pending in the session and redraws the menu.
 * Launching writes it to the frame, swaps in that layout's board image when the file exists,
 * resets the game and respawns the pegs, then closes the inventory. Everywhere here, a pending
 * layout takes precedence over the stored one.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class PegSolitaireMenu {
    private PegSolitaireMenu() {}

    public static void populateMenu(Inventory inventory, BoardMenu.Session session) {
        inventory.setItem(BoardMenu.SLOT_LAUNCH, MenuItems.createLaunchItem());
        addLayoutButtons(inventory, session);
    }

    public static void onClick(JavaPlugin plugin, Player player, BoardMenu.Session session, int slot) {
        // Any other slot is treated as a layout pick. Slots with no mapped layout are ignored in
        // selectLayout.
        if (slot == BoardMenu.SLOT_LAUNCH) {
            applyLayout(plugin, player, session);
        } else {
            selectLayout(plugin, player, session, slot);
        }
    }

    static void applyLayout(JavaPlugin plugin, Player player, BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();

        // Pending choice first, then the stored layout, which defaults to "English".
        String pegLayout = session.pendingPegLayout != null ? session.pendingPegLayout : getStoredLayout(pdc);
        pdc.set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, pegLayout);

        session.folderPath = "Images/Board/Peg Solitaire/" + pegLayout;

        Main.resetBoardState(session.frame);
        try {
            java.io.File imageFile = new java.io.File(plugin.getDataFolder(),
                    "Images/Board/Peg Solitaire/" + pegLayout + "/Default.png");
            // If the layout has no Default.png, the frame keeps its current item and image keys,
            // but the game below is still reset.
            if (imageFile.exists()) {
                org.bukkit.inventory.ItemStack mapItem = BoardFrame.loadMapItem(session.frame.getWorld(), imageFile);
                session.frame.setItem(mapItem, false);
                pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
                pdc.set(Main.BOARD_FOLDER_KEY, PersistentDataType.STRING,
                        "Images/Board/Peg Solitaire/" + pegLayout);
                // The map id is stored only when one can be read from the item.
                Integer mapId = BoardFrame.getMapId(mapItem);
                if (mapId != null) {
                    pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mapId);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load peg solitaire board on launch: " + e.getMessage());
        }

        // getOrCreate may first load stale state for a new frame. resetBoard then replaces it with
        // a fresh board.
        PegSolitaireGame game = PegSolitaireGame.getOrCreate(session.frame);
        game.resetBoard(pegLayout);
        PegSolitaireBoard.storeLayout(plugin, session.frame, pegLayout, "Default.png");
        // Saves before spawning pawns so the stored cells and the entities match the fresh board.
        game.saveState(session.frame);
        game.refreshPawns(plugin, session.frame);
        // Keeps the launched layout pending so a reopened menu shows it as selected.
        session.pendingPegLayout = pegLayout;

        player.closeInventory();
    }

    public static String getStoredLayout(PersistentDataContainer pdc) {
        String layout = pdc.get(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING);
        return layout != null ? layout : "English";
    }

    private static void addLayoutButtons(Inventory inventory, BoardMenu.Session session) {
        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        String selected = session.pendingPegLayout != null ? session.pendingPegLayout : getStoredLayout(pdc);
        int slot = BoardMenu.SLOT_CONTENT_START;
        // Buttons fill consecutive slots from SLOT_CONTENT_START in LAYOUTS order. slotValues maps
        // each slot back to its layout name for selectLayout.
        for (String layout : PegSolitaireBoard.LAYOUTS) {
            boolean sel = layout.equals(selected);
            String label = Messages.getPlain("menu.layoutBoard", "layout", layout);
            inventory.setItem(slot, sel
                    ? BoardMenu.createGlowItem(Material.FILLED_MAP, ChatColor.GREEN + label)
                    : BoardMenu.createItem(Material.MAP, ChatColor.WHITE + label, null));
            session.slotValues.put(slot, layout);
            slot++;
        }
    }

    private static void selectLayout(JavaPlugin plugin, Player player, BoardMenu.Session session, int slot) {
        String layout = session.slotValues.get(slot);
        if (layout == null) {
            return;
        }

        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        String selected = session.pendingPegLayout != null ? session.pendingPegLayout : getStoredLayout(pdc);
        // Clicking the already selected layout does nothing, so there is no redraw.
        if (layout.equals(selected)) {
            return;
        }

        session.pendingPegLayout = layout;
        BoardMenu.renderMenu(plugin, player, session);
    }
}
