// Stand-in for the Paper server API (BoardGames host stand-in): the in-memory server: world, players, plug-in manager, scheduler,
// commands, recipes, maps, recorded sounds and an output sink for chat and logs.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<Integer, MapView> maps = new TreeMap<>();
    private final List<String> playedSounds = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    // Each server of one JVM draws other UUIDs, as separate real servers would.
    private static int serversStarted;
    private final Random uuidSource = new Random(20240613L + serversStarted++);
    private final ConsoleCommandSender console = new Console();
    private final Logger logger = new PluginLogger("", "Minecraft", this);
    private final Object outputLock = new Object();
    private volatile Consumer<String> output = System.out::println;
    private volatile int currentTick;
    private int nextMapId;

    /** Creates the flat world "world"; output goes to System.out until setOutput. */
    public Server() {
        worlds.put("world", new World(this, "world"));
    }

    // ---- stand-in plumbing

    /** Stand-in: where chat to players and the console, and log records, are printed. */
    public void setOutput(Consumer<String> sink) { this.output = sink == null ? s -> { } : sink; }

    /** Stand-in: prints one line (or several, separated by newlines) to the output sink. */
    public void printStandIn(String line) {
        synchronized (outputLock) {
            output.accept(line);
        }
    }

    /** Stand-in: keeps an exception that a handler, task or command threw (they are also logged). */
    public void recordErrorStandIn(Throwable t) { errors.add(t); }

    /** Stand-in: exceptions thrown by event handlers, tasks and commands, oldest first. */
    public List<Throwable> getUncaughtErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    /** Stand-in: records a sound as "SOUND@x,y,z volume pitch", plus " for NAME" when only one player hears it. */
    public void recordSoundStandIn(Sound sound, Location at, float volume, float pitch, String onlyFor) {
        playedSounds.add(sound.name() + "@" + fmt(at.getX()) + "," + fmt(at.getY()) + "," + fmt(at.getZ()) + " "
                + fmt(volume) + " " + fmt(pitch) + (onlyFor == null ? "" : " for " + onlyFor));
    }

    private static String fmt(double value) {
        String s = String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** Stand-in: a new entity UUID, the same sequence on every run. */
    public synchronized UUID nextUniqueIdStandIn() {
        long most = (uuidSource.nextLong() & ~0xF000L) | 0x4000L;
        long least = (uuidSource.nextLong() & ~(0xC000000000000000L)) | 0x8000000000000000L;
        return new UUID(most, least);
    }

    /** Stand-in: a player (offline-mode UUID) joins at 0.5, 64, 0.5 in "world", not op. */
    public Player addPlayer(String name) {
        World world = worlds.get("world");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Player player = new Player(world, new Location(world, 0.5, 64, 0.5, 0f, 0f), uuid, name);
        synchronized (players) {
            players.put(uuid, player);
        }
        world.addEntityStandIn(player);
        return player;
    }

    /** Stand-in: advances one tick: waits for earlier async tasks, runs the sync tasks now due, then renders framed maps. */
    public void tick() {
        scheduler.awaitAsyncStandIn();
        currentTick++;
        scheduler.runDueStandIn(currentTick);
        renderFramedMaps();
    }

    private void renderFramedMaps() {
        for (World world : getWorlds()) {
            List<Player> viewers = world.getPlayers();
            if (viewers.isEmpty()) continue;
            for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                ItemStack item = frame.getItem();
                if (item.getType() != Material.FILLED_MAP) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof MapMeta mapMeta && mapMeta.getMapView() != null) {
                    try {
                        mapMeta.getMapView().renderStandIn(viewers.get(0));
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Map renderer threw", t);
                    }
                }
            }
        }
    }

    public int getCurrentTick() { return currentTick; }

    // ---- worlds and players

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World getWorld(String name) { return worlds.get(name); }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    // ---- inventories and maps

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, title == null ? null : Component.text(title));
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventory(owner, size, InventoryType.CHEST, title);
    }

    /** A new map (with a default renderer that draws nothing) for the world. */
    public MapView createMap(World world) {
        synchronized (maps) {
            MapView view = new MapView(nextMapId++);
            view.addRenderer(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player player) {
                }
            });
            maps.put(view.getId(), view);
            return view;
        }
    }

    public MapView getMap(int id) {
        synchronized (maps) {
            return maps.get(id);
        }
    }

    // ---- recipes

    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) return false;
        synchronized (recipes) {
            if (recipes.containsKey(keyed.getKey()))
                throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
            recipes.put(keyed.getKey(), recipe);
        }
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.remove(key) != null;
        }
    }

    public Recipe getRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.get(key);
        }
    }

    public Iterator<Recipe> recipeIterator() {
        synchronized (recipes) {
            return new ArrayList<>(recipes.values()).iterator();
        }
    }

    // ---- commands

    /** Stand-in: registers a plug-in command under its name and aliases (and "plugin:name"). */
    public void registerCommand(PluginCommand command) {
        synchronized (commands) {
            String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
            List<String> labels = new ArrayList<>();
            labels.add(command.getName());
            labels.addAll(command.getAliases());
            for (String label : labels) {
                String l = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(l, command);
                commands.put(prefix + l, command);
            }
        }
    }

    /** Stand-in: forgets every command the plug-in registered. */
    public void unregisterCommands(Plugin plugin) {
        synchronized (commands) {
            commands.values().removeIf(c -> c.getPlugin() == plugin);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Runs "label args..." (no leading '/'); an unknown label sends "Unknown command" and returns false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine
                    + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
        return true;
    }

    /** Stand-in: the completions for a partly typed line (no leading '/'); a trailing space gives an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length < 2) return new ArrayList<>();
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) return new ArrayList<>();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            return command.tabComplete(sender, label, args);
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception tab-completing '" + commandLine + "'", t);
            return new ArrayList<>();
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            if (message != null) printStandIn("[console] " + StandInText.plain(message));
        }

        @Override
        public Server getServer() { return Server.this; }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean isOp() { return true; }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }

        @Override
        public boolean hasPermission(String name) { return true; }
    }
}
