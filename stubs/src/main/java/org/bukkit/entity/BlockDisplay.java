// Stand-in for the Paper server API (BoardGames host stand-in): a display showing a block.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    /** Stand-in constructor; use World.spawn(location, BlockDisplay.class, ...). */
    public BlockDisplay(World world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() { return EntityType.BLOCK_DISPLAY; }

    public BlockData getBlock() { return block.clone(); }

    public void setBlock(BlockData block) {
        if (block == null) throw new IllegalArgumentException("Block cannot be null");
        this.block = block.clone();
    }
}
