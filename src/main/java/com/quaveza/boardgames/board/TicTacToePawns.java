/*
 * Spawns the SVG pawn for one Tic-Tac-Toe cell, looking for PAWN_FOLDER/set/piece.svg, where the
 * set name is read from the frame and piece is the cell's symbol. A file counts as present if it
 * exists as a classpath resource or under the plugin's data folder. When the chosen set has no
 * file for that piece, the frame's set is switched to "Default" and the pawn is spawned from the
 * default set.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

class TicTacToePawns implements PieceSpawner {

    @Override
    public List<Entity> spawnPieces(JavaPlugin plugin, ItemFrame frame,
                                     int x, int y, int cols, int rows, char piece) {
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        String pawnSet = pdc.get(Main.TTT_PAWN_SET_KEY, PersistentDataType.STRING);
        // A missing or blank set name means the default set.
        if (pawnSet == null || pawnSet.isBlank()) pawnSet = "Default";

        String path = TicTacToeBoard.PAWN_FOLDER + "/" + pawnSet + "/" + piece + ".svg";
        boolean exists = hasPawnFiles(plugin, path);

        if (exists) {
            // Thickness is read from the chosen set's folder with 1.0f passed as the default.
            float thickness = PawnSettings.loadThickness(plugin, TicTacToeBoard.PAWN_FOLDER + "/" + pawnSet, 1.0f);
            return SvgPawnSpawner.spawnPawn(plugin, frame, x, y, cols, rows, path, 0, false, thickness);
        }

        // Selected set is missing: fall back to the default set and remember it
        pdc.set(Main.TTT_PAWN_SET_KEY, PersistentDataType.STRING, "Default");
        // Thickness comes from the default set's folder, matching the set actually used.
        float defaultThickness = PawnSettings.loadThickness(plugin, TicTacToeBoard.PAWN_FOLDER + "/Default", 1.0f);
        return SvgPawnSpawner.spawnPawn(plugin, frame, x, y, cols, rows,
                TicTacToeBoard.PAWN_FOLDER + "/Default/" + piece + ".svg", 0, false, defaultThickness);
    }

    private static boolean hasPawnFiles(JavaPlugin plugin, String path) {
        // Resources bundled with the plugin are checked first, then files in the data folder.
        if (plugin.getClass().getClassLoader().getResource(path) != null) return true;
        File file = new File(plugin.getDataFolder(), path);
        return file.exists();
    }
}
