/*
 * Keeps a small persisted state in static fields: a flag for whether assets were set up and a map
 * from string keys to integers. initialize must run first to point at the file and load it,
 * creating the file when absent. Every change afterwards rewrites the whole file at once. A file
 * that cannot be read or fails its header checks is replaced by a fresh one holding defaults, with
 * a warning logged.
 */
package com.quaveza.boardgames.board;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server-side plugin data state.
 *
 * Its binary file lives at system/boardgames.dat in the plugin data folder.
 * It stores whether the assets were initialized and a map index.
 */
public final class MapIndexStore {
    /**
     * readFile rejects a file whose first int differs, and VERSION must match exactly; any
     * mismatch makes the store rebuild.
     */
    private static final int MAGIC = 0x42474454; // "BGDT"
    private static final int VERSION = 1;
    private static final String DATA_FILE = "system/boardgames.dat";

    private static File dataFile;
    private static boolean assetsInitialized;
    private static final Map<String, Integer> mapIndex = new HashMap<>();

    private MapIndexStore() {
    }

    public static void initialize(JavaPlugin plugin) {
        dataFile = new File(plugin.getDataFolder(), DATA_FILE);
        // State is reset before loading, so calling initialize again does not merge old entries
        // into new ones.
        assetsInitialized = false;
        mapIndex.clear();
        if (dataFile.exists()) {
            readFile(plugin);
        } else {
            writeFile(plugin);
        }
    }

    public static boolean isAssetsInitialized() {
        return assetsInitialized;
    }

    public static void setAssetsInitialized(JavaPlugin plugin, boolean initialized) {
        assetsInitialized = initialized;
        writeFile(plugin);
    }

    /**
     * Returns a copy, so callers can edit it and hand it back through replaceMapIndex, which
     * writes it to disk.
     */
    static Map<String, Integer> copyMapIndex() {
        return new HashMap<>(mapIndex);
    }

    static void replaceMapIndex(JavaPlugin plugin, Map<String, Integer> values) {
        mapIndex.clear();
        mapIndex.putAll(values);
        writeFile(plugin);
    }

    private static void readFile(JavaPlugin plugin) {
        try (DataInputStream input = new DataInputStream(new FileInputStream(dataFile))) {
            int magic = input.readInt();
            if (magic != MAGIC) {
                throw new IllegalArgumentException("bad magic");
            }
            int version = input.readInt();
            if (version != VERSION) {
                throw new IllegalArgumentException("unsupported version " + version);
            }
            assetsInitialized = input.readBoolean();
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                // Layout: magic, version, flag, entry count, then each entry as a modified UTF-8
                // string and an int; a file cut short throws EOFException here and falls into the
                // rebuild.
                mapIndex.put(input.readUTF(), input.readInt());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load boardgames.dat, rebuilding plugin data state: " + e.getMessage());
            // Entries read before the failure are dropped too, so a partial file never yields a
            // partial map.
            assetsInitialized = false;
            mapIndex.clear();
            writeFile(plugin);
        }
    }

    private static void writeFile(JavaPlugin plugin) {
        try {
            // dataFile is set here as well, so a write before initialize still goes to the same
            // path.
            if (dataFile == null) {
                dataFile = new File(plugin.getDataFolder(), DATA_FILE);
            }
            File parent = dataFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            try (DataOutputStream output = new DataOutputStream(new FileOutputStream(dataFile))) {
                output.writeInt(MAGIC);
                output.writeInt(VERSION);
                output.writeBoolean(assetsInitialized);
                output.writeInt(mapIndex.size());
                for (Map.Entry<String, Integer> entry : mapIndex.entrySet()) {
                    output.writeUTF(entry.getKey());
                    output.writeInt(entry.getValue());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save boardgames.dat: " + e.getMessage());
        }
    }
}
