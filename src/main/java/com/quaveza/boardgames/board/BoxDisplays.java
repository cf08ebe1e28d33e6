/*
 * Tears down placed boards and Board-Game Box frames and finds the entities that belong to them,
 * going by keys in each entity's persistent data. A frame is a board if it has a board type or a
 * box key. A display belongs to a board when one of its board-id keys holds that frame's UUID as a
 * string. clearBoard removes a board's registration, its displays and then its game state, while
 * the world and radius sweeps remove every tagged display they find and return the count.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;
import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.DraughtsGame;
import com.quaveza.boardgames.LudoGame;
import com.quaveza.boardgames.Main;
import com.quaveza.boardgames.ReversiGame;
import com.quaveza.boardgames.YachtGame;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Static lifecycle helpers for Board-Game Box frames and supporting display entities. */
public final class BoxDisplays {
    private BoxDisplays() {}

    /**
     * Null or invalid frames are ignored. Menu sessions and the location's registry entry are
     * cleared first; a frame with a box key is removed through BoxRenderer by that key, and any
     * other frame is removed directly.
     */
    public static void removeBox(ItemFrame frame) {
        if (frame == null || !frame.isValid()) return;
        BoardMenu.clearSessionsFor(frame);
        FrameRegistry.unregister(frame.getLocation());
        String boxKey = frame.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
        if (boxKey != null) BoxRenderer.removeBox(frame.getWorld(), boxKey);
        else frame.remove();
    }

    public static boolean isBoxDisplay(ItemFrame frame) {
        return frame.getPersistentDataContainer().has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
    }

    public static boolean isBoardFrame(ItemFrame frame) {
        PersistentDataContainer data = frame.getPersistentDataContainer();
        return data.has(Main.BOARD_TYPE_KEY, PersistentDataType.STRING)
                || data.has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
    }

    /**
     * A box frame only has its box parts removed. A frame with neither key has only its menu
     * sessions cleared.
     */
    public static void clearBoard(ItemFrame frame) {
        BoardMenu.clearSessionsFor(frame);
        String boxKey = frame.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
        if (boxKey != null) { BoxRenderer.removeBoxParts(frame.getWorld(), boxKey, frame); return; }
        String type = frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        if (type == null) return;

        Main.unregisterBoard(frame);
        removeBoardDisplaysForBoard(frame);
        discardGame(frame, type);
    }

    /**
     * Chooses the game by type string. Each game except chess clears or disposes its pieces before
     * its state is discarded by frame UUID; an unknown type does nothing.
     */
    static void discardGame(ItemFrame frame, String type) {
        if ("tictactoe".equals(type))      { TicTacToeGame.forFrame(frame).clearPawns(); TicTacToeGame.discard(frame.getUniqueId()); }
        else if ("chess".equals(type))      { ChessGame.discard(frame.getUniqueId()); }
        else if ("draughts".equals(type))   { DraughtsGame.getForFrame(frame).clearDisplays(); DraughtsGame.removeGame(frame.getUniqueId()); }
        else if ("reversi".equals(type))    { ReversiGame.forFrame(frame).clearDisplays(); ReversiGame.removeGame(frame.getUniqueId()); }
        else if ("ludo".equals(type))       { LudoGame.getForFrame(frame).clearDisplays(); LudoGame.removeGame(frame.getUniqueId()); }
        else if ("yacht".equals(type))      { YachtGame.forFrame(frame).dispose(); YachtGame.removeGame(frame.getUniqueId()); }
        else if ("pegsolitaire".equals(type)){ PegSolitaireGame.getOrCreate(frame).removePawns(); PegSolitaireGame.removeGame(frame.getUniqueId()); }
    }

    public static void removeBoardDisplaysForBoard(ItemFrame frame) {
        String boardId = frame.getUniqueId().toString();
        for (Entity entity : frame.getWorld().getEntities()) {
            // The frame itself is skipped even if it carries a matching id.
            if (entity.getUniqueId().equals(frame.getUniqueId())) continue;
            if (isDisplayOfBoard(entity, boardId)) entity.remove();
        }
    }

    static int removeBoardDisplays(World world) {
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            // Only Display entities are removed and counted, so tagged item frames are left to the
            // frame-removal path.
            if (!(entity instanceof Display) || !isBoardEntity(entity)) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }

    static int removeBoardDisplaysNear(Location center, double radius) {
        // A null center or world returns 0 without scanning.
        if (center == null || center.getWorld() == null) return 0;
        int removed = 0;
        // Squared distances are compared: with radius 2.0, displays up to a squared distance of 4
        // are removed, including ones exactly 2 blocks away.
        double radiusSq = radius * radius;
        for (Entity entity : center.getWorld().getEntities()) {
            if (!(entity instanceof Display) || !isBoardEntity(entity)) continue;
            if (entity.getLocation().distanceSquared(center) <= radiusSq) { entity.remove(); removed++; }
        }
        return removed;
    }

    private static boolean isDisplayOfBoard(Entity entity, String boardId) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        // get returns null for an absent key, and boardId.equals(null) is false, so missing keys
        // never match.
        return boardId.equals(data.get(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING))
                || boardId.equals(data.get(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING))
                || boardId.equals(data.get(Main.LUDO_DICE_BOARD_ID_KEY, PersistentDataType.STRING));
    }

    /**
     * Unlike isDisplayOfBoard, any value under these keys counts, and the box key is included, so
     * box displays are swept too.
     */
    private static boolean isBoardEntity(Entity entity) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        return data.has(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING)
                || data.has(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING)
                || data.has(Main.LUDO_DICE_BOARD_ID_KEY, PersistentDataType.STRING)
                || data.has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
    }
}
