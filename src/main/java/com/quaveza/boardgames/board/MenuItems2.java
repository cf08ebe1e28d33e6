package com.quaveza.boardgames.board;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Reusable menu item factory methods for board-game menus.
 * Complements {@link MenuItems} with AI-specific and toggle-related items.
 */
final class MenuItems2 {

    /**
     * These numbers match the slots DraughtsMenu declares for its own items.
     */
    static final int SLOT_PRIMARY_LEFT = 20;
    static final int SLOT_PRIMARY_CENTER = 22;
    static final int SLOT_PRIMARY_RIGHT = 24;
    static final int SLOT_DETAIL_LEFT = 30;
    static final int SLOT_DETAIL_CENTER = 31;
    static final int SLOT_DETAIL_RIGHT = 32;
    private MenuItems2() {
    }

    static ItemStack createAiModeItem(int aiMode) {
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
        // Any value other than "W" is shown as black.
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

    /**
     * Cycles 0, 1, 2, 0.
     */
    static int nextAiMode(int current) { return (current + 1) % 3; }
    /**
     * Cycles 1..max: with max 10, 3 becomes 4 and 10 wraps to 1.
     */
    static int nextAiLevel(int current, int max) { return (current % max) + 1; }
    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    static String oppositeColor(String current) { return "W".equals(current) ? "B" : "W"; }

    /** Returns the stored byte for the opposite of the given state, used to toggle a flag. */
    static byte booleanToByte(boolean enabled) {
        return (byte) (enabled ? 0 : 1);
    }

    /**
     * Mode 0 and any unknown value read as two human players.
     */
    static String getAiModeLabel(int mode) {
        return switch (mode) {
            case 1 -> Messages.getPlain("menu.ai.onePlayerOneAi");
            case 2 -> Messages.getPlain("menu.ai.twoAi");
            default -> Messages.getPlain("menu.ai.twoPlayers");
        };
    }
}
