/*
 * Locates the per-colour SVG images of a Ludo pawn set under Images/Pawn/Ludo/<set>: it checks the
 * data folder for a full set and builds relative paths to single images.
 */
package com.quaveza.boardgames.board;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class PawnImages {
    private PawnImages() {
    }

    public static boolean hasPawnSet(JavaPlugin plugin, String pawnSet) {
        File folder = new File(plugin.getDataFolder(), "Images/Pawn/Ludo/" + pawnSet);
        return new File(folder, "Red.svg").exists()
                && new File(folder, "Green.svg").exists()
                && new File(folder, "Blue.svg").exists()
                && new File(folder, "Yellow.svg").exists();
    }

    public static String pawnImagePath(String pawnSet, char marker) {
        String fileName = switch (marker) {
            case 'R' -> "Red";
            case 'G' -> "Green";
            case 'B' -> "Blue";
            case 'Y' -> "Yellow";
            // Markers other than R, G, B and Y fall back to the red image.
            default -> "Red";
        };
        return "Images/Pawn/Ludo/" + pawnSet + "/" + fileName + ".svg";
    }
}
