// Stand-in for the Paper server API (BoardGames host stand-in): materials (blocks and items) that the plug-in and the flat world use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR(Kind.AIR),
    CAVE_AIR(Kind.AIR),
    VOID_AIR(Kind.AIR),
    STONE(Kind.S),
    GRASS_BLOCK(Kind.S),
    DIRT(Kind.S),
    BEDROCK(Kind.S),
    COBBLESTONE(Kind.S),
    SAND(Kind.S),
    GRAVEL(Kind.S),
    OAK_PLANKS(Kind.S),
    SPRUCE_PLANKS(Kind.S),
    BIRCH_PLANKS(Kind.S),
    DARK_OAK_PLANKS(Kind.S),
    OAK_LOG(Kind.S),
    GLASS(Kind.S),
    BARRIER(Kind.S),
    BARREL(Kind.S),
    CHEST(Kind.S),
    CRAFTING_TABLE(Kind.S),
    COMMAND_BLOCK(Kind.S),
    REDSTONE_BLOCK(Kind.S),
    TARGET(Kind.S),
    BOOKSHELF(Kind.S),
    IRON_BLOCK(Kind.S),
    GOLD_BLOCK(Kind.S),
    DIAMOND_BLOCK(Kind.S),
    QUARTZ_BLOCK(Kind.S),
    SMOOTH_STONE(Kind.S),
    OAK_SLAB(Kind.S),
    STONE_SLAB(Kind.S),
    IRON_BARS(Kind.S),
    GLASS_PANE(Kind.S),
    PLAYER_HEAD(Kind.S),
    SCAFFOLDING(Kind.S),
    WHITE_CONCRETE(Kind.S),
    WHITE_WOOL(Kind.S),
    WHITE_TERRACOTTA(Kind.S),
    WHITE_STAINED_GLASS(Kind.S),
    WHITE_STAINED_GLASS_PANE(Kind.S),
    WHITE_CONCRETE_POWDER(Kind.S),
    ORANGE_CONCRETE(Kind.S),
    ORANGE_WOOL(Kind.S),
    ORANGE_TERRACOTTA(Kind.S),
    ORANGE_STAINED_GLASS(Kind.S),
    ORANGE_STAINED_GLASS_PANE(Kind.S),
    ORANGE_CONCRETE_POWDER(Kind.S),
    MAGENTA_CONCRETE(Kind.S),
    MAGENTA_WOOL(Kind.S),
    MAGENTA_TERRACOTTA(Kind.S),
    MAGENTA_STAINED_GLASS(Kind.S),
    MAGENTA_STAINED_GLASS_PANE(Kind.S),
    MAGENTA_CONCRETE_POWDER(Kind.S),
    LIGHT_BLUE_CONCRETE(Kind.S),
    LIGHT_BLUE_WOOL(Kind.S),
    LIGHT_BLUE_TERRACOTTA(Kind.S),
    LIGHT_BLUE_STAINED_GLASS(Kind.S),
    LIGHT_BLUE_STAINED_GLASS_PANE(Kind.S),
    LIGHT_BLUE_CONCRETE_POWDER(Kind.S),
    YELLOW_CONCRETE(Kind.S),
    YELLOW_WOOL(Kind.S),
    YELLOW_TERRACOTTA(Kind.S),
    YELLOW_STAINED_GLASS(Kind.S),
    YELLOW_STAINED_GLASS_PANE(Kind.S),
    YELLOW_CONCRETE_POWDER(Kind.S),
    LIME_CONCRETE(Kind.S),
    LIME_WOOL(Kind.S),
    LIME_TERRACOTTA(Kind.S),
    LIME_STAINED_GLASS(Kind.S),
    LIME_STAINED_GLASS_PANE(Kind.S),
    LIME_CONCRETE_POWDER(Kind.S),
    PINK_CONCRETE(Kind.S),
    PINK_WOOL(Kind.S),
    PINK_TERRACOTTA(Kind.S),
    PINK_STAINED_GLASS(Kind.S),
    PINK_STAINED_GLASS_PANE(Kind.S),
    PINK_CONCRETE_POWDER(Kind.S),
    GRAY_CONCRETE(Kind.S),
    GRAY_WOOL(Kind.S),
    GRAY_TERRACOTTA(Kind.S),
    GRAY_STAINED_GLASS(Kind.S),
    GRAY_STAINED_GLASS_PANE(Kind.S),
    GRAY_CONCRETE_POWDER(Kind.S),
    LIGHT_GRAY_CONCRETE(Kind.S),
    LIGHT_GRAY_WOOL(Kind.S),
    LIGHT_GRAY_TERRACOTTA(Kind.S),
    LIGHT_GRAY_STAINED_GLASS(Kind.S),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.S),
    LIGHT_GRAY_CONCRETE_POWDER(Kind.S),
    CYAN_CONCRETE(Kind.S),
    CYAN_WOOL(Kind.S),
    CYAN_TERRACOTTA(Kind.S),
    CYAN_STAINED_GLASS(Kind.S),
    CYAN_STAINED_GLASS_PANE(Kind.S),
    CYAN_CONCRETE_POWDER(Kind.S),
    PURPLE_CONCRETE(Kind.S),
    PURPLE_WOOL(Kind.S),
    PURPLE_TERRACOTTA(Kind.S),
    PURPLE_STAINED_GLASS(Kind.S),
    PURPLE_STAINED_GLASS_PANE(Kind.S),
    PURPLE_CONCRETE_POWDER(Kind.S),
    BLUE_CONCRETE(Kind.S),
    BLUE_WOOL(Kind.S),
    BLUE_TERRACOTTA(Kind.S),
    BLUE_STAINED_GLASS(Kind.S),
    BLUE_STAINED_GLASS_PANE(Kind.S),
    BLUE_CONCRETE_POWDER(Kind.S),
    BROWN_CONCRETE(Kind.S),
    BROWN_WOOL(Kind.S),
    BROWN_TERRACOTTA(Kind.S),
    BROWN_STAINED_GLASS(Kind.S),
    BROWN_STAINED_GLASS_PANE(Kind.S),
    BROWN_CONCRETE_POWDER(Kind.S),
    GREEN_CONCRETE(Kind.S),
    GREEN_WOOL(Kind.S),
    GREEN_TERRACOTTA(Kind.S),
    GREEN_STAINED_GLASS(Kind.S),
    GREEN_STAINED_GLASS_PANE(Kind.S),
    GREEN_CONCRETE_POWDER(Kind.S),
    RED_CONCRETE(Kind.S),
    RED_WOOL(Kind.S),
    RED_TERRACOTTA(Kind.S),
    RED_STAINED_GLASS(Kind.S),
    RED_STAINED_GLASS_PANE(Kind.S),
    RED_CONCRETE_POWDER(Kind.S),
    BLACK_CONCRETE(Kind.S),
    BLACK_WOOL(Kind.S),
    BLACK_TERRACOTTA(Kind.S),
    BLACK_STAINED_GLASS(Kind.S),
    BLACK_STAINED_GLASS_PANE(Kind.S),
    BLACK_CONCRETE_POWDER(Kind.S),
    STRUCTURE_VOID(Kind.N),
    REDSTONE_WIRE(Kind.N),
    REPEATER(Kind.N),
    COMPARATOR(Kind.N),
    TORCH(Kind.N),
    OAK_BUTTON(Kind.N),
    STONE_BUTTON(Kind.N),
    LEVER(Kind.N),
    WHITE_CARPET(Kind.N),
    ORANGE_CARPET(Kind.N),
    MAGENTA_CARPET(Kind.N),
    LIGHT_BLUE_CARPET(Kind.N),
    YELLOW_CARPET(Kind.N),
    LIME_CARPET(Kind.N),
    PINK_CARPET(Kind.N),
    GRAY_CARPET(Kind.N),
    LIGHT_GRAY_CARPET(Kind.N),
    CYAN_CARPET(Kind.N),
    PURPLE_CARPET(Kind.N),
    BLUE_CARPET(Kind.N),
    BROWN_CARPET(Kind.N),
    GREEN_CARPET(Kind.N),
    RED_CARPET(Kind.N),
    BLACK_CARPET(Kind.N),
    WHITE_BANNER(Kind.N, 16),
    ORANGE_BANNER(Kind.N, 16),
    MAGENTA_BANNER(Kind.N, 16),
    LIGHT_BLUE_BANNER(Kind.N, 16),
    YELLOW_BANNER(Kind.N, 16),
    LIME_BANNER(Kind.N, 16),
    PINK_BANNER(Kind.N, 16),
    GRAY_BANNER(Kind.N, 16),
    LIGHT_GRAY_BANNER(Kind.N, 16),
    CYAN_BANNER(Kind.N, 16),
    PURPLE_BANNER(Kind.N, 16),
    BLUE_BANNER(Kind.N, 16),
    BROWN_BANNER(Kind.N, 16),
    GREEN_BANNER(Kind.N, 16),
    RED_BANNER(Kind.N, 16),
    BLACK_BANNER(Kind.N, 16),
    WHITE_DYE(Kind.I),
    ORANGE_DYE(Kind.I),
    MAGENTA_DYE(Kind.I),
    LIGHT_BLUE_DYE(Kind.I),
    YELLOW_DYE(Kind.I),
    LIME_DYE(Kind.I),
    PINK_DYE(Kind.I),
    GRAY_DYE(Kind.I),
    LIGHT_GRAY_DYE(Kind.I),
    CYAN_DYE(Kind.I),
    PURPLE_DYE(Kind.I),
    BLUE_DYE(Kind.I),
    BROWN_DYE(Kind.I),
    GREEN_DYE(Kind.I),
    RED_DYE(Kind.I),
    BLACK_DYE(Kind.I),
    REDSTONE(Kind.I),
    STICK(Kind.I),
    PAPER(Kind.I),
    BOOK(Kind.I),
    MAP(Kind.I),
    FILLED_MAP(Kind.I),
    ITEM_FRAME(Kind.I),
    GLOW_ITEM_FRAME(Kind.I),
    PAINTING(Kind.I),
    CLOCK(Kind.I),
    COMPASS(Kind.I),
    EXPERIENCE_BOTTLE(Kind.I),
    NAME_TAG(Kind.I),
    GOLD_INGOT(Kind.I),
    IRON_INGOT(Kind.I),
    DIAMOND(Kind.I),
    EMERALD(Kind.I),
    SLIME_BALL(Kind.I),
    BONE(Kind.I),
    SNOWBALL(Kind.I),
    ARMOR_STAND(Kind.I, 16),
    BUNDLE(Kind.I, 1),
    WRITABLE_BOOK(Kind.I, 1),
    WRITTEN_BOOK(Kind.I, 1),
    ENCHANTED_BOOK(Kind.I, 1),
    IRON_AXE(Kind.I, 1),
    IRON_SWORD(Kind.I, 1),
    WOODEN_SWORD(Kind.I, 1),
    DIAMOND_SWORD(Kind.I, 1),
    SHEARS(Kind.I, 1);

    private enum Kind { AIR, S, N, I }

    private final Kind kind;
    private final int maxStack;

    Material(Kind kind) { this(kind, 64); }

    Material(Kind kind, int maxStack) {
        this.kind = kind;
        this.maxStack = maxStack;
    }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public boolean isAir() { return kind == Kind.AIR; }

    public boolean isBlock() { return kind != Kind.I; }

    public boolean isItem() { return kind != Kind.AIR && this != REDSTONE_WIRE; }

    public boolean isSolid() { return kind == Kind.S; }

    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block type: " + this);
        return new BlockData(this);
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring("minecraft:".length());
        return getMaterial(n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replace('-', '_'));
    }
}
