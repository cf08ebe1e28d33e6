// Stand-in for the Paper server API (BoardGames host stand-in): an item's name, lore, enchantments, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.StandInText;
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

    public Component displayName() { return displayName == null ? null : Component.text(displayName); }

    public void displayName(Component name) { this.displayName = name == null ? null : StandInText.plain(name); }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public List<Component> lore() {
        if (lore == null) return null;
        List<Component> out = new ArrayList<>();
        for (String line : lore) out.add(Component.text(line));
        return out;
    }

    public void lore(List<? extends Component> lines) {
        if (lines == null) {
            lore = null;
            return;
        }
        lore = new ArrayList<>();
        for (Component line : lines) lore.add(StandInText.plain(line));
    }

    public boolean hasEnchants() { return !enchants.isEmpty(); }

    public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }

    public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }

    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }

    public void removeEnchantments() { enchants.clear(); }

    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags) flags.remove(f);
    }

    public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(EnumSet.copyOf(flags)); }

    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    public boolean hasCustomModelData() { return customModelData != null; }

    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public boolean isUnbreakable() { return unbreakable; }

    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    public boolean hasEnchantmentGlintOverride() { return glintOverride != null; }

    public Boolean getEnchantmentGlintOverride() {
        if (glintOverride == null) throw new IllegalStateException("We don't have enchantment_glint_override! Check hasEnchantmentGlintOverride first!");
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) { this.glintOverride = override; }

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
