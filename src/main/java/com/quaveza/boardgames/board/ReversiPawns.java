package com.quaveza.boardgames.board;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reversi spawner that places no pieces; it also offers
 * {@link #hasPawnImages} to check whether a pawn set is present.
 */
class ReversiPawns implements PieceSpawner {

    @Override
    public List<Entity> spawnPieces(JavaPlugin plugin, ItemFrame frame,
                                     int x, int y, int cols, int rows, char piece) {
        // This spawner never places entities and always returns an empty list.
        return List.of();
    }

    /** Returns true if Images/Pawn/Reversi/{imageSet}/White.svg and Black.svg exist. */
    static boolean hasPawnImages(JavaPlugin plugin, String imageSet) {
        // Both colors must be present. Each one may come from the bundled resources or the data
        // folder.
        for (String color : new String[]{"White", "Black"}) {
            String path = "Images/Pawn/Reversi/" + imageSet + "/" + color + ".svg";
            if (plugin.getClass().getClassLoader().getResource(path) != null) continue;
            if (new File(plugin.getDataFolder(), path).exists()) continue;
            return false;
        }
        return true;
    }
}
