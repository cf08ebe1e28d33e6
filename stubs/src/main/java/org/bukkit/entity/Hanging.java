// Stand-in for the Paper server API (BoardGames host stand-in): an entity hanging on a block face; it sits flat against its block.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;

public abstract class Hanging extends Entity {
    /** Thickness of the hanging entity, in blocks. */
    private static final double THICKNESS = 1.0 / 16.0;

    private BlockFace facing = BlockFace.SOUTH;
    private int blockX;
    private int blockY;
    private int blockZ;

    protected Hanging(World world, Location location, UUID uuid) {
        super(world, location, uuid);
        blockX = location.getBlockX();
        blockY = location.getBlockY();
        blockZ = location.getBlockZ();
        facing = defaultFacing(world.getBlockAt(blockX, blockY, blockZ));
        snap();
    }

    /** The first face whose supporting neighbour is solid (EAST, NORTH, WEST, SOUTH, UP, DOWN), SOUTH when none is. */
    private static BlockFace defaultFacing(Block block) {
        for (BlockFace face : new BlockFace[] {BlockFace.EAST, BlockFace.NORTH, BlockFace.WEST, BlockFace.SOUTH, BlockFace.UP, BlockFace.DOWN}) {
            if (block.getRelative(face.getOppositeFace()).getType().isSolid()) return face;
        }
        return BlockFace.SOUTH;
    }

    public BlockFace getFacing() { return facing; }

    public BlockFace getAttachedFace() { return facing.getOppositeFace(); }

    /** Without force the face is refused (false) when the block it would hang on is not solid. */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        if (!face.isCartesian()) throw new IllegalArgumentException(face + " is not a valid facing direction");
        Block support = world.getBlockAt(blockX, blockY, blockZ).getRelative(face.getOppositeFace());
        if (!force && !support.getType().isSolid()) return false;
        facing = face;
        snap();
        return true;
    }

    @Override
    public void setLocationStandIn(Location loc) {
        blockX = loc.getBlockX();
        blockY = loc.getBlockY();
        blockZ = loc.getBlockZ();
        super.setLocationStandIn(loc);
        snap();
    }

    /** Centre of the block, pushed towards the attached face so that the entity lies flat on it. */
    private void snap() {
        BlockFace attached = facing.getOppositeFace();
        double offset = 0.5 - THICKNESS / 2;
        Location snapped = new Location(world, blockX + 0.5 + attached.getModX() * offset,
                blockY + 0.5 + attached.getModY() * offset, blockZ + 0.5 + attached.getModZ() * offset,
                yawOf(facing), pitchOf(facing));
        super.setLocationStandIn(snapped);
    }

    private static float yawOf(BlockFace face) {
        return switch (face) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
    }

    private static float pitchOf(BlockFace face) {
        return face == BlockFace.UP ? -90f : face == BlockFace.DOWN ? 90f : 0f;
    }

    /** The whole face of its block, THICKNESS deep, against the attached side. */
    @Override
    public BoundingBox getBoundingBox() {
        double minX = blockX, minY = blockY, minZ = blockZ, maxX = blockX + 1, maxY = blockY + 1, maxZ = blockZ + 1;
        switch (facing.getOppositeFace()) {
            case DOWN -> maxY = minY + THICKNESS;
            case UP -> minY = maxY - THICKNESS;
            case NORTH -> maxZ = minZ + THICKNESS;
            case SOUTH -> minZ = maxZ - THICKNESS;
            case WEST -> maxX = minX + THICKNESS;
            case EAST -> minX = maxX - THICKNESS;
            default -> { }
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
