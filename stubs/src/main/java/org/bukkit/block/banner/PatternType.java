// Stand-in for the Paper server API (BoardGames host stand-in): banner pattern types, looked up through Registry.BANNER_PATTERN.
package org.bukkit.block.banner;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PatternType implements Keyed {
    private static final List<PatternType> VALUES = new ArrayList<>();

    public static final PatternType BASE = register("base");
    public static final PatternType SQUARE_BOTTOM_LEFT = register("square_bottom_left");
    public static final PatternType SQUARE_BOTTOM_RIGHT = register("square_bottom_right");
    public static final PatternType SQUARE_TOP_LEFT = register("square_top_left");
    public static final PatternType SQUARE_TOP_RIGHT = register("square_top_right");
    public static final PatternType STRIPE_BOTTOM = register("stripe_bottom");
    public static final PatternType STRIPE_TOP = register("stripe_top");
    public static final PatternType STRIPE_LEFT = register("stripe_left");
    public static final PatternType STRIPE_RIGHT = register("stripe_right");
    public static final PatternType STRIPE_CENTER = register("stripe_center");
    public static final PatternType STRIPE_MIDDLE = register("stripe_middle");
    public static final PatternType STRIPE_DOWNRIGHT = register("stripe_downright");
    public static final PatternType STRIPE_DOWNLEFT = register("stripe_downleft");
    public static final PatternType SMALL_STRIPES = register("small_stripes");
    public static final PatternType CROSS = register("cross");
    public static final PatternType STRAIGHT_CROSS = register("straight_cross");
    public static final PatternType TRIANGLE_BOTTOM = register("triangle_bottom");
    public static final PatternType TRIANGLE_TOP = register("triangle_top");
    public static final PatternType TRIANGLES_BOTTOM = register("triangles_bottom");
    public static final PatternType TRIANGLES_TOP = register("triangles_top");
    public static final PatternType DIAGONAL_LEFT = register("diagonal_left");
    public static final PatternType DIAGONAL_UP_RIGHT = register("diagonal_up_right");
    public static final PatternType DIAGONAL_UP_LEFT = register("diagonal_up_left");
    public static final PatternType DIAGONAL_RIGHT = register("diagonal_right");
    public static final PatternType CIRCLE = register("circle");
    public static final PatternType RHOMBUS = register("rhombus");
    public static final PatternType HALF_VERTICAL = register("half_vertical");
    public static final PatternType HALF_HORIZONTAL = register("half_horizontal");
    public static final PatternType HALF_VERTICAL_RIGHT = register("half_vertical_right");
    public static final PatternType HALF_HORIZONTAL_BOTTOM = register("half_horizontal_bottom");
    public static final PatternType BORDER = register("border");
    public static final PatternType CURLY_BORDER = register("curly_border");
    public static final PatternType GRADIENT = register("gradient");
    public static final PatternType GRADIENT_UP = register("gradient_up");
    public static final PatternType BRICKS = register("bricks");
    public static final PatternType GLOBE = register("globe");
    public static final PatternType CREEPER = register("creeper");
    public static final PatternType SKULL = register("skull");
    public static final PatternType FLOWER = register("flower");
    public static final PatternType MOJANG = register("mojang");
    public static final PatternType PIGLIN = register("piglin");
    public static final PatternType FLOW = register("flow");
    public static final PatternType GUSTER = register("guster");

    private final NamespacedKey key;

    private PatternType(NamespacedKey key) {
        this.key = key;
    }

    private static PatternType register(String key) {
        PatternType type = new PatternType(NamespacedKey.minecraft(key));
        VALUES.add(type);
        return type;
    }

    /** Stand-in: every pattern type, for the registry. */
    public static List<PatternType> valuesStandIn() { return List.copyOf(VALUES); }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
