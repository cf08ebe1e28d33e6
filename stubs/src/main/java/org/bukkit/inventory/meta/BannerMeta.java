// Stand-in for the Paper server API (BoardGames host stand-in): meta of a banner item, its pattern layers.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.banner.Pattern;

/**
 * A class here, unlike Bukkit's BannerMeta interface, and patterns can only be added, never read
 * or removed.
 */
public class BannerMeta extends ItemMeta {
    private List<Pattern> patterns = new ArrayList<>();

    protected BannerMeta() {
    }

    public void addPattern(Pattern pattern) { patterns.add(pattern); }

    @Override
    public BannerMeta clone() {
        BannerMeta copy = (BannerMeta) super.clone();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && patterns.equals(((BannerMeta) o).patterns); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + patterns.hashCode(); }

    @Override
    public String toString() { return super.toString() + (patterns.isEmpty() ? "" : patterns); }
}
