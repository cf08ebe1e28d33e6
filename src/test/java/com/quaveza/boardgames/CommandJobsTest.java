/*
 * Tests plug-in start-up and its commands on a session built with Play over a temporary directory.
 * It covers the files and images written at enable, registration of commands and the box recipe,
 * /bg help and give, both delete commands, admin-only rules with tab completion, the settings
 * menu, and the box recipe. Each test creates a new Play and sends lines through run: lines
 * starting with a slash are player commands, while words such as "op true", "tick 2", "slot 21",
 * "menu" and "tab" control the session. Results are read from the returned text, the player's
 * inventory, world entities and the saved settings.properties.
 */
package com.quaveza.boardgames;

import static org.junit.jupiter.api.Assertions.*;

import com.quaveza.boardgames.board.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable, commands, settings menu and the box recipe. */
class CommandJobsTest {
    /**
     * The key under which the box recipe is registered. Looking it up shows whether crafting is
     * currently on: it returns null once the recipe is removed.
     */
    private static final NamespacedKey RECIPE = new NamespacedKey("boardgames", "box_recipe");

    @TempDir
    Path dir;

    /**
     * Returns null for a null item, an item without meta, or meta with no BOARD_TYPE_KEY string;
     * otherwise it returns the stored type, such as "chess".
     */
    private static String boardType(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null
                : item.getItemMeta().getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
    }

    /**
     * Counts inventory stacks carrying BOX_ITEM_KEY, not items, so a stack of several boxes counts
     * once.
     */
    private static long boxItems(Play p) {
        return Stream.of(p.player.getInventory().getContents()).filter(i -> i != null && i.hasItemMeta()
                && i.getItemMeta().getPersistentDataContainer().has(Main.BOX_ITEM_KEY, PersistentDataType.BYTE)).count();
    }

    private String settingsFile() throws Exception {
        // Read fresh from disk on each call, so checks see what the plug-in saved and not only
        // what it holds in memory.
        return Files.readString(dir.resolve("plugins/BoardGames/system/settings.properties"));
    }

    @Test
    void enableWritesFilesCopiesImagesOnceAndRegistersEverything() throws Exception {
        Play p = new Play(dir);
        Path data = dir.resolve("plugins/BoardGames");
        assertTrue(Files.isRegularFile(data.resolve("system/settings.properties")));
        // messages.json must contain a "messages" key.
        assertTrue(Files.readString(data.resolve("system/messages.json")).contains("\"messages\""));
        Path chess = data.resolve("Images/Board/Chess/Default.png");
        assertTrue(Files.isRegularFile(chess));
        assertTrue(Files.isRegularFile(data.resolve("Images/Pawn/Chess/Default/KingW.svg")));
        // Every name, including the aliases bdg, boardgames, deleteboard and delnear, must resolve
        // to a registered command.
        for (String command : List.of("bg", "bdg", "boardgames", "tictactoe", "chess", "deleteboard", "delnear"))
            assertNotNull(p.host.server().getPluginCommand(command), command);
        assertNotNull(p.host.server().getRecipe(RECIPE));
        // Every board image gets its map at enable.
        long images;
        // Walks the board image folder and its subfolders, counting every .png file.
        try (Stream<Path> files = Files.walk(data.resolve("Images/Board"))) {
            images = files.filter(f -> f.toString().endsWith(".png")).count();
        }
        // Maps are numbered from 0, one per board image. With three images, maps 0 to 2 exist and
        // map 3 does not.
        assertNotNull(p.host.server().getMap((int) images - 1));
        assertNull(p.host.server().getMap((int) images));

        // Deleting one copied image and restarting shows that copying happens once: a
        // copy-if-missing would bring the file back.
        Files.delete(chess);
        p.run("restart");
        assertFalse(Files.exists(chess), "bundled images are copied on the first start only");
        assertTrue(p.host.server().getUncaughtErrors().isEmpty());
    }

    @Test
    void helpListsFreeGamesOnly() {
        Play p = new Play(dir);
        // A bare /bg, /bg help and an unknown subcommand all print the same help.
        for (String line : List.of("/bg", "/bg help", "/bg nonsense")) {
            String out = p.run(line);
            assertTrue(out.contains(Messages.getPlain("command.help.title")), line);
            assertTrue(out.contains("/bg give chess") && out.contains("/bg give tictactoe") && out.contains("/bg delnear"), line);
            assertFalse(out.contains("/bg give draughts") || out.contains("/bg give ludo") || out.contains("/bg give yacht"), line);
        }
    }

