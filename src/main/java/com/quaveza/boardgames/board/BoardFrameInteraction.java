/*
 * Routes a player's use of an item frame. Frames with no stored board type are left alone. For
 * board frames the event is cancelled, and a player refused by the feature check gets nothing
 * more. A sneaking player gets the board menu for the frame's stored folder, and anyone else gets
 * the game for the frame's type.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.Main;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class BoardFrameInteraction {

    private final Main plugin;

    public BoardFrameInteraction(Main plugin) {
        this.plugin = plugin;
    }

    public void handleInteraction(Cancellable event, Player player, ItemFrame frame) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String type = pdc.get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        // Returning before the cancel leaves ordinary item frames to default handling.
        if (type == null) {
            return;
        }

        // Cancelled before the access check, so a refused player still cannot act on the board
        // frame in the default way.
        event.setCancelled(true);
        if (!FeatureFlags.checkAccess(player, type)) {
            return;
        }
        // Sneak-use opens the menu instead of the game; with no stored folder it does nothing at
        // all.
        if (player.isSneaking()) {
            String folder = pdc.get(Main.BOARD_FOLDER_KEY, PersistentDataType.STRING);
            if (folder != null) {
                BoardMenu.openSession(plugin, player, frame, folder);
            }
            return;
        }

        // A type not listed here leaves the event cancelled with nothing opened.
        if ("chess".equals(type)) {
            plugin.openChessGame(player, frame);
        } else if ("tictactoe".equals(type)) {
            plugin.openTicTacToeGame(player, frame);
        } else if ("draughts".equals(type)) {
            plugin.openDraughtsGame(player, frame);
        } else if ("reversi".equals(type)) {
            plugin.openReversiGame(player, frame);
        } else if ("ludo".equals(type)) {
            plugin.openLudoGame(player, frame);
        } else if ("yacht".equals(type)) {
            plugin.openYachtGame(player, frame);
        } else if ("pegsolitaire".equals(type)) {
            plugin.openPegSolitaireGame(player, frame);
        }
    }
}
