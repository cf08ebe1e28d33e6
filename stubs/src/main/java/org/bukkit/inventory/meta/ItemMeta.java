// Stand-in for the Paper server API (BoardGames host stand-in): an item's name, lore, enchantments, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class ItemMeta implements Cloneable, PersistentDataHolder {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();
    private Integer customModelData;
    private boolean unbreakable;
    private Boolean glintOverride;

    protected ItemMeta() {
    }

    /** Stand-in: the empty meta an item of this material starts with (null for air). */
    public static ItemMeta forMaterialStandIn(Material type) {
        if (type.isAir()) return null;
        if (type == Material.FILLED_MAP) return new MapMeta();
        if (type.name().endsWith("_BANNER")) return new BannerMeta();
        // Every other non-air material gets a plain ItemMeta in this stub, whereas the server
        // gives many materials their own meta type, such as PotionMeta for potions.
        return new ItemMeta();
    }

    /** Stand-in: a copy of the meta as the given material's kind of meta, keeping the common fields. */
    public static ItemMeta convertStandIn(ItemMeta meta, Material type) {
        ItemMeta target = forMaterialStandIn(type);
        if (target == null) return null;
        if (target.getClass() == meta.getClass()) return meta.clone();
        ItemMeta copy = meta.clone();
        target.displayName = copy.displayName;
        target.lore = copy.lore;
        target.enchants = copy.enchants;
        target.flags = copy.flags;
        target.data = copy.data;
        target.customModelData = copy.customModelData;
        target.unbreakable = copy.unbreakable;
        target.glintOverride = copy.glintOverride;
        return target;
    }

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { this.displayName = name; }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copyStandIn();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && data.equals(m.data) && Objects.equals(customModelData, m.customModelData)
                && unbreakable == m.unbreakable && Objects.equals(glintOverride, m.glintOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, data, customModelData, unbreakable, glintOverride);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        if (displayName != null) sb.append("name=\"").append(displayName).append("\" ");
        if (lore != null) sb.append("lore=").append(lore).append(' ');
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(' ');
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(' ');
        if (!data.isEmpty()) sb.append("data=").append(data).append(' ');
        return sb.toString().trim() + "}";
    }
}
