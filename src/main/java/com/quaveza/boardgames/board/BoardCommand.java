/*
 * Handles the plugin's chat commands: the direct per-game commands and the /bg, /boardgames and
 * /bdg family all go through onCommand. Each branch first passes the gate in requireAdmin, then
 * gives a board item, deletes placed boards or opens the settings menu. Board items come from
 * giveBoard, which checks the build's feature flags before building the item and hands it over
 * only to a player. Tab completion offers only the subcommands and board names the sender may use
 * in the current build.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardGamesSettingsMenu;
import com.quaveza.boardgames.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handler for the /bg command family (give, delete, delnear, help, settings).
 */
public final class BoardCommand {
    /**
     * Board names completed after "give" in a premium build; they are lower-case so matchPrefix
     * can compare them with lower-cased input.
     */
    private static final List<String> GIVE_OPTIONS;
    static { GIVE_OPTIONS = List.of("box","chess","draughts","ludo","reversi","tictactoe","yacht","pegsolitaire"); }

    /**
     * Usage strings are padded to this many characters so the help descriptions line up in one
     * column.
     */
    private static final int HELP_COMMAND_WIDTH = 24;

    /**
     * Reach for display removal in deleteNearbyBoards; it is squared before use, so 2.0 covers
     * displays up to a squared distance of 4.
     */
    private static final double DELNEAR_RADIUS = 2.0D;

    private final Main plugin;

