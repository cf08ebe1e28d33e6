/*
 * Reports whether a peg pawn set of the given name exists, by checking for its marble.svg under
 * the plugin's data folder.
 */
package com.quaveza.boardgames.board;

import org.bukkit.plugin.java.JavaPlugin;

public final class PegPawnAssets {
    private PegPawnAssets() {}

    static boolean hasPawnSet(JavaPlugin plugin, String setName) {
        java.io.File folder = new java.io.File(plugin.getDataFolder(), "Images/Pawn/Peg Solitaire/" + setName);
        return new java.io.File(folder, "marble.svg").exists();
    }
}