    @Test
    void giveFreeBoardsByNameAliasAndCommand() {
        Play p = new Play(dir);
        // Chess lands in slot 0. /tictactoe and the alias ttt each give a tic-tac-toe board, and
        // the two stack in slot 1, hence the amount 2.
        p.run("/bg give chess");
        p.run("/tictactoe");
        p.run("/bg give ttt");
        p.run("/bg give box");
        ItemStack[] inv = p.player.getInventory().getContents();
        assertEquals("chess", boardType(inv[0]));
        assertEquals("tictactoe", boardType(inv[1]));
        assertEquals(2, inv[1].getAmount());
        assertEquals(1, boxItems(p));
        assertTrue(p.told(Messages.getPlain("command.receivedBoard", "board", "Chess")));

        // An unknown board name gives an error that quotes the name, followed by the help.
        String out = p.run("/bg give rook");
        assertTrue(out.contains(Messages.getPlain("command.unknownBoard", "board", "rook")));
        assertTrue(out.contains(Messages.getPlain("command.help.title")));
    }

    @Test
    void deleteRemovesEveryBoardBoxAndOrphanDisplay() {
        Play p = new Play(dir);
        p.run("op true");
        p.run("/bg give chess");
        // use places the held chess board, and "use 3 63 -1" places the box, so the world holds
        // two item frames.
        p.use();
        p.run("/bg give box");
        p.run("use 3 63 -1");
        // A display whose board id is "gone" belongs to no placed board, so delete counts it among
        // removed displays.
        p.world.spawn(p.player.getLocation().add(5, 0, 5), BlockDisplay.class,
                d -> d.getPersistentDataContainer().set(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING, "gone"));
        assertEquals(2, p.world.getEntitiesByClass(ItemFrame.class).size());

        String out = p.run("/bg delete");
        assertTrue(out.contains(Messages.getPlain("command.deletedBoards", "count", 2)), out);
        assertTrue(out.contains(Messages.getPlain("command.deletedDisplays", "count", 1)), out);
        assertTrue(p.world.getEntitiesByClass(ItemFrame.class).isEmpty());
        assertTrue(p.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
        // A second delete, through the /deleteboard alias, finds nothing and reports 0.
        assertTrue(p.run("/deleteboard").contains(Messages.getPlain("command.deletedBoards", "count", 0)));
    }

    @Test
    void delnearRemovesOnlyBoardsWithinTwoBlocks() {
        Play p = new Play(dir);
        p.run("op true");
        p.run("/bg give tictactoe");
        p.run("/bg give tictactoe");
        // The first board is placed near the player; the second goes to z = -5, outside the
        // two-block reach of delnear.
        ItemFrame near = p.use();
        p.run("use 0 63 -5");
        p.run("tick 2");
        // A display tagged with a dice board id at the player's own location counts as a nearby
        // display.
        p.world.spawn(p.player.getLocation(), BlockDisplay.class,
                d -> d.getPersistentDataContainer().set(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING, "gone"));

        String out = p.run("/delnear");
        assertTrue(out.contains(Messages.getPlain("command.deletedNearby", "boards", 1, "displays", 1)), out);
        assertFalse(near.isValid());
        List<ItemFrame> left = List.copyOf(p.world.getEntitiesByClass(ItemFrame.class));
        assertEquals(1, left.size());
        // The board left is the one placed at z = -5.
        assertEquals(-5, left.get(0).getLocation().getBlockZ());
    }

    @Test
    void adminOnlyCommandsAndTabCompletionFollowTheSettings() {
        Play p = new Play(dir);
        String refused = Messages.getPlain("command.adminOnly");
        // With default settings a player who is not an operator is refused every one of these
        // commands.
        for (String line : List.of("/bg delete", "/bg delnear", "/deleteboard", "/delnear", "/bg settings"))
            assertTrue(p.run(line).contains(refused), line);
        assertTrue(p.run("tab /bg ").contains("completions: [give, help]"));
        assertTrue(p.run("tab /bg give ").contains("completions: [box, chess, tictactoe]"));

        // Turning off give for players makes both /chess and /bg give admin-only, and drops give
        // from the non-operator completions.
        p.main.getSettings().toggleGiveForPlayers();
        assertTrue(p.run("/chess").contains(refused));
        assertTrue(p.run("/bg give chess").contains(refused));
        assertNull(p.player.getInventory().getItem(0));
        assertTrue(p.run("tab /bg ").contains("completions: [help]"));

        p.run("op true");
        // An operator is offered all five subcommands and may still give boards.
        assertTrue(p.run("tab /bg ").contains("completions: [give, delete, delnear, help, settings]"));
        assertFalse(p.run("/bg give chess").contains(refused));
        assertEquals("chess", boardType(p.player.getInventory().getItem(0)));
    }

    @Test
    void settingsMenuTabsToggleAndSave() throws Exception {
        Play p = new Play(dir);
        p.run("op true");
        p.run("/bg settings");
        assertTrue(p.run("menu").contains("menu: " + Messages.getPlain("settings.title")));
        // Slot 1 opens the commands tab, where slot 21 lets players delete boards; that is saved
        // at once and lets a non-operator run /bg delete.
        p.run("slot 1");
        assertTrue(p.run("menu").contains(Messages.getPlain("settings.commandGive")));
        p.run("slot 21");
        assertTrue(settingsFile().contains("commands.delete.players=true"));
        p.run("op false");
        assertFalse(p.run("/bg delete").contains(Messages.getPlain("command.adminOnly")));
        p.run("op true");

        p.run("/bg settings");
        p.run("slot 2");
        assertTrue(p.run("menu").contains(Messages.getPlain("settings.craft")));
        // Slot 20 in the crafting tab toggles crafting: the recipe is removed on the first click
        // and registered again on the second, without a restart.
        p.run("slot 20");
        assertTrue(settingsFile().contains("craft.enabled=false"));
        assertNull(p.host.server().getRecipe(RECIPE));
        p.run("slot 20");
        assertNotNull(p.host.server().getRecipe(RECIPE));
        p.run("slot 24");
        assertTrue(settingsFile().contains("players.canRemoveBoards=false"));

        // Slot 0 opens the language tab, where slot 19 chooses French and slot 20, after reopening
        // the menu, chooses English again.
        p.run("slot 0");
        p.run("slot 19");
        assertTrue(settingsFile().contains("language=fr"));
        assertEquals("fr", p.main.getSettings().getLanguage());
        assertTrue(p.run("/bg give monopoly").contains("Board inconnu : monopoly"), "messages follow the chosen language");
        p.run("/bg settings");
        assertTrue(p.run("menu").contains("menu: Réglages BoardGames"));
        p.run("slot 20");
        assertTrue(settingsFile().contains("language=en"));
        assertTrue(p.run("/bg give monopoly").contains("Unknown board: monopoly"));
        p.run("/bg settings");
        // Slot 8 closes the menu.
        p.run("slot 8");
        assertTrue(p.run("menu").contains("no menu open"));
    }

    @Test
    void boxRecipeGivesThePlaceableBoxWhileCraftingIsEnabled() throws Exception {
        // The "on" and "off" subdirectories give two separate sessions, each with its own data
        // folder.
        Play p = new Play(dir.resolve("on"));
        ShapedRecipe recipe = (ShapedRecipe) p.host.server().getRecipe(RECIPE);
        // Eight oak planks around one item frame.
        assertArrayEquals(new String[]{"PPP", "PFP", "PPP"}, recipe.getShape());
        assertEquals(Material.ITEM_FRAME, recipe.getIngredientMap().get('F').getType());
        assertEquals(Material.OAK_PLANKS, recipe.getIngredientMap().get('P').getType());
        // The recipe result is put straight into the inventory; using it places a frame tagged as
        // a box display.
        p.player.getInventory().addItem(recipe.getResult());
        ItemFrame box = p.use();
        assertTrue(box.getPersistentDataContainer().has(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING));

        // The settings file is written before the second session starts, so enable reads
        // craft.enabled=false and no recipe is registered.
        Path off = dir.resolve("off/plugins/BoardGames/system/settings.properties");
        Files.createDirectories(off.getParent());
        Files.writeString(off, "craft.enabled=false\n");
        assertNull(new Play(dir.resolve("off")).host.server().getRecipe(RECIPE));
    }
}
