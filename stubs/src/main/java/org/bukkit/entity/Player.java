// Stand-in for the Paper server API (BoardGames host stand-in): an online player: chat received, sneaking, operator and permissions, sounds, entity visibility.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.StandInText;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public class Player extends HumanEntity {
    private boolean sneaking;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> shown = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();

    /** Stand-in constructor; players come from Server.addPlayer. */
    public Player(World world, Location location, UUID uuid, String name) {
        super(world, location, uuid, name);
    }

    @Override
    public EntityType getType() { return EntityType.PLAYER; }

    @Override
    public double getEyeHeight() { return 1.62; }

    /** 0.6 wide, 1.8 tall, standing on its location. */
    @Override
    public BoundingBox getBoundingBox() {
        Location l = getLocation();
        return new BoundingBox(l.getX() - 0.3, l.getY(), l.getZ() - 0.3, l.getX() + 0.3, l.getY() + 1.8, l.getZ() + 0.3);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player");
    }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneak) { this.sneaking = sneak; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean value) { this.op = value; }

    /** Operators have every permission; otherwise what setPermissionStandIn granted. */
    @Override
    public boolean hasPermission(String name) {
        if (op) return true;
        return permissions.getOrDefault(name.toLowerCase(), false);
    }

    /** Stand-in: grants (true) or denies (false) a permission; null forgets it. */
    public void setPermissionStandIn(String name, Boolean value) {
        if (value == null) permissions.remove(name.toLowerCase());
        else permissions.put(name.toLowerCase(), value);
    }

    /** Records the message without its '§' codes and prints it as "[name] text". */
    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        deliver(StandInText.plain(message));
    }

    private void deliver(String plain) {
        received.add(plain);
        getServer().printStandIn("[" + getName() + "] " + plain);
    }

    /** Stand-in: every message this player received, as plain text, oldest first. */
    public List<String> getReceivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void updateInventory() {
    }

    public void swingMainHand() {
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        if (hidden.contains(entity.getUniqueId())) return false;
        return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId());
    }
}
