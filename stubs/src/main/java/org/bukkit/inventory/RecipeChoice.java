// Stand-in for the Paper server API (BoardGames host stand-in): what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    ItemStack getItemStack();

    @Override
    boolean test(ItemStack itemStack);

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            // Any non-empty list is accepted here, whereas Bukkit's MaterialChoice also rejects
            // air as a choice.
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public ItemStack getItemStack() { return new ItemStack(choices.get(0), 1); }

        @Override
        public MaterialChoice clone() { return new MaterialChoice(choices); }

        @Override
        public boolean test(ItemStack t) { return t != null && choices.contains(t.getType()); }

        @Override
        public boolean equals(Object o) { return o instanceof MaterialChoice m && m.choices.equals(choices); }

        @Override
        public int hashCode() { return choices.hashCode(); }

        @Override
        public String toString() { return "MaterialChoice{choices=" + choices + "}"; }
    }
}
