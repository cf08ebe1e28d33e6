package com.quaveza.boardgames.board;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A {@link PieceSpawner} that spawns nothing.
 */
class DraughtsPawns implements PieceSpawner {

    /**
     * Returns an immutable empty list, so callers cannot add pieces to it.
     */
    @Override
    public List<Entity> spawnPieces(JavaPlugin plugin, ItemFrame frame,
                                    int x, int y,
                                    int cols, int rows,
                                    char piece) {
        return List.of();
    }

    /**
     * Checks whether both the white and black draughts pawn images of the given style
     * exist, either bundled with the plugin or in its data folder.
     */
    static boolean hasPawnImages(JavaPlugin plugin, String pawnStyle) {
        // Both colors must be present; one missing color makes the whole style unavailable.
        String[] colors = {"White", "Black"};
        for (String color : colors) {
            String path = "Images/Pawn/Draughts/" + pawnStyle
                    + "/" + color + ".svg";
            // A file counts when it is bundled as a resource or present in the data folder.
            if (plugin.getClass().getClassLoader().getResource(path) == null
                    && !new File(plugin.getDataFolder(), path).exists()) {
                return false;
            }
        }
        return true;
    }
}
