/*
 * Reads a border width in pixels for a board image from folder/border.properties, using the image
 * file name without its extension as the key. The data-folder file is tried first
 * (AssetRestorer.restoreAsset is called when it is missing), then the JAR resource with the same
 * path. A missing file, missing key, unparsable value or I/O error returns the caller's fallback.
 */
package com.quaveza.boardgames.board;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.bukkit.plugin.java.JavaPlugin;

public final class BorderConfig {
 
    private BorderConfig() {}
 
    public static int getBorderWidth(JavaPlugin plugin, String folder,
                                     String imageFilename, int fallback) {
        String key  = stripExtension(imageFilename);
        String path = folder + "/border.properties";
        File   file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            AssetRestorer.restoreAsset(plugin, path);
        }
        // Once the data-folder file exists, the JAR copy is never consulted, even when the key is
        // absent there.
        if (file.exists()) {
            return readBorderFromFile(file, key, fallback);
        }
        try (InputStream is = plugin.getResource(path)) {
            if (is != null) {
                return readBorderFromStream(is, key, fallback);
            }
        } catch (IOException ignored) {}
        return fallback;
    }
 
    private static int readBorderFromFile(File f, String key, int fallback) {
        try (InputStream is = new FileInputStream(f)) {
            return readBorderFromStream(is, key, fallback);
        } catch (IOException e) {
            return fallback;
        }
    }
 
    private static int readBorderFromStream(InputStream is, String key, int fallback)
            throws IOException {
        Properties props = new Properties();
        props.load(is);
        String val = props.getProperty(key);
        if (val == null) return fallback;
        try {
            // Surrounding spaces are trimmed; any integer, negative ones included, is returned as
            // written.
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
 
    /** {@code "Default.png"} → {@code "Default"}. */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last dot is cut, so "a.b.png" gives "a.b"; a name without a dot is returned
        // unchanged.
        return dot >= 0 ? name.substring(0, dot) : name;
    }
}
