/*
 * Tests how Messages.init merges the user's system/messages.json with the bundled copy. A readable
 * user file keeps its own texts, gains any missing keys (including missing keys inside sections it
 * already has), and has "/bdg" replaced by "/bg" in every language. A malformed file is left byte
 * for byte as it was while the bundled texts are served, and a valid file with no messages section
 * is replaced by the bundled one. The helpers parse JSON with the plug-in's own parser and walk
 * dotted key paths.
 */
package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The user's system/messages.json against the bundled one, as Messages.init reads them at each start. */
class MessagesTest {
    @TempDir
    Path dir;
    private JavaPlugin plugin;
    private Path file;

    @BeforeEach
    void start() {
        plugin = Host.start(dir).plugin();
        // The file that each test writes before calling Messages.init.
        file = plugin.getDataFolder().toPath().resolve("system/messages.json");
    }

    private Map<String, Object> parse(String json) throws IOException {
        return new Messages.JsonParser(new java.io.StringReader(json)).parseObject();
    }

    private Map<String, Object> bundled() throws IOException {
        try (Reader reader = new InputStreamReader(plugin.getResource("system/messages.json"), StandardCharsets.UTF_8)) {
            return new Messages.JsonParser(reader).parseObject();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> root, String path) {
        Object current = root;
        for (String part : path.split("\\.")) current = current instanceof Map<?, ?> map ? ((Map<String, Object>) map).get(part) : null;
        return current;
    }

    @Test
    void anOldFileKeepsItsTextsGainsTheNewKeysAndLosesBdg() throws IOException {
        // The escaped quotes check that escapes survive the rewrite; "/bdg" appears in both en and
        // fr, and one line already uses "/bg".
        Files.writeString(file, """
                {
                  "language": "en",
                  "messages": {
                    "en": {
                      "command": { "adminOnly": "&cStaff only \\"here\\"" },
                      "settings": { "commandGive": "&aCommand /bdg give", "commandHelp": "&aCommand /bg help" }
                    },
                    "fr": {
                      "settings": { "commandDelete": "&cCommande /bdg delete" }
                    }
                  }
                }
                """);
        Messages.init(plugin);

        Map<String, Object> saved = parse(Files.readString(file));
        assertEquals("&cStaff only \"here\"", at(saved, "messages.en.command.adminOnly"), "the user's text is kept");
        // getPlain returns the text without its & colour code.
        assertEquals("Staff only \"here\"", Messages.getPlain("command.adminOnly"));
        Map<String, Object> bundled = bundled();
        assertEquals(at(bundled, "messages.en.menu.removeBoard"), at(saved, "messages.en.menu.removeBoard"), "missing defaults are added");
        assertEquals(at(bundled, "messages.en.command.playersOnly"), at(saved, "messages.en.command.playersOnly"),
                "defaults are merged inside a section the user has");
        assertEquals("&aCommand /bg give", at(saved, "messages.en.settings.commandGive"));
        assertEquals("&aCommand /bg help", at(saved, "messages.en.settings.commandHelp"));
        assertEquals("&cCommande /bg delete", at(saved, "messages.fr.settings.commandDelete"), "every language is rewritten");
        assertEquals("Command /bg give", Messages.getPlain("settings.commandGive"));
        assertFalse(Files.readString(file).contains("/bdg"));
    }

    @Test
    void aMalformedFileIsLeftAsItIsAndOneWithoutMessagesIsReplaced() throws IOException {
        String removeBoard = org.bukkit.ChatColor.translateAlternateColorCodes('&', (String) at(bundled(), "messages.en.menu.removeBoard"));
        // Three unreadable inputs: a truncated object, a trailing comma and an empty file.
        for (String broken : new String[]{"{ \"messages\": { \"en\": { \"menu\": ", "{\"language\": \"en\",}", ""}) {
            Files.writeString(file, broken);
            Messages.init(plugin);
            // The broken file is not rewritten, yet get still returns the bundled text with its &
            // codes turned into colour codes.
            assertEquals(broken, Files.readString(file), "kept: " + broken);
            assertEquals(removeBoard, Messages.get("menu.removeBoard"));
        }
        // Valid JSON with no messages section is replaced as a whole by the bundled file.
        Files.writeString(file, "{\"language\": \"de\"}");
        Messages.init(plugin);
        assertEquals(bundled(), parse(Files.readString(file)));
    }
}
