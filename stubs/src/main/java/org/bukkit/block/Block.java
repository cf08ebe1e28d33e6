// Stand-in for the Paper server API (BoardGames host stand-in): one block position of a world; its type lives in the world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /** Stand-in constructor; the plug-in gets blocks from World.getBlockAt or Location.getBlock. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() { return world.getTypeStandIn(x, y, z); }

    public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }

    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** A full cube for solid blocks; an empty box at the block's corner for air and other passable blocks. */
    public BoundingBox getBoundingBox() {
        if (getType().isSolid()) return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        return new BoundingBox(x, y, z, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((y * 31 + x) * 31 + z) * 31 + (world == null ? 0 : world.hashCode()); }

    @Override
    public String toString() { return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}"; }
}