    public BoardCommand(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on the lower-cased command name. Returning false for an unknown name lets Bukkit
     * show the usage text, while every handled branch returns true even when the sender is
     * refused.
     */
    public boolean onCommand(CommandSender sender, Command command, String[] args) {
        return switch (command.getName().toLowerCase()) {
            case "tictactoe"    -> giveBoardCommand(sender, "tictactoe");
            case "chess"        -> giveBoardCommand(sender, "chess");
            case "draughts"     -> giveBoardCommand(sender, "draughts");
            case "reversi"      -> giveBoardCommand(sender, "reversi");
            case "ludo"         -> giveBoardCommand(sender, "ludo");
            case "yacht"        -> giveBoardCommand(sender, "yacht");
            case "pegsolitaire" -> giveBoardCommand(sender, "pegsolitaire");
            case "deleteboard" -> {
                if (!requireAdmin(sender, plugin.getSettings().isDeleteForPlayers())) yield true;
                deleteAllBoards(sender); yield true;
            }
            case "delnear" -> {
                if (!requireAdmin(sender, plugin.getSettings().isDeleteForPlayers())) yield true;
                deleteNearbyBoards(sender); yield true;
            }
            case "bg", "boardgames", "bdg" -> runBg(sender, args);
            default -> false;
        };
    }

    /**
     * Completes only the /bg aliases. The first argument lists the subcommands the sender may run,
     * and the second lists board names after give; anything else gets an empty list.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String[] args) {
        if (!command.getName().equalsIgnoreCase("bg")
                && !command.getName().equalsIgnoreCase("boardgames")
                && !command.getName().equalsIgnoreCase("bdg"))
            return List.of();
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            PluginSettings settings = plugin.getSettings();
            // Each option mirrors the gate runBg applies, so a player is not offered a subcommand
            // that would answer with the admin-only message; delete and delnear share one setting.
            if (settings.isGiveForPlayers() || plugin.isAdmin(sender)) options.add("give");
            if (settings.isDeleteForPlayers() || plugin.isAdmin(sender)) options.add("delete");
            if (settings.isDeleteForPlayers() || plugin.isAdmin(sender)) options.add("delnear");
            if (settings.isHelpForPlayers() || plugin.isAdmin(sender)) options.add("help");
            if (settings.isSettingsForPlayers() || plugin.isAdmin(sender)) options.add("settings");
            return matchPrefix(args[0], options);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give"))
            return matchPrefix(args[1], giveOptions());
        return List.of();
    }

    private boolean runBg(CommandSender sender, String[] args) {
        PluginSettings settings = plugin.getSettings();
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (!requireAdmin(sender, settings.isHelpForPlayers())) return true;
            sendHelp(sender);
            return true;
        }
        if (args[0].equalsIgnoreCase("delete")) {
            if (!requireAdmin(sender, settings.isDeleteForPlayers())) return true;
            deleteAllBoards(sender); return true;
        }
        if (args[0].equalsIgnoreCase("delnear")) {
            if (!requireAdmin(sender, settings.isDeleteForPlayers())) return true;
            deleteNearbyBoards(sender); return true;
        }
        if (args[0].equalsIgnoreCase("settings")) {
            if (!requireAdmin(sender, settings.isSettingsForPlayers())) return true;
            Player player = asPlayer(sender);
            if (player != null) BoardGamesSettingsMenu.open(plugin, player);
            return true;
        }
        if (args[0].equalsIgnoreCase("give")) {
            if (!requireAdmin(sender, settings.isGiveForPlayers())) return true;
            if (args.length < 2) { sendHelp(sender); return true; }
            // The board name is lower-cased so aliases such as "TTT" or "Checkers" match
            // giveBoard's lower-case cases.
            return giveBoard(sender, args[1].toLowerCase());
        }
        sendHelp(sender);
        return true;
    }

    /**
     * Lets the sender through when the command is enabled for players or the sender is an admin;
     * otherwise it sends the admin-only message and returns false so the caller stops. For
     * example, with delete disabled for players, a non-admin running /bg delete removes nothing.
     */
    private boolean requireAdmin(CommandSender sender, boolean commandEnabled) {
        if (!commandEnabled && !plugin.isAdmin(sender)) {
            sender.sendMessage(Messages.get("command.adminOnly"));
            return false;
        }
        return true;
    }

    /**
     * Used by the direct per-game commands; it applies the same give setting as /bg give and
     * passes the fixed type on.
     */
    private boolean giveBoardCommand(CommandSender sender, String type) {
        if (!requireAdmin(sender, plugin.getSettings().isGiveForPlayers())) return true;
        return giveBoard(sender, type);
    }

    /**
     * Accepts each canonical name plus the listed aliases. Every game except the plain box is
     * checked against the feature flags first, and an unknown name is reported before help is
     * printed.
     */
    private boolean giveBoard(CommandSender sender, String type) {
        return switch (type) {
            case "box", "boardgame", "board-game" -> {
                // For a non-player sender, asPlayer sends the players-only message and returns
                // null, so giveItem hands out nothing.
                giveItem(asPlayer(sender), Main.createBoxItem(), "Board Game");
                yield true;
            }
            case "tictactoe", "tic-tac-toe", "ttt" -> {
                if (!requirePremium(sender, "tictactoe")) yield true;
                giveItem(asPlayer(sender), TicTacToeBoard.createEgg(plugin), "Tic Tac Toe");
                yield true;
            }
            case "chess" -> {
                if (!requirePremium(sender, "chess")) yield true;
                giveItem(asPlayer(sender), ChessBoard.createEggItem(plugin), "Chess");
                yield true;
            }
            case "draughts", "checkers", "dames" -> {
                if (!requirePremium(sender, "draughts")) yield true;
                giveItem(asPlayer(sender), DraughtsBoard.createEggItem(plugin), "Draughts");
                yield true;
            }
            case "reversi" -> {
                if (!requirePremium(sender, "reversi")) yield true;
                giveItem(asPlayer(sender), ReversiBoard.createEggItem(plugin), "Reversi");
                yield true;
            }
            case "ludo" -> {
                if (!requirePremium(sender, "ludo")) yield true;
                giveItem(asPlayer(sender), LudoBoard.createEggItem(plugin), "Ludo");
                yield true;
            }
            case "yacht" -> {
                if (!requirePremium(sender, "yacht")) yield true;
                giveItem(asPlayer(sender), YachtBoard.createEgg(plugin), "Yacht");
                yield true;
            }
            case "pegsolitaire", "peg-solitaire", "peg" -> {
                if (!requirePremium(sender, "pegsolitaire")) yield true;
                giveItem(asPlayer(sender), PegSolitaireBoard.createEggItem(plugin), "Peg Solitaire");
                yield true;
            }
            default -> {
                sender.sendMessage(Messages.get("command.unknownBoard", "board", type));
                sendHelp(sender); yield true;
            }
        };
    }

    private boolean requirePremium(CommandSender sender, String gameType) {
        if (FeatureFlags.isGameAvailable(gameType)) return true;
        sender.sendMessage(Messages.get("premium.only"));
        return false;
    }

    /**
     * The box, chess and tic-tac-toe lines are always shown; the other five appear only in a
     * premium build, matching giveOptions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "BoardGames" + ChatColor.DARK_GRAY + " - " + ChatColor.GRAY + Messages.get("command.help.title"));
        sender.sendMessage(ChatColor.DARK_GRAY + " ");
        sender.sendMessage(ChatColor.GRAY + Messages.get("command.help.main"));
        sendHelpLine(sender, "/bg help",             Messages.get("command.help.help"));
        sendHelpLine(sender, "/bg settings",         Messages.get("command.help.settings"));
        sendHelpLine(sender, "/bg delete",           Messages.get("command.help.delete"));
        sendHelpLine(sender, "/bg delnear",          Messages.get("command.help.delnear"));
        sender.sendMessage(ChatColor.DARK_GRAY + " ");
        sender.sendMessage(ChatColor.GRAY + Messages.get("command.help.give"));
        sendHelpLine(sender, "/bg give box",         Messages.get("command.help.box"));
        sendHelpLine(sender, "/bg give chess",       Messages.getPlain("egg.chess"));
        sendHelpLine(sender, "/bg give tictactoe",   Messages.getPlain("egg.ticTacToe"));
        if (FeatureFlags.isPremiumBuild()) {
            sendHelpLine(sender, "/bg give draughts",     Messages.getPlain("egg.draughts"));
            sendHelpLine(sender, "/bg give ludo",         Messages.getPlain("egg.ludo"));
            sendHelpLine(sender, "/bg give reversi",      Messages.getPlain("egg.reversi"));
            sendHelpLine(sender, "/bg give yacht",        Messages.getPlain("egg.yacht"));
            sendHelpLine(sender, "/bg give pegsolitaire", Messages.getPlain("egg.pegSolitaire"));
        }
    }

    private void sendHelpLine(CommandSender sender, String usage, String description) {
        sender.sendMessage(ChatColor.DARK_GRAY + "  - " + ChatColor.YELLOW + pad(usage, HELP_COMMAND_WIDTH) + ChatColor.GRAY + description);
    }

    /**
     * Shorter text is filled with spaces to exactly width characters, so "/bg give pegsolitaire"
     * (21 characters) gets 3 spaces. Text at or past the width still gets one space so it never
     * touches the description.
     */
    private static String pad(String text, int width) {
        if (text.length() >= width) return text + " ";
        return text + " ".repeat(width - text.length());
    }

    /**
     * Sweeps each loaded world: frames marked as boards or boxes are removed one by one and
     * counted, then the tagged display entities left in that world are removed in bulk and counted
     * separately.
     */
    private void deleteAllBoards(CommandSender sender) {
        int frames = 0;
        int displays = 0;
        for (World world : Bukkit.getWorlds()) {
            // The loop walks a fixed copy of the frames while boards are being removed.
            List<ItemFrame> allFrames = new ArrayList<>(world.getEntitiesByClass(ItemFrame.class));
            for (ItemFrame frame : allFrames) {
                // Frames that are already gone are neither removed again nor counted.
                if (!frame.isValid() || !BoxDisplays.isBoardFrame(frame)) continue;
                Main.removeBoard(frame);
                frames++;
            }
            displays += BoxDisplays.removeBoardDisplays(world);
        }
        sender.sendMessage(Messages.get("command.deletedBoards", "count", frames));
        if (displays > 0)
            sender.sendMessage(Messages.get("command.deletedDisplays", "count", displays));
    }

    /**
     * Needs a player's location; other senders get the players-only message and nothing is
     * removed.
     */
    private void deleteNearbyBoards(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) return;
        int frames = 0;
        Location loc = player.getLocation();
        // This value is compared with a squared distance, so frames within 2 blocks count as
        // nearby. A frame 1.5 blocks away (squared 2.25) is removed, and one 2.5 blocks away
        // (squared 6.25) is kept.
        double radius = 4.0D;
        for (Entity entity : new ArrayList<>(player.getWorld().getEntities())) {
            if (!(entity instanceof ItemFrame frame) || !frame.isValid() || !BoxDisplays.isBoardFrame(frame)) continue;
            if (frame.getLocation().distanceSquared(loc) > radius) continue;
            Main.removeBoard(frame);
            frames++;
        }
        int displays = BoxDisplays.removeBoardDisplaysNear(loc, DELNEAR_RADIUS);
        sender.sendMessage(Messages.get("command.deletedNearby", "boards", frames, "displays", displays));
    }

    /**
     * Casts the sender to a player, or sends the players-only message and returns null; every
     * caller must handle the null.
     */
    private Player asPlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sender.sendMessage(Messages.get("command.playersOnly"));
        return null;
    }

    private void giveItem(Player player, ItemStack item, String label) {
        if (player == null) return;
        // What a full inventory can't hold is dropped at the player's feet.
        player.getInventory().addItem(item).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        player.sendMessage(Messages.get("command.receivedBoard", "board", label));
    }

    /**
     * Keeps the values that start with the lower-cased input; a null input counts as empty and so
     * matches every value.
     */
    private static List<String> matchPrefix(String input, List<String> values) {
        String lower = input == null ? "" : input.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String value : values)
            if (value.startsWith(lower)) result.add(value);
        return result;
    }

    /**
     * A non-premium build offers only box, chess and tictactoe, the three the help text always
     * lists.
     */
    private static List<String> giveOptions() {
        return FeatureFlags.isPremiumBuild() ? GIVE_OPTIONS : List.of("box", "chess", "tictactoe");
    }
}
