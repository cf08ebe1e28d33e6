/*
 * Checks whether a chess piece image set exists: each of the twelve required SVGs must be found
 * either as a classpath resource or as a file in the data folder. As a PieceSpawner it spawns no
 * entities.
 */
package com.quaveza.boardgames.board;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.plugin.java.JavaPlugin;

class PawnSetChecker implements PieceSpawner {

    /** Piece images that a chess pawn set must provide. */
    static final String[] REQUIRED_SVGS = {
        "PawnW", "PawnB", "RookW", "RookB",
        "KnightW", "KnightB", "BishopW", "BishopB",
        "QueenW", "QueenB", "KingW", "KingB"
    };

    @Override
    public List<Entity> spawnPieces(JavaPlugin plugin, ItemFrame frame, int x, int y,
                                     int cols, int rows, char piece) {
        return List.of();
    }

    static boolean hasPawnSet(JavaPlugin plugin, String folderName) {
        for (String piece : REQUIRED_SVGS) {
            // For example, folder "Classic" and piece "PawnW" give
            // "Images/Pawn/Chess/Classic/PawnW.svg".
            String resourcePath = ChessBoard.PAWN_FOLDER + "/" + folderName + "/" + piece + ".svg";
            if (plugin.getClass().getClassLoader().getResource(resourcePath) == null
                    && !new File(plugin.getDataFolder(), resourcePath).exists())
                return false;
        }
        return true;
    }
}
