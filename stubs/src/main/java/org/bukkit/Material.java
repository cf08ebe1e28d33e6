// Stand-in for the Paper server API (BoardGames host stand-in): materials (blocks and items) that the plug-in and the flat world use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only the materials listed here exist, while the real enum names every block and item; isAir,
 * isBlock and isSolid come from one coarse kind per constant instead of per-material data.
 */
public enum Material implements Keyed {
    AIR(Kind.AIR),
    CAVE_AIR(Kind.AIR),
    VOID_AIR(Kind.AIR),
    STONE(Kind.S),
    GRASS_BLOCK(Kind.S),
    OAK_PLANKS(Kind.S),
    BARRIER(Kind.S),
    BARREL(Kind.S),
    CHEST(Kind.S),
    CRAFTING_TABLE(Kind.S),
    COMMAND_BLOCK(Kind.S),
    REDSTONE_BLOCK(Kind.S),
    TARGET(Kind.S),
    IRON_BARS(Kind.S),
    PLAYER_HEAD(Kind.S),
    SCAFFOLDING(Kind.S),
    WHITE_CONCRETE(Kind.S),
    WHITE_WOOL(Kind.S),
    ORANGE_CONCRETE(Kind.S),
    ORANGE_WOOL(Kind.S),
    MAGENTA_CONCRETE(Kind.S),
    MAGENTA_WOOL(Kind.S),
    LIGHT_BLUE_CONCRETE(Kind.S),
    LIGHT_BLUE_WOOL(Kind.S),
    YELLOW_CONCRETE(Kind.S),
    YELLOW_WOOL(Kind.S),
    YELLOW_STAINED_GLASS(Kind.S),
    LIME_CONCRETE(Kind.S),
    LIME_WOOL(Kind.S),
    LIME_STAINED_GLASS(Kind.S),
    PINK_CONCRETE(Kind.S),
    PINK_WOOL(Kind.S),
    GRAY_CONCRETE(Kind.S),
    GRAY_WOOL(Kind.S),
    GRAY_STAINED_GLASS_PANE(Kind.S),
    LIGHT_GRAY_CONCRETE(Kind.S),
    LIGHT_GRAY_WOOL(Kind.S),
    CYAN_CONCRETE(Kind.S),
    CYAN_WOOL(Kind.S),
    PURPLE_CONCRETE(Kind.S),
    PURPLE_WOOL(Kind.S),
    BLUE_CONCRETE(Kind.S),
    BLUE_WOOL(Kind.S),
    BLUE_STAINED_GLASS(Kind.S),
    BROWN_CONCRETE(Kind.S),
    BROWN_WOOL(Kind.S),
    GREEN_CONCRETE(Kind.S),
    GREEN_WOOL(Kind.S),
    RED_CONCRETE(Kind.S),
    RED_WOOL(Kind.S),
    RED_STAINED_GLASS(Kind.S),
    BLACK_CONCRETE(Kind.S),
    BLACK_WOOL(Kind.S),
    STRUCTURE_VOID(Kind.N),
    REPEATER(Kind.N),
    COMPARATOR(Kind.N),
    WHITE_BANNER(Kind.N, 16),
    BLACK_BANNER(Kind.N, 16),
    LIME_DYE(Kind.I),
    RED_DYE(Kind.I),
    REDSTONE(Kind.I),
    PAPER(Kind.I),
    BOOK(Kind.I),
    MAP(Kind.I),
    FILLED_MAP(Kind.I),
    ITEM_FRAME(Kind.I),
    PAINTING(Kind.I),
    CLOCK(Kind.I),
    COMPASS(Kind.I),
    EXPERIENCE_BOTTLE(Kind.I),
    ARMOR_STAND(Kind.I, 16),
    BUNDLE(Kind.I, 1),
    WRITABLE_BOOK(Kind.I, 1),
    ENCHANTED_BOOK(Kind.I, 1),
    IRON_AXE(Kind.I, 1);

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

    public boolean isSolid() { return kind == Kind.S; }

    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block type: " + this);
        return new BlockData(this);
    }
}
