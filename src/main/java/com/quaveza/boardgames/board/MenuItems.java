package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class MenuItems {
    private MenuItems() {
    }

    public static ItemStack createItem(Material material, String name, String lore) {
        return BoardMenu.createItem(material, name, lore);
    }

    /**
     * This two-argument overload returns a glowing item, unlike the three-argument one, and is
     * package-private.
     */
    static ItemStack createItem(Material material, String name) {
        return BoardMenu.createGlowItem(material, name);
    }

    public static ItemStack createToggleItem(boolean enabled, Material enabledMaterial, Material disabledMaterial, String name) {
        return createItem(enabled ? enabledMaterial : disabledMaterial, name, null);
    }

    public static ItemStack createSettingItem(Material material, String name, boolean enabled, String status) {
        // The name turns green when enabled and red otherwise, and the lore shows the status
        // through the "settings.current" message.
        return createItem(material, (enabled ? ChatColor.GREEN : ChatColor.RED) + name, Messages.get("settings.current", "value", status));
    }

    static ItemStack createValueItem(Material material, String label, String value) {
        // Fills the "menu.value" template, for example label "Size" and value "7" gives "Size: 7"
        // with the default template.
        return createItem(material, Messages.get("menu.value", "label", label, "value", value), null);
    }
}
