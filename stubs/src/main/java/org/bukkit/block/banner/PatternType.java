// Stand-in for the Paper server API (BoardGames host stand-in): banner pattern types, looked up through Registry.BANNER_PATTERN.
package org.bukkit.block.banner;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PatternType implements Keyed {
    private static final List<PatternType> VALUES = new ArrayList<>();

    /**
     * Only these thirteen patterns exist in this stub, whereas Paper registers every vanilla
     * banner pattern, so any other pattern is absent from the stub's registry.
     */
    public static final PatternType STRIPE_TOP = register("stripe_top");
    public static final PatternType STRIPE_CENTER = register("stripe_center");
    public static final PatternType STRIPE_DOWNLEFT = register("stripe_downleft");
    public static final PatternType SMALL_STRIPES = register("small_stripes");
    public static final PatternType CROSS = register("cross");
    public static final PatternType STRAIGHT_CROSS = register("straight_cross");
    public static final PatternType TRIANGLE_BOTTOM = register("triangle_bottom");
    public static final PatternType TRIANGLES_TOP = register("triangles_top");
    public static final PatternType CIRCLE = register("circle");
    public static final PatternType RHOMBUS = register("rhombus");
    public static final PatternType HALF_HORIZONTAL_BOTTOM = register("half_horizontal_bottom");
    public static final PatternType BORDER = register("border");
    public static final PatternType CURLY_BORDER = register("curly_border");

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
