/*
 * Tests the plug-in's own files in its data folder. settings.properties is written with defaults,
 * survives toggles and a reload, and is read leniently after hand edits. AssetRestorer refuses any
 * path that leaves the data folder and puts back only missing default assets from the jar.
 * MapIndexStore reads back the boardgames.dat index it writes, and rewrites a damaged file as an
 * empty index. A restart with an unreadable index copies the default images again.
 */
package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The plug-in's own files in its data folder: settings, restored assets and the map index. */
class SettingsAndStorageTest {
    /**
     * A default board image that is bundled in the jar and copied out on start.
     */
    private static final String CHESS_IMAGE = "Images/Board/Chess/Default.png";

    @TempDir
    Path dir;
    private Host host;
    private JavaPlugin plugin;
    private Path data;

    @BeforeEach
    void start() {
        host = Host.start(dir);
        plugin = host.plugin();
        data = plugin.getDataFolder().toPath();
    }

    @Test
    void settingsAreWrittenWithDefaultsAndReadBack() throws IOException {
        // Startup has already written this file with its defaults.
        Path file = data.resolve("system/settings.properties");
        List<String> defaults = Files.readAllLines(file);
        assertTrue(defaults.containsAll(List.of("language=en", "commands.give.players=true", "commands.delete.players=false",
                "commands.help.players=true", "commands.settings.players=false", "craft.enabled=true",
                "players.canRemoveBoards=true", "players.canChangeGame=true")), defaults.toString());

        PluginSettings settings = new PluginSettings(plugin);
        settings.load();
        settings.toggleGiveForPlayers();
        settings.toggleDeleteForPlayers();
        settings.toggleCraftEnabled();
        settings.togglePlayersCanChangeGame();
        // The language is given in upper case and read back in lower case.
        settings.setLanguage("DE");
        // A second instance loads from the file, so every value checked below went through disk.
        PluginSettings read = new PluginSettings(plugin);
        read.load();
        assertEquals("de", read.getLanguage());
        assertFalse(read.isGiveForPlayers());
        assertTrue(read.isDeleteForPlayers());
        // Keys that were never toggled keep their defaults after the reload.
        assertTrue(read.isHelpForPlayers());
        assertFalse(read.isSettingsForPlayers());
        assertFalse(read.isCraftEnabled());
        assertTrue(read.isPlayersCanRemoveBoards());
        assertFalse(read.isPlayersCanChangeGame());

        // A hand-edited file: unknown language, missing keys keep their defaults
        Files.writeString(file, "language=klingon\ncommands.settings.players=TRUE\nplayers.canRemoveBoards=no\n");
        PluginSettings edited = new PluginSettings(plugin);
        edited.load();
        assertEquals("en", edited.getLanguage());
        assertTrue(edited.isSettingsForPlayers());
        assertFalse(edited.isPlayersCanRemoveBoards());
        assertTrue(edited.isGiveForPlayers());
        assertFalse(edited.isDeleteForPlayers());
        assertTrue(edited.isCraftEnabled());
    }

