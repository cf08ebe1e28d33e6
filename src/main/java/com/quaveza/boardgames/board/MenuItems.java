/*
 * Builds the ItemStacks for board-game settings menus and holds the value steps those menus apply
 * on a click. Item methods format text through Messages and pass the final material, name and lore
 * to BoardMenu. The helpers nextAiMode, nextAiLevel, oppositeColor and toggledByte compute the
 * next stored value, which the matching create method then shows.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.BoardMenu;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Reusable menu item factory methods for board-game menus.
 */
public final class MenuItems {
    /**
     * Inventory slot indexes for menu buttons: the primary slots are spaced two apart, the detail
     * slots sit next to each other.
     */
    static final int SLOT_PRIMARY_LEFT = 20;
    static final int SLOT_PRIMARY_CENTER = 22;
    static final int SLOT_PRIMARY_RIGHT = 24;
    static final int SLOT_DETAIL_LEFT = 30;
    static final int SLOT_DETAIL_CENTER = 31;
    static final int SLOT_DETAIL_RIGHT = 32;

    private MenuItems() {
    }

    public static ItemStack createItem(Material material, String name, String lore) {
        return BoardMenu.createItem(material, name, lore);
    }

    /**
     * Unlike the public three-argument overload, this one goes through BoardMenu.createGlowItem
     * and takes no lore.
     */
    static ItemStack createItem(Material material, String name) {
        return BoardMenu.createGlowItem(material, name);
    }

    public static ItemStack createToggleItem(boolean enabled, Material enabledMaterial, Material disabledMaterial, String name) {
        return createItem(enabled ? enabledMaterial : disabledMaterial, name, null);
    }

    public static ItemStack createSettingItem(Material material, String name, boolean enabled, String status) {
        // The name is green when enabled and red otherwise, and the lore is the settings.current
        // message with status put in place of {value}.
        return createItem(material, (enabled ? ChatColor.GREEN : ChatColor.RED) + name, Messages.get("settings.current", "value", status));
    }

    static ItemStack createValueItem(Material material, String label, String value) {
        return createItem(material, Messages.get("menu.value", "label", label, "value", value), null);
    }

    static ItemStack createAiModeItem(int aiMode) {
        // Modes 1 and 2 get their own icons; every other value, 0 included, shows a player head,
        // the same fallback getAiModeLabel uses for its text.
        Material mat = switch (aiMode) {
            case 1 -> Material.COMPARATOR;
            case 2 -> Material.REDSTONE_BLOCK;
            default -> Material.PLAYER_HEAD;
        };
        return MenuItems.createValueItem(mat, Messages.getPlain("menu.ai.mode"), getAiModeLabel(aiMode));
    }

    static ItemStack createAiLevelItem(int aiLevel, int max) {
        return MenuItems.createItem(Material.EXPERIENCE_BOTTLE,
                Messages.get("menu.value", "label", Messages.getPlain("menu.ai.level"), "value", aiLevel),
                Messages.getPlain("menu.ai.levelRange", "max", max));
    }

    static ItemStack createColorItem(String playerLabel, String playerColor) {
        // Only the exact string "W" counts as white; anything else, null included, is shown as
        // black.
        boolean white = "W".equals(playerColor);
        return MenuItems.createValueItem(white ? Material.WHITE_CONCRETE : Material.BLACK_CONCRETE,
                playerLabel,
                white ? Messages.getPlain("colors.white") : Messages.getPlain("colors.black"));
    }

    static ItemStack createAutoRestartItem(boolean enabled) {
        return MenuItems.createValueItem(enabled ? Material.CLOCK : Material.BARRIER,
                Messages.getPlain("game.autoRestart"),
                enabled ? Messages.getPlain("menu.yes") : Messages.getPlain("menu.no"));
    }

    static ItemStack createLaunchItem() {
        return MenuItems.createItem(Material.LIME_CONCRETE, Messages.get("menu.launch"), null);
    }

    static int nextAiMode(int current) { return (current + 1) % 3; }
    /**
     * Steps through 1..max and wraps: with max 5, 3 gives 4 and 5 gives 1. max must be positive,
     * since 0 makes the modulo throw ArithmeticException.
     */
    static int nextAiLevel(int current, int max) { return (current % max) + 1; }
    /**
     * If min is above max the result is min, because Math.max is applied last; clamp(12, 1, 10)
     * gives 10.
     */
    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    static String oppositeColor(String current) { return "W".equals(current) ? "B" : "W"; }

    /** Returns the stored byte for the opposite of the given state, used to toggle a flag. */
    static byte toggledByte(boolean enabled) {
        return (byte) (enabled ? 0 : 1);
    }

    static String getAiModeLabel(int mode) {
        return switch (mode) {
            case 1 -> Messages.getPlain("menu.ai.onePlayerOneAi");
            case 2 -> Messages.getPlain("menu.ai.twoAi");
            default -> Messages.getPlain("menu.ai.twoPlayers");
        };
    }
}
