// Stand-in for the Paper server API (BoardGames host stand-in): one flat world (stone up to y=62, grass at y=63, air above) holding blocks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class World {
    public static final int GROUND_Y = 63;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final Server server;
    private final String name;
    private final Map<Long, Material> changed = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    /** Stand-in constructor; the server creates its world. */
    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** Stand-in: the server this world belongs to. */
    public Server getServerStandIn() { return server; }

    // ---- blocks

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** Stand-in: the block type at a position. */
    public synchronized Material getTypeStandIn(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        if (y < MIN_Y || y >= MAX_Y) return Material.VOID_AIR;
        if (y < GROUND_Y) return Material.STONE;
        if (y == GROUND_Y) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    // ---- entities

    /** Stand-in: a fresh entity UUID (deterministic per server). */
    public UUID nextUniqueIdStandIn() { return server.nextUniqueIdStandIn(); }

    /** Stand-in: adds a constructed entity to this world. */
    public synchronized void addEntityStandIn(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        entity.markAddedStandIn();
    }

    /** Stand-in: takes an entity out of this world. */
    public synchronized void removeEntityStandIn(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    public synchronized List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public synchronized List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public synchronized <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, null);
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        return getNearbyEntities(BoundingBox.of(location.toVector(), x, y, z), filter);
    }

    /** Entities whose bounding box overlaps the box (and pass the filter). */
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (!e.getBoundingBox().overlaps(box)) continue;
            if (filter == null || filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    /** Creates the entity, runs the function on it before it is added to the world, then adds it. */
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (location == null || clazz == null) throw new IllegalArgumentException("Location or entity class cannot be null");
        Location at = location.clone();
        at.setWorld(this);
        Entity entity;
        // Only item frames, block displays and text displays can be spawned here, and any other
        // class throws IllegalArgumentException, whereas Paper spawns most entity classes.
        if (clazz == ItemFrame.class) entity = new ItemFrame(this, at);
        else if (clazz == BlockDisplay.class) entity = new BlockDisplay(this, at);
        else if (clazz == TextDisplay.class) entity = new TextDisplay(this, at);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T typed = clazz.cast(entity);
        if (function != null) function.accept(typed);
        addEntityStandIn(entity);
        return typed;
    }

    /** Drops the item as an entity at the location. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        // The item lands exactly at the given location, whereas Paper's dropItemNaturally adds a
        // small random offset to where the item drops.
        Item entity = new Item(this, at, item);
        addEntityStandIn(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (!type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        return spawn(location, type.getEntityClass());
    }

    // ---- sounds

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound, SoundCategory.MASTER, volume, pitch);
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // The category is ignored and the sound is only recorded on the server, never sent to
        // anyone, whereas Paper plays it to players near the location in that category.
        server.recordSoundStandIn(sound, location, volume, pitch, null);
    }

    @Override
    public String toString() { return "World{name=" + name + "}"; }
}
