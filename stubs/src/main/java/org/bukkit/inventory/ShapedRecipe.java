// Stand-in for the Paper server API (BoardGames host stand-in): a shaped crafting recipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3)
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int lastLen = -1;
        for (String row : shape) {
            if (row == null || row.length() < 1 || row.length() > 3)
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            if (lastLen != -1 && lastLen != row.length())
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            lastLen = row.length();
        }
        this.rows = shape.clone();
        Map<Character, RecipeChoice> newIngredients = new LinkedHashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) newIngredients.put(c, ingredients.get(c));
        }
        newIngredients.remove(' ');
        this.ingredients = newIngredients;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape:" + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> result = new HashMap<>();
        for (Map.Entry<Character, RecipeChoice> e : ingredients.entrySet())
            result.put(e.getKey(), e.getValue() == null ? null : e.getValue().getItemStack());
        return result;
    }

    /**
     * Before shape is called, this stub returns an empty array, whereas Bukkit's getShape clones
     * the rows directly and so fails at that point.
     */
    public String[] getShape() { return rows == null ? new String[0] : rows.clone(); }

    @Override
    public ItemStack getResult() { return output.clone(); }

    @Override
    public NamespacedKey getKey() { return key; }
}
