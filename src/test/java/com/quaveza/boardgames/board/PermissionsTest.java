/*
 * Tests who may use each command, tab completion and menu button, with the player Steve driving
 * the host's text commands and each reply read back as text. The rights come from the plug-in's
 * shared PluginSettings, whose toggles the tests flip in order between steps, and from the
 * boardgames.admin permission and operator status, which are changed in the middle of tests. Board
 * actions are checked by whether the frame is still valid and by the items in Steve's inventory.
 */
package com.quaveza.boardgames.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaveza.boardgames.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Who may use which command, completion and menu button, as the settings say; Steve starts as a non-operator. */
class PermissionsTest {
    @TempDir
    Path dir;
    private Host host;
    private Main plugin;
    private Player steve;
    private PluginSettings settings;

    @BeforeEach
    void start() {
        host = Host.start(dir);
        plugin = (Main) host.plugin();
        steve = host.player();
        settings = plugin.getSettings();
    }

    /** A chess board two blocks south of Steve, and him looking at it. */
    private ItemFrame placeChessBoard() {
        // The chess board goes two blocks south at z = 2 with rotation 0, and Steve looks at its
        // centre so his clicks hit it.
        new ChessBoard(plugin, host.world().getBlockAt(0, 63, 2)).withRotation(0).placeFrame();
        host.run("tick 2");
        host.run("look 0.5 64.03 2.5");
        return host.world().getEntitiesByClass(ItemFrame.class).iterator().next();
    }

    private int items() {
        // Counts the inventory slots that are not empty, to check whether a removed board's item
        // comes back.
        int count = 0;
        for (ItemStack item : steve.getInventory().getContents()) if (item != null && item.getType() != Material.AIR) count++;
        return count;
    }

    private String said(String line) {
        // Returns the text the host reports for the command.
        return host.run(line);
    }

    private static String text(String key) {
        return Messages.getPlain(key);
    }

    @Test
    void commandsKeptForAdminsAreRefusedToOthers() {
        ItemFrame board = placeChessBoard();
        // Each delete alias is refused to a non-operator, and the board survives every attempt.
        for (String line : List.of("/bg delete", "/boardgames delete", "/deleteboard", "/bdg delnear", "/delnear")) {
            assertTrue(said(line).contains(text("command.adminOnly")), line);
            assertTrue(board.isValid(), line);
        }
        // Help is on for players by default, so toggling it makes /bg and /bg help admin-only,
        // whatever the letter case of the subcommand.
        settings.toggleHelpForPlayers();
        for (String line : List.of("/bg", "/bg help", "/bg HELP")) {
            assertTrue(said(line).contains(text("command.adminOnly")), line);
        }

        // The admin permission without operator status
        steve.setPermissionStandIn("boardgames.admin", true);
        assertTrue(said("/bg help").contains(text("command.help.title")));
        said("/bg settings");
        assertTrue(said("menu").contains("menu: " + text("settings.title")));
        said("close");
        // Holding the admin permission, the delete command removes the one board placed.
        assertTrue(said("/bg delete").contains(Messages.getPlain("command.deletedBoards", "count", 1)));
        assertFalse(board.isValid());
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayRun() {
        // Delete and delnear are admin-only by default, so "d" completes to nothing, while give is
        // offered, and board types complete regardless of case.
        assertEquals("completions: []", said("tab /bg d").trim());
        assertEquals("completions: [give]", said("tab /bdg g").trim());
        assertEquals("completions: []", said("tab /chess ").trim());
        assertEquals("completions: [chess]", said("tab /bg give CH").trim());

        // Delete turns on for players and help turns off, so help is missing from the list below.
        settings.toggleDeleteForPlayers();
        settings.toggleHelpForPlayers();
        assertEquals("completions: [give, delete, delnear]", said("tab /boardgames ").trim());

        steve.setPermissionStandIn("boardgames.admin", true);
        assertEquals("completions: [give, delete, delnear, help, settings]", said("tab /bg ").trim());
        // Subcommand prefixes also match regardless of case.
        assertEquals("completions: [settings]", said("tab /bg SE").trim());
    }

    @Test
    void theSettingsMenuChecksEveryClick() throws Exception {
        said("op true");
        said("/bg settings");
        // The menu was opened as an operator; once that status is gone, the next click is refused
        // and the menu closes.
        said("op false");
        String refused = said("slot 1");
        assertTrue(refused.contains(text("settings.noPermission")), refused);
        assertTrue(said("menu").contains("no menu open"));

        // Open to players, until a player keeps the menu for admins himself
        settings.toggleSettingsForPlayers();
        said("/bg settings");
        said("slot 1");
        said("slot 24");
        // The change is saved to settings.properties at once, and Steve then loses access to the
        // menu he is using.
        assertFalse(settings.isSettingsForPlayers());
        assertTrue(Files.readAllLines(plugin.getDataFolder().toPath().resolve("system/settings.properties"))
                .contains("commands.settings.players=false"));
        // From here on every click is refused, so the delete setting stays unchanged.
        assertTrue(said("slot 21").contains(text("settings.noPermission")));
        assertFalse(settings.isDeleteForPlayers());
        assertTrue(said("/bg settings").contains(text("command.adminOnly")));
    }

    @Test
    void boardMenuRemoveAndChangeFollowTheirSettings() {
        ItemFrame board = placeChessBoard();
        // A click while sneaking opens the board menu.
        said("sneak true");
        // Changing the game is allowed by default, so this toggle forbids it; the refused click
        // also closes the menu.
        settings.togglePlayersCanChangeGame();
        said("click");
        assertTrue(said("menu").contains("menu: " + text("menu.title")));
        assertTrue(said("slot 53").contains(text("menu.noChangePermission")));
        assertTrue(said("menu").contains("no menu open"));
        assertTrue(board.isValid());

        settings.togglePlayersCanChangeGame();
        // Changing is allowed again while removing is now forbidden; the board stays and no item
        // is handed out.
        settings.togglePlayersCanRemoveBoards();
        said("click");
        assertTrue(said("slot 45").contains(text("menu.noRemovePermission")));
        assertTrue(board.isValid());
        assertEquals(0, items());

        // As an operator Steve gets past the removal setting, so the board goes and its item
        // returns to him.
        said("op true");
        said("click");
        said("slot 45");
        assertFalse(board.isValid());
        assertEquals(1, items(), "the chess egg comes back");
        assertTrue(host.server().getUncaughtErrors().isEmpty(), host.server().getUncaughtErrors().toString());
    }
}
