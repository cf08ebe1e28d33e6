// Stand-in for the Paper server API (BoardGames host stand-in): an entity in a world: UUID, position, persistent data, validity.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

/**
 * Keeps an entity's position as separate fields, so getLocation builds a new Location on each
 * call, and tracks its lifecycle with two flags: isValid holds only after the world calls
 * markAddedStandIn and until remove, which runs once. A removed entity refuses teleport, and a
 * teleport to another world moves the world registration only if the entity was added. Equality
 * and hash use only the UUID.
 */
public abstract class Entity implements CommandSender, PersistentDataHolder {
    private final UUID uuid;
    protected World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean added;
    private boolean removed;
    private boolean visibleByDefault = true;
    private String customName;

    /** Stand-in constructor; the plug-in spawns entities through World.spawn / spawnEntity. */
    protected Entity(World world, Location location, UUID uuid) {
        this.world = world;
        this.uuid = uuid != null ? uuid : world.nextUniqueIdStandIn();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    public abstract EntityType getType();

    public UUID getUniqueId() { return uuid; }

    public World getWorld() { return world; }

    @Override
    public Server getServer() { return world.getServerStandIn(); }

    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    /** Stand-in: moves the entity without any checks; subclasses adjust the position (item frames snap to their block). */
    public void setLocationStandIn(Location loc) {
        this.x = loc.getX();
        this.y = loc.getY();
        this.z = loc.getZ();
        this.yaw = loc.getYaw();
        this.pitch = loc.getPitch();
    }

    public boolean teleport(Location location) {
        if (removed || location == null) return false;
        World target = location.getWorld() != null ? location.getWorld() : world;
        if (target != world && added) {
            world.removeEntityStandIn(this);
            world = target;
            target.addEntityStandIn(this);
        } else {
            world = target;
        }
        setLocationStandIn(location);
        return true;
    }

    public BlockFace getFacing() {
        float rot = ((yaw % 360) + 360) % 360;
        if (rot >= 45 && rot < 135) return BlockFace.WEST;
        if (rot >= 135 && rot < 225) return BlockFace.NORTH;
        if (rot >= 225 && rot < 315) return BlockFace.EAST;
        return BlockFace.SOUTH;
    }

    /** A zero-size box at the entity's position unless the entity type has a body. */
    public BoundingBox getBoundingBox() { return new BoundingBox(x, y, z, x, y, z); }

    public void remove() {
        if (removed) return;
        removed = true;
        if (added) world.removeEntityStandIn(this);
        added = false;
    }

    public boolean isValid() { return added && !removed; }

    /** Stand-in: called by the world when it adds this entity. */
    public void markAddedStandIn() { added = true; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isVisibleByDefault() { return visibleByDefault; }

    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }

    @Override
    public String getName() {
        if (customName != null) return customName;
        StringBuilder sb = new StringBuilder();
        for (String part : getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean isOp() { return false; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of " + getName());
    }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public boolean equals(Object o) { return o instanceof Entity e && e.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uuid=" + uuid + ", x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
