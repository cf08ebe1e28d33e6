// Stand-in for the Paper server API (BoardGames host stand-in): an entity with eyes.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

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
}
