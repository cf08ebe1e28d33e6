/*
 * Decides which games and options a player may use. Tic-tac-toe and chess are always open, other
 * board types are refused with a notice, and the remaining premium options depend on the PREMIUM
 * constant, which is false here.
 */
package com.quaveza.boardgames.board;

import org.bukkit.entity.Player;

public final class FeatureFlags {
    private static final boolean PREMIUM = false;

    private FeatureFlags() {
    }

    public static boolean isPremiumBuild() {
        return PREMIUM;
    }

    static boolean isFreeBoard(String boardType) {
        return "tictactoe".equals(boardType) || "chess".equals(boardType);
    }

    public static boolean hasPremiumFeatures() {
        return false;
    }

    /**
     * Counts up to and including 3 pass; 4 fails.
     */
    static boolean isWithinFreeLimit(int pawnSetCount) {
        return pawnSetCount <= 3;
    }

    static boolean checkAccess(Player player, String boardType) {
        if (isFreeBoard(boardType)) {
            return true;
        }
        showPremiumNotice(player);
        return false;
    }

    static boolean checkPremium(Player player) {
        return isPremiumBuild() || denyAccess(player);
    }

    static boolean isGameAvailable(String boardType) {
        return isPremiumBuild() || isFreeBoard(boardType);
    }

    static boolean isGridSizeAvailable(int size) {
        return isPremiumBuild() || size == 3;
    }

    static boolean denyAccess(Player player) {
        showPremiumNotice(player);
        return false;
    }

    /**
     * Closes any open menu before sending the notice; a null player is ignored.
     */
    static void showPremiumNotice(Player player) {
        if (player == null) {
            return;
        }
        player.closeInventory();
        player.sendMessage(Messages.get("premium.only"));
    }
}
