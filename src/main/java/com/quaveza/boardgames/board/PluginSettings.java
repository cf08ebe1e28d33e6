/*
 * Holds eight plugin settings in memory with built-in defaults and keeps them in
 * system/settings.properties. load reads the file once, or writes the defaults when it is missing.
 * Each setter or toggle then changes one field and saves every field at once. A key missing from
 * the file keeps the field's current value.
 */
package com.quaveza.boardgames.board;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSettings {
    private static final String FILE_NAME = "system/settings.properties";

    private final JavaPlugin plugin;
    /**
     * These defaults are what load writes out when the file does not exist, and what stays in
     * place for any key the file lacks.
     */
    private String language = "en";
    private boolean giveForPlayers = true;
    private boolean deleteForPlayers = false;
    private boolean helpForPlayers = true;
    private boolean settingsForPlayers = false;
    private boolean craftEnabled = true;
    private boolean playersCanRemoveBoards = true;
    private boolean playersCanChangeGame = true;

    public PluginSettings(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before the getters reflect the file; until then they return the defaults.
     */
    public void load() {
        Path file = plugin.getDataFolder().toPath().resolve(FILE_NAME);
        if (!Files.exists(file)) {
            save();
            return;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            // The language passes through Messages.normalizeLanguage, so the field may hold a
            // different text than the file.
            language = normalizeLanguage(properties.getProperty("language", language));
            giveForPlayers = readBoolean(properties, "commands.give.players", giveForPlayers);
            deleteForPlayers = readBoolean(properties, "commands.delete.players", deleteForPlayers);
            helpForPlayers = readBoolean(properties, "commands.help.players", helpForPlayers);
            settingsForPlayers = readBoolean(properties, "commands.settings.players", settingsForPlayers);
            craftEnabled = readBoolean(properties, "craft.enabled", craftEnabled);
            playersCanRemoveBoards = readBoolean(properties, "players.canRemoveBoards", playersCanRemoveBoards);
            playersCanChangeGame = readBoolean(properties, "players.canChangeGame", playersCanChangeGame);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load " + FILE_NAME + ": " + e.getMessage());
        }
    }

    /**
     * Writes the file itself line by line in a fixed order, creating the system folder first; a
     * failure is only logged and the in-memory values stay changed.
     */
    void save() {
        Path file = plugin.getDataFolder().toPath().resolve(FILE_NAME);
        Properties properties = new Properties();
        properties.setProperty("language", language);
        properties.setProperty("commands.give.players", Boolean.toString(giveForPlayers));
        properties.setProperty("commands.delete.players", Boolean.toString(deleteForPlayers));
        properties.setProperty("commands.help.players", Boolean.toString(helpForPlayers));
        properties.setProperty("commands.settings.players", Boolean.toString(settingsForPlayers));
        properties.setProperty("craft.enabled", Boolean.toString(craftEnabled));
        properties.setProperty("players.canRemoveBoards", Boolean.toString(playersCanRemoveBoards));
        properties.setProperty("players.canChangeGame", Boolean.toString(playersCanChangeGame));

        try {
            // createDirectories does nothing when the folder already exists, so repeated saves are
            // fine.
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file)) {
                writer.write("language=" + language); writer.newLine();
                writer.write("commands.give.players=" + giveForPlayers); writer.newLine();
                writer.write("commands.delete.players=" + deleteForPlayers); writer.newLine();
                writer.write("commands.help.players=" + helpForPlayers); writer.newLine();
                writer.write("commands.settings.players=" + settingsForPlayers); writer.newLine();
                writer.write("craft.enabled=" + craftEnabled); writer.newLine();
                writer.write("players.canRemoveBoards=" + playersCanRemoveBoards); writer.newLine();
                writer.write("players.canChangeGame=" + playersCanChangeGame); writer.newLine();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save " + FILE_NAME + ": " + e.getMessage());
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Getters return the in-memory values and never reread the file.
     */
    public boolean isGiveForPlayers() {
        return giveForPlayers;
    }

    public boolean isDeleteForPlayers() {
        return deleteForPlayers;
    }

    public boolean isHelpForPlayers() {
        return helpForPlayers;
    }

    public boolean isSettingsForPlayers() {
        return settingsForPlayers;
    }

    public boolean isCraftEnabled() {
        return craftEnabled;
    }

    public boolean isPlayersCanRemoveBoards() {
        return playersCanRemoveBoards;
    }

    public boolean isPlayersCanChangeGame() {
        return playersCanChangeGame;
    }

    /**
     * Normalized before storing and saved at once, so the file holds the normalized form.
     */
    public void setLanguage(String language) {
        this.language = normalizeLanguage(language);
        save();
    }

    /**
     * Each toggle flips one flag and saves the whole set, so a change persists immediately; two
     * calls in a row restore the old value.
     */
    public void toggleGiveForPlayers() {
        giveForPlayers = !giveForPlayers;
        save();
    }

    public void toggleDeleteForPlayers() {
        deleteForPlayers = !deleteForPlayers;
        save();
    }

    public void toggleHelpForPlayers() {
        helpForPlayers = !helpForPlayers;
        save();
    }

    public void toggleSettingsForPlayers() {
        settingsForPlayers = !settingsForPlayers;
        save();
    }

    public void toggleCraftEnabled() {
        craftEnabled = !craftEnabled;
        save();
    }

    public void togglePlayersCanRemoveBoards() {
        playersCanRemoveBoards = !playersCanRemoveBoards;
        save();
    }

    public void togglePlayersCanChangeGame() {
        playersCanChangeGame = !playersCanChangeGame;
        save();
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a value like "yes" or
     * "1" reads as false rather than the default; the default applies only when the key is absent.
     */
    private static boolean readBoolean(Properties properties, String key, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    private static String normalizeLanguage(String value) {
        return Messages.normalizeLanguage(value);
    }
}