    @Test
    void assetsAreRestoredOnlyInsideTheDataFolder() throws IOException {
        // Files outside the data folder that a climbing path would reach
        Path sibling = data.resolveSibling("Images/Board/Chess/Default.png");
        Path outside = data.resolveSibling("outside.txt");
        Path absolute = dir.resolve("elsewhere/Default/evil.svg");
        for (Path p : List.of(sibling, outside, absolute)) {
            Files.createDirectories(p.getParent());
            Files.writeString(p, "not an asset");
        }
        // Forward-slash climbs, backslash climbs, an absolute path and a deep climb from a pawn
        // folder must all be refused.
        for (String climbing : List.of("Images/Board/../../../Images/Board/Chess/Default.png", "Images/Dice/../../../outside.txt",
                "Images\\Box\\..\\..\\..\\outside.txt", absolute.toString(), "Images/Pawn/Chess/Default/../../../../../outside.txt")) {
            assertFalse(AssetRestorer.restoreAsset(plugin, climbing), climbing);
        }

        // A missing default comes back from the jar; a changed one is kept
        Path image = data.resolve(CHESS_IMAGE);
        Files.delete(image);
        assertTrue(AssetRestorer.restoreAsset(plugin, CHESS_IMAGE));
        try (InputStream bundled = plugin.getResource(CHESS_IMAGE)) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(image));
        }
        Files.writeString(image, "owner's own");
        // A changed default counts as present: the call returns true and leaves the owner's
        // content alone.
        assertTrue(AssetRestorer.restoreAsset(plugin, CHESS_IMAGE));
        assertEquals("owner's own", Files.readString(image));

        // Only defaults are restored, even when the jar has the file
        Path messages = data.resolve("system/messages.json");
        Files.delete(messages);
        // messages.json is in the jar but is not a default asset, so it is neither restored nor
        // created.
        assertFalse(AssetRestorer.restoreAsset(plugin, "system/messages.json"));
        assertFalse(Files.exists(messages));
    }

    /**
     * Writes a magic value, a version, an assets flag and an entry count; only one entry ever
     * follows, so a count above 1 claims entries that are not there.
     */
    private static byte[] header(int magic, int version, boolean assets, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(magic);
            out.writeInt(version);
            out.writeBoolean(assets);
            out.writeInt(count);
            if (count > 0) {
                out.writeUTF("file:a.png#rot=0");
                out.writeInt(7);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void aDamagedMapIndexIsRebuilt() throws IOException {
        Path file = data.resolve("system/boardgames.dat");
        // The startup run already left the index initialised.
        assertTrue(MapIndexStore.isAssetsInitialized());
        MapIndexStore.replaceMapIndex(plugin, Map.of("file:b.png#rot=1", 3, "file:c.png#rot=0", 9));
        // Initialising again reads the replaced map back from disk unchanged.
        MapIndexStore.initialize(plugin);
        assertEquals(Map.of("file:b.png#rot=1", 3, "file:c.png#rot=0", 9), MapIndexStore.copyMapIndex());
        assertTrue(MapIndexStore.isAssetsInitialized());

        // A good file: version 1, assets flag set, one entry.
        byte[] good = header(0x42474454, 1, true, 1);
        // Five damaged files: garbage bytes, an unknown version 2, a count of 3 with only one
        // entry, a file cut short by 2 bytes, and an empty file.
        byte[][] damaged = {"garbage".getBytes(), header(0x42474454, 2, true, 1), header(0x42474454, 1, true, 3),
                java.util.Arrays.copyOf(good, good.length - 2), new byte[0]};
        for (byte[] bytes : damaged) {
            Files.write(file, bytes);
            MapIndexStore.initialize(plugin);
            // A damaged file leaves the store uninitialised with an empty map, never with part of
            // the entries.
            assertFalse(MapIndexStore.isAssetsInitialized());
            assertEquals(Map.of(), MapIndexStore.copyMapIndex(), "no half-read entries");
            // The file is rewritten as a bare header: version 1, assets flag off, zero entries,
            // and nothing after it.
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                assertEquals(0x42474454, in.readInt());
                assertEquals(1, in.readInt());
                assertFalse(in.readBoolean());
                assertEquals(0, in.readInt());
                assertEquals(-1, in.read(), "the file is rewritten whole");
            }
        }
        Files.write(file, good);
        MapIndexStore.initialize(plugin);
        // Once the good file is back, its single entry is read.
        assertEquals(Map.of("file:a.png#rot=0", 7), MapIndexStore.copyMapIndex());
    }

    @Test
    void aLostIndexCopiesTheDefaultImagesAgain() throws IOException {
        Path image = data.resolve(CHESS_IMAGE);
        Files.delete(image);
        // Three bytes cannot be a valid index, so the restart finds it damaged and copies the
        // missing default image again.
        Files.write(data.resolve("system/boardgames.dat"), new byte[]{1, 2, 3});
        host.restart();
        assertTrue(Files.exists(image));
        assertTrue(host.server().getUncaughtErrors().isEmpty());
    }
}
