/*
 * Loads the plugin's localized messages from a JSON file in the data folder, keeps that file in
 * step with the copy bundled in the jar, and resolves dotted keys into text with colour codes and
 * {name} placeholders. init must run first. It sets the plugin used for logging and resource
 * access and fills root from the user file and bundledRoot from the jar. It then merges missing
 * defaults into root, rewrites the file when anything changed, and picks the language. get then
 * searches both maps and a built-in table. The nested JsonParser and writeValue handle only
 * objects, strings, booleans and null.
 */
package com.quaveza.boardgames.board;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {
    /**
     * The same relative path is used inside the jar and under the data folder.
     */
    private static final String RESOURCE_NAME = "system/messages.json";
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Lower-case codes accepted as languages; anything else normalizes to English.
     */
    private static final Set<String> SUPPORTED_LANGUAGES = Set.of(DEFAULT_LANGUAGE, "fr", "es", "de", "pt", "it", "nl");
    private static JavaPlugin plugin;
    private static String language = DEFAULT_LANGUAGE;
    /**
     * root is the user file's content after merging and bundledRoot the jar copy. Both start
     * empty, so get before init ends at the built-in table or the key itself.
     */
    private static Map<String, Object> root = Map.of();
    private static Map<String, Object> bundledRoot = Map.of();

    private Messages() {
    }

    public static void init(JavaPlugin plugin) {
        // Assigned first because readJson logs through it and readBundledMessages reads the jar
        // through it.
        Messages.plugin = plugin;
        File file = new File(plugin.getDataFolder(), RESOURCE_NAME);
        // The jar copy is extracted only when no user file exists, so existing edits are not
        // replaced at this step.
        if (!file.exists()) {
            plugin.saveResource(RESOURCE_NAME, false);
        }
        bundledRoot = readBundledMessages();
        // A user file that can't be read or parsed is left as it is, and the bundled content is
        // used for this run. One with no "messages" section is overwritten here with it.
        root = Objects.requireNonNullElse(readJson(file), bundledRoot);
        if (!hasMessages(root) && hasMessages(bundledRoot)) {
            root = bundledRoot;
            writeJson(file, root);
        }
        // Adds keys that are in the jar copy but not in the user file, such as a message new to
        // the bundled file, while every value already in the user file is kept.
        MergeResult merged = mergeDefaults(root, bundledRoot);
        root = merged.getValues();
        // Both the merge and the alias rewrite run before the single write, so one rewrite of the
        // file covers both changes.
        boolean aliasesFixed = fixCommandAliases(root);
        if (merged.isChanged() || aliasesFixed) {
            writeJson(file, root);
        }
        // A missing, blank or non-string "language" entry gives English; an unsupported code such
        // as "ja" also ends as English through normalizeLanguage.
        language = root.get("language") instanceof String configured && !configured.isBlank()
                ? normalizeLanguage(configured) : DEFAULT_LANGUAGE;
    }

    // Falls back from the user file to the bundled file, then to built-in defaults.
    public static String get(String key, Object... replacements) {
        // Search order: user file in the current language, user file in English, jar copy in the
        // current language, jar copy in English, the built-in table, then the key itself. The
        // English steps are skipped when English is already current.
        String value = lookupMessage(root, language, key);
        if (isMissing(key, value) && !DEFAULT_LANGUAGE.equals(language)) {
            value = lookupMessage(root, DEFAULT_LANGUAGE, key);
        }
        if (isMissing(key, value)) {
            value = lookupMessage(bundledRoot, language, key);
        }
        if (isMissing(key, value) && !DEFAULT_LANGUAGE.equals(language)) {
            value = lookupMessage(bundledRoot, DEFAULT_LANGUAGE, key);
        }
        if (isMissing(key, value)) {
            value = defaultMessage(key);
        }
        // Reached when no source has the key, so the caller gets the raw key back, e.g.
        // "menu.unknown".
        if (value == null) {
            value = key;
        }
        // Replacements are name/value pairs and a trailing odd element is ignored:
        // get("command.deletedBoards", "count", 3) turns "{count}" into "3".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        // Placeholders are filled before colour translation, so an & code inside a replacement
        // value also becomes a colour.
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    public static void setLanguage(String configuredLanguage) {
        // Changes only the lookup language; the loaded maps are not reread, and null or
        // unsupported codes become English.
        language = normalizeLanguage(configuredLanguage);
    }

    public static String getPlain(String key, Object... replacements) {
        // Colour codes are translated by get and then removed, so the result carries no
        // formatting.
        return ChatColor.stripColor(get(key, replacements));
    }

    private static String lookupMessage(Map<String, Object> source, String code, String key) {
        // Messages sit under messages.<language code>; a missing section or language yields null,
        // so get moves on to the next source.
        if (!(source.get("messages") instanceof Map<?, ?> messages)) {
            return null;
        }
        if (!(messages.get(code) instanceof Map<?, ?> languageValues)) {
            return null;
        }
        // A key that leads to a map or boolean instead of a string also counts as absent.
        return lookupPath(languageValues, key) instanceof String value ? value : null;
    }

    private static Object lookupPath(Map<?, ?> source, String key) {
        Object current = source;
        // Each dot-separated part goes one level down: "command.help.title" reads
        // ["command"]["help"]["title"]; meeting a non-map before the last part returns null.
        for (String part : key.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    private static boolean isMissing(String key, String value) {
        // A value equal to its own key is treated as missing, so an entry like "menu.title":
        // "menu.title" falls through to the next source.
        return value == null || value.equals(key);
    }

    private static boolean hasMessages(Map<String, Object> source) {
        return source.get("messages") instanceof Map<?, ?>;
    }

    private static String defaultMessage(String key) {
        // Built-in fallbacks cover only some keys; any other key returns null and get then returns
        // the key.
        return switch (key) {
            // Not localized: the same pattern serves every language.
            case "menu.value" -> "&e{label}: {value}";
            case "menu.title" -> localized("Board Settings", "Réglages du plateau");
            case "menu.noRemovePermission" -> localized("&cYou cannot remove boards.", "&cTu ne peux pas retirer les boards.");
            case "menu.noChangePermission" -> localized("&cYou cannot change the game.", "&cTu ne peux pas changer de jeu.");
            case "menu.layoutBoard" -> localized("{layout} Board", "Board {layout}");
            case "egg.boardGame" -> "&6Board Game";
            case "premium.only" -> localized("&cOnly available in the premium version.", "&cUniquement disponible dans la version premium.");
            case "command.boardPlacedHelp" -> localized(
                    "&7Sneak-right-click the board to configure the game.",
                    "&7Sneak-clic droit sur le board pour configurer la partie."
            );
            case "command.deletedBoards" -> localized("&aDeleted {count} loaded board(s).", "&a{count} board(s) chargé(s) supprimé(s).");
            case "command.deletedDisplays" -> localized("&aDeleted {count} orphaned display(s).", "&a{count} display(s) orphelin(s) supprimé(s).");
            case "command.deletedNearby" -> localized(
                    "&aDeleted {boards} nearby board(s) and {displays} display(s).",
                    "&a{boards} board(s) proche(s) et {displays} display(s) supprimé(s)."
            );
            case "command.adminOnly" -> localized("&cThis command is reserved for admins.", "&cCette commande est réservée aux admins.");
            case "command.unknownBoard" -> localized("&cUnknown board: {board}", "&cBoard inconnu : {board}");
            case "command.help.title" -> localized("Commands", "Commandes");
            case "command.help.main" -> localized("Main commands", "Commandes principales");
            case "command.help.help" -> localized("Shows this help", "Affiche cette aide");
            case "command.help.settings" -> localized("Opens admin settings", "Ouvre les réglages admin");
            case "command.help.delete" -> localized("Deletes loaded boards", "Supprime les boards chargés");
            case "command.help.delnear" -> localized("Deletes nearby boards/displays", "Supprime les boards/displays proches");
            case "command.help.give" -> localized("Give a board", "Donner un board");
            case "command.help.box" -> localized("Board Game box", "Boîte Board Game");
            case "ludo.turnOrder" -> localized("&6Turn order: {order}", "&6Ordre des tours : {order}");
            case "boxMenu.title" -> "Board Game";
            case "boxMenu.closeBox" -> localized("&6Close box", "&6Fermer la boîte");
            case "boxMenu.openBox" -> localized("&aOpen box", "&aOuvrir la boîte");
            case "boxMenu.recover" -> localized("&aRecover Board Game", "&aRécupérer le Board Game");
            case "boxMenu.changeGame" -> localized("&aChange game", "&aChanger de jeu");
            case "settings.title" -> localized("BoardGames Settings", "Réglages BoardGames");
            case "settings.language" -> localized("&6Language", "&6Langue");
            case "settings.tabs.commands" -> localized("&6Commands", "&6Commandes");
            case "settings.tabs.gameplay" -> localized("&6Gameplay", "&6Gameplay");
            case "settings.close" -> localized("&cClose", "&cFermer");
            case "settings.noPermission" -> localized("&cYou cannot edit these settings.", "&cTu ne peux pas modifier les réglages.");
            case "settings.current" -> localized("&7Current: &e{value}", "&7Actuel : &e{value}");
            case "settings.commandGive" -> localized("&aCommand /bg give", "&aCommande /bg give");
            case "settings.commandDelete" -> localized("&cCommand /bg delete", "&cCommande /bg delete");
            case "settings.commandHelp" -> localized("&aCommand /bg help", "&aCommande /bg help");
            case "settings.commandSettings" -> localized("&cCommand /bg settings", "&cCommande /bg settings");
            case "settings.craft" -> localized("&6Craft Board Game", "&6Craft Board Game");
            case "settings.removeBoards" -> localized("&6Players can remove boards/boxes", "&6Les joueurs peuvent retirer les boards/box");
            case "settings.changeGame" -> localized("&6Players can change game", "&6Les joueurs peuvent changer de jeu");
            case "settings.players" -> localized("Players", "Joueurs");
            case "settings.adminOnly" -> localized("Admin only", "Admin seulement");
            case "settings.enabled" -> localized("Enabled", "Activé");
            case "settings.disabled" -> localized("Disabled", "Désactivé");
            default -> null;
        };
    }

    private static String localized(String english, String french) {
        // Only French has built-in text; every other language, Spanish included, gets the English
        // string.
        return "fr".equalsIgnoreCase(language) ? french : english;
    }

    static boolean isSupported(String configuredLanguage) {
        return SUPPORTED_LANGUAGES.contains(normalizeLanguage(configuredLanguage));
    }

    static String normalizeLanguage(String configuredLanguage) {
        if (configuredLanguage == null) {
            return DEFAULT_LANGUAGE;
        }
        // Lower-casing lets "FR" match "fr"; null and unknown codes both end as English.
        String normalized = configuredLanguage.toLowerCase();
        return SUPPORTED_LANGUAGES.contains(normalized) ? normalized : DEFAULT_LANGUAGE;
    }

    /**
     * Any failure, including a missing file or a parse error, is logged and yields null.
     */
    private static Map<String, Object> readJson(File file) {
        // The plugin field must already be set, since the catch block logs through it.
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return new JsonParser(reader).parseObject();
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to read " + RESOURCE_NAME + ", left as it is: " + ex.getMessage());
            return null;
        }
    }

    private static void writeJson(File file, Map<String, Object> values) {
        // Truncates and rewrites the whole file, so the user's own spacing is lost; entries come
        // out in map order with two-space indentation and a final line break.
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            writeValue(writer, values, 0);
            writer.write(System.lineSeparator());
        } catch (IOException ex) {
            // Only this method checks the plugin before logging, so a failed write with no plugin
            // set passes silently.
            if (plugin != null) {
                plugin.getLogger().warning("Failed to update " + RESOURCE_NAME + " with missing defaults: " + ex.getMessage());
            }
        }
    }

    private static Map<String, Object> readBundledMessages() {
        // A null plugin, an absent jar resource or any parse failure yields an empty map, and
        // unlike readJson nothing is logged.
        try (InputStream input = plugin == null ? null : plugin.getResource(RESOURCE_NAME)) {
            if (input == null) {
                return Map.of();
            }
            return new JsonParser(new InputStreamReader(input, StandardCharsets.UTF_8)).parseObject();
        } catch (Exception ex) {
            return Map.of();
        }
    }

    private static MergeResult mergeDefaults(Map<String, Object> current, Map<String, Object> defaults) {
        // Builds a new map at each level, keeping the user's key order with new defaults appended
        // at the end.
        Map<String, Object> merged = new LinkedHashMap<>();
        boolean changed = false;
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            Object defaultValue = defaults.get(entry.getKey());
            // An object is merged recursively only when both sides hold one; if the user has a
            // string where the default has an object, or the reverse, the user's value stays and
            // no change is reported.
            if (entry.getValue() instanceof Map<?, ?> userChild && defaultValue instanceof Map<?, ?> defaultChild) {
                @SuppressWarnings("unchecked")
                MergeResult child = mergeDefaults((Map<String, Object>) userChild, (Map<String, Object>) defaultChild);
                merged.put(entry.getKey(), child.getValues());
                changed |= child.isChanged();
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        // Keys found only in the defaults are copied by reference, so such subtrees are the same
        // map objects as in the defaults.
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (!merged.containsKey(entry.getKey())) {
                merged.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return new MergeResult(merged, changed);
    }

    // Rewrites legacy "/bdg" command labels to "/bg" in every language.
    private static boolean fixCommandAliases(Map<String, Object> values) {
        // Visits every language under messages but only the four command entries of its settings
        // section, editing those maps in place and reporting whether any string changed.
        if (!(values.get("messages") instanceof Map<?, ?> allMessages)) {
            return false;
        }
        boolean changed = false;
        for (Object languageValues : allMessages.values()) {
            if (languageValues instanceof Map<?, ?> languageMap && languageMap.get("settings") instanceof Map<?, ?> settings) {
                @SuppressWarnings("unchecked")
                Map<String, Object> settingsMap = (Map<String, Object>) settings;
                changed |= fixCommandAlias(settingsMap, "commandGive");
                changed |= fixCommandAlias(settingsMap, "commandDelete");
                changed |= fixCommandAlias(settingsMap, "commandHelp");
                changed |= fixCommandAlias(settingsMap, "commandSettings");
            }
        }
        return changed;
    }

    private static boolean fixCommandAlias(Map<String, Object> settings, String key) {
        // Every occurrence in the string is replaced: "&aCommand /bdg give" becomes "&aCommand /bg
        // give".
        if (settings.get(key) instanceof String command && command.contains("/bdg")) {
            settings.put(key, command.replace("/bdg", "/bg"));
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(Writer writer, Object value, int indent) throws IOException {
        // Maps are written as indented objects, strings quoted and escaped, booleans as literals,
        // and anything else, null included, as null; these are the value kinds JsonParser returns.
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> map = (Map<String, Object>) raw;
            writer.write("{");
            if (!map.isEmpty()) {
                writer.write(System.lineSeparator());
                int index = 0;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    writeIndent(writer, indent + 2);
                    // Keys go through the string branch so they are quoted and escaped like
                    // values.
                    writeValue(writer, String.valueOf(entry.getKey()), indent + 2);
                    writer.write(": ");
                    writeValue(writer, entry.getValue(), indent + 2);
                    index++;
                    // The comma goes after every entry but the last, found by counting since the
                    // entry set gives no last-element flag.
                    if (index < map.size()) {
                        writer.write(",");
                    }
                    writer.write(System.lineSeparator());
                }
                writeIndent(writer, indent);
            }
            writer.write("}");
        } else if (value instanceof String string) {
            writer.write("\"" + escapeJson(string) + "\"");
        } else if (value instanceof Boolean bool) {
            writer.write(bool.toString());
        } else {
            writer.write("null");
        }
    }

    private static void writeIndent(Writer writer, int spaces) throws IOException {
        for (int i = 0; i < spaces; i++) {
            writer.write(' ');
        }
    }

    /**
     * Escapes the quote, the backslash and the five named control characters; all other
     * characters, non-ASCII ones included, are written as they are through the UTF-8 writer.
     */
    private static String escapeJson(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                default -> builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Carries the merged map and whether anything was added below it, which init uses to decide
     * whether to rewrite the file.
     */
    record MergeResult(Map<String, Object> values, boolean changed) {
        public Map<String, Object> getValues() {
            return values;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    /**
     * Recursive-descent JSON reader over the whole input held as one string, with pos as the
     * cursor every method moves. It accepts objects, strings, true, false and null, while numbers
     * and arrays raise IllegalArgumentException.
     */
    static final class JsonParser {
        private final String input;
        private int pos;

        JsonParser(Reader reader) throws IOException {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            this.input = builder.toString();
        }

        Map<String, Object> parseObject() {
            skipWhitespace();
            // The top level must be an object, and text after its closing brace is never read.
            expectChar('{');
            Map<String, Object> values = new LinkedHashMap<>();
            skipWhitespace();
            if (peekChar('}')) {
                pos++;
                return values;
            }
            while (true) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expectChar(':');
                skipWhitespace();
                // A repeated key keeps its last value, since LinkedHashMap.put replaces it in the
                // first key's position.
                values.put(key, parseValue());
                skipWhitespace();
                // After a value either } ends the object or a comma must follow; a trailing comma
                // before } fails at parseString's expected quote.
                if (peekChar('}')) {
                    pos++;
                    return values;
                }
                expectChar(',');
            }
        }

        private Object parseValue() {
            skipWhitespace();
            if (peekChar('"')) {
                return parseString();
            }
            if (peekChar('{')) {
                return parseObject();
            }
            if (matchLiteral("true")) {
                return Boolean.TRUE;
            }
            if (matchLiteral("false")) {
                return Boolean.FALSE;
            }
            if (matchLiteral("null")) {
                return null;
            }
            throw error("Expected JSON value");
        }

        private String parseString() {
            expectChar('"');
            StringBuilder builder = new StringBuilder();
            while (pos < input.length()) {
                char ch = input.charAt(pos++);
                if (ch == '"') {
                    return builder.toString();
                }
                if (ch == '\\') {
                    if (pos >= input.length()) {
                        throw error("Invalid escape");
                    }
                    char escaped = input.charAt(pos++);
                    switch (escaped) {
                        case '"' -> builder.append('"');
                        case '\\' -> builder.append('\\');
                        case '/' -> builder.append('/');
                        case 'b' -> builder.append('\b');
                        case 'f' -> builder.append('\f');
                        case 'n' -> builder.append('\n');
                        case 'r' -> builder.append('\r');
                        case 't' -> builder.append('\t');
                        case 'u' -> {
                            if (pos + 4 > input.length()) {
                                throw error("Invalid unicode escape");
                            }
                            builder.append((char) Integer.parseInt(input.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        default -> throw error("Invalid escape");
                    }
                } else {
                    builder.append(ch);
                }
            }
            throw error("Unterminated string");
        }

        private boolean matchLiteral(String literal) {
            if (!input.startsWith(literal, pos)) {
                return false;
            }
            pos += literal.length();
            return true;
        }

        private boolean peekChar(char value) {
            return pos < input.length() && input.charAt(pos) == value;
        }

        private void expectChar(char value) {
            if (!peekChar(value)) {
                throw error("Expected '" + value + "'");
            }
            pos++;
        }

        private void skipWhitespace() {
            while (pos < input.length()) {
                char ch = input.charAt(pos);
                // Skips Unicode whitespace and the byte-order mark U+FEFF, so a file saved with a
                // BOM still parses.
                if (!Character.isWhitespace(ch) && ch != '\uFEFF') {
                    return;
                }
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            // pos is a zero-based character index into the whole input, not a line number.
            return new IllegalArgumentException(message + " at character " + pos);
        }
    }
}
