/*
 * Copies a bundled resource from the plugin JAR into the plugin's data folder when the file there
 * is missing, but only for paths that pass an allow-list of dice, box, default and board border
 * patterns. Backslashes are turned into forward slashes before any check. The resolved target must
 * stay inside the data folder, and a file that already exists counts as success and is left
 * untouched.
 */
package com.quaveza.boardgames.board;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Restores missing bundled assets from the plugin JAR into the data folder.
 * Only dice, box, default and board border resources are restored.
 */
public final class AssetRestorer {

    private AssetRestorer() {}

    /**
     * Returns true when the asset already exists or was just copied, and false on null or blank
     * input, a path outside the allow-list, a path that resolves outside the data folder, a
     * resource absent from the JAR, or an I/O error; for example "Images\Dice\1.png" is checked
     * and copied as "Images/Dice/1.png".
     */
    public static boolean restoreAsset(JavaPlugin plugin, String assetPath) {
        if (plugin == null || assetPath == null || assetPath.isBlank()) return false;

        String normalizedPath = toForwardSlashes(assetPath);
        if (!isRestorableAsset(normalizedPath)) return false;

        Path dataRoot = plugin.getDataFolder().toPath().normalize();
        Path target = dataRoot.resolve(normalizedPath).normalize();
        // The allow-list only tests prefixes and substrings, so a path such as
        // "Images/Dice/../../../x" passes it; after normalize() that target lies above the data
        // folder and is rejected here.
        if (!target.startsWith(dataRoot)) return false;
        if (Files.exists(target)) return true;

        try (InputStream resource = plugin.getResource(normalizedPath)) {
            if (resource == null) return false;
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING keeps the copy from failing if the file appears between the exists
            // check above and this call.
            Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Restored missing default asset: " + normalizedPath);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to restore missing default asset "
                    + normalizedPath + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean isRestorableAsset(String assetPath) {
        String normalizedPath = toForwardSlashes(assetPath);
        // Expects a non-null path. Because && binds tighter than ||, each of the last two clauses
        // needs both the Images/Board/ prefix and its suffix, while "/Default/" matches anywhere
        // in the path, under any top folder.
        return normalizedPath.startsWith("Images/Dice/")
                || normalizedPath.startsWith("Images/Box/")
                || normalizedPath.contains("/Default/")
                || normalizedPath.startsWith("Images/Board/") && normalizedPath.endsWith("/Default.png")
                || normalizedPath.startsWith("Images/Board/") && normalizedPath.endsWith("/border.properties");
    }

    private static String toForwardSlashes(String assetPath) {
        return assetPath.replace('\\', '/');
    }
}
