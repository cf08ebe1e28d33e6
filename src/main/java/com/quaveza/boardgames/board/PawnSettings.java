/*
 * Reads a pawn thickness from <folder>/pawn.properties, preferring the data-folder copy and asking
 * AssetRestorer to restore it when absent, otherwise using the jar resource. A missing file, read
 * error, missing key or bad number all give the caller's fallback.
 */
package com.quaveza.boardgames.board;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.bukkit.plugin.java.JavaPlugin;

public final class PawnSettings {
    private PawnSettings() {
    }

    public static float loadThickness(JavaPlugin plugin, String resourceFolder, float fallback) {
        String resourcePath = resourceFolder + "/pawn.properties";
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            AssetRestorer.restoreAsset(plugin, resourcePath);
        }
        // Checked again because the restore attempt may or may not have created the file.
        if (file.exists()) {
            return loadThicknessFromFile(file, fallback);
        }
        try (InputStream input = plugin.getResource(resourcePath)) {
            if (input != null) {
                return loadThicknessFromStream(input, fallback);
            }
        } catch (IOException ignored) {
        }
        return fallback;
    }

    private static float loadThicknessFromFile(File file, float fallback) {
        try (InputStream input = new FileInputStream(file)) {
            return loadThicknessFromStream(input, fallback);
        } catch (IOException ignored) {
            return fallback;
        }
    }

    private static float loadThicknessFromStream(InputStream input, float fallback) throws IOException {
        Properties props = new Properties();
        props.load(input);
        // A missing key, or text like "thick" that Float.parseFloat rejects, returns the fallback,
        // while " 0.25 " is trimmed and gives 0.25f.
        String raw = props.getProperty("thickness");
        if (raw == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
