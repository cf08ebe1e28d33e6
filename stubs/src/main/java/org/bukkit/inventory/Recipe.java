// Stand-in for the Paper server API (BoardGames host stand-in): a crafting recipe.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
