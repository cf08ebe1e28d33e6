// Stand-in for the Paper server API (BoardGames host stand-in): an entity with eyes.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(World world, Location location, UUID uuid) {
        super(world, location, uuid);
    }

    public abstract double getEyeHeight();

    /** The location of the eyes: eye height above the feet, looking the same way. */
    public Location getEyeLocation() {
        Location loc = getLocation();
        loc.setY(loc.getY() + getEyeHeight());
        return loc;
    }

    /** The first solid block on the line of sight within maxDistance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Vector start = eye.toVector();
        for (Block block : blocksAlong(start, dir, maxDistance)) {
            if (!block.getType().isSolid()) continue;
            if (block.getBoundingBox().rayTrace(start, dir, maxDistance) != null) return block;
        }
        return null;
    }

    private List<Block> blocksAlong(Vector start, Vector dir, double maxDistance) {
        List<Block> out = new ArrayList<>();
        Block last = null;
        for (double t = 0; t <= maxDistance; t += 0.05) {
            Vector p = start.clone().add(dir.clone().multiply(t));
            Block b = world.getBlockAt(p.getBlockX(), p.getBlockY(), p.getBlockZ());
            if (!b.equals(last)) out.add(b);
            last = b;
        }
        return out;
    }
}
