/*
 * Spawns the entities for one piece at a grid cell of a framed board; forGame picks the
 * implementation for a game key and returns null for any other key, so callers must check.
 */
package com.quaveza.boardgames.board;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.plugin.java.JavaPlugin;

@FunctionalInterface
public interface PieceSpawner {
    List<Entity> spawnPieces(JavaPlugin plugin, ItemFrame frame, int x, int y, int cols, int rows, char piece);

    static PieceSpawner forGame(String game) {
        return switch (game) {
            case "tictactoe" -> new TicTacToePawns();
            case "chess" -> new PawnSetChecker();
            case "draughts" -> new DraughtsPawns();
            default -> null;
        };
    }

    static boolean isChess(String game) {
        return "chess".equals(game);
    }
}
