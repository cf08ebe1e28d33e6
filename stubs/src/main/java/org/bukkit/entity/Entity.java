// Stand-in for the Paper server API (BoardGames host stand-in): an entity in a world: UUID, position, persistent data, validity.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.StandInText;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

public abstract class Entity implements CommandSender, PersistentDataHolder {
    private final UUID uuid;
    private final int entityId;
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
    private boolean glowing;
    private boolean silent;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private String customName;
    private boolean customNameVisible;

    /** Stand-in constructor; the plug-in spawns entities through World.spawn / spawnEntity. */
    protected Entity(World world, Location location, UUID uuid) {
        this.world = world;
        this.uuid = uuid != null ? uuid : world.nextUniqueIdStandIn();
        this.entityId = world.nextEntityIdStandIn();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    public abstract EntityType getType();

    public UUID getUniqueId() { return uuid; }

    public int getEntityId() { return entityId; }

    public World getWorld() { return world; }

    @Override
    public Server getServer() { return world.getServerStandIn(); }

    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    public Location getLocation(Location loc) {
        if (loc == null) return null;
        loc.setWorld(world);
        loc.setX(x);
        loc.setY(y);
        loc.setZ(z);
        loc.setYaw(yaw);
        loc.setPitch(pitch);
        return loc;
    }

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

    public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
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

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        BoundingBox area = getBoundingBox().expand(dx, dy, dz);
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getNearbyEntities(area)) if (e != this) out.add(e);
        return out;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (added) world.removeEntityStandIn(this);
        added = false;
    }

    public boolean isValid() { return added && !removed; }

    public boolean isDead() { return removed; }

    /** Stand-in: called by the world when it adds this entity. */
    public void markAddedStandIn() { added = true; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isVisibleByDefault() { return visibleByDefault; }

    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }

    public boolean isGlowing() { return glowing; }

    public void setGlowing(boolean flag) { this.glowing = flag; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean flag) { this.silent = flag; }

    public boolean hasGravity() { return gravity; }

    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean flag) { this.invulnerable = flag; }

    public boolean isPersistent() { return persistent; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { this.customName = name; }

    public Component customName() { return customName == null ? null : Component.text(customName); }

    public void customName(Component name) { this.customName = name == null ? null : StandInText.plain(name); }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }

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
    public boolean isPermissionSet(String name) { return false; }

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
