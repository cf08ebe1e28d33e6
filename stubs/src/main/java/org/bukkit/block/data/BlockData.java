// Stand-in for the Paper server API (BoardGames host stand-in): block data, reduced to its material.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    /** Stand-in constructor; the real API creates block data through Material.createBlockData(). */
    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }

    public String getAsString() { return material.getKey().toString(); }

    @Override
    public BlockData clone() { return new BlockData(material); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockData b && b.material == material; }

    @Override
    public int hashCode() { return material.hashCode(); }

    @Override
    public String toString() { return "BlockData{" + getAsString() + "}"; }
}
