/*
 * Shows a nine-slot inventory where a player picks the piece for a pending chess promotion, and
 * listens for clicks and closes. openPromotionMenu records the frame and game under the player's
 * UUID. A click on one of the four piece slots drops that record, closes the inventory, applies
 * the promotion to the game, then finishes the move through Main. Closing the inventory any other
 * way only drops the record. Each choice is a banner whose layered patterns draw the piece in the
 * promoting side's colours.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.ChessGame;
import com.quaveza.boardgames.Main;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;

public class PromotionMenu implements Listener {

    /**
     * Pieces sit on odd slots with empty slots between them.
     */
    private static final int SLOT_QUEEN  = 1;
    private static final int SLOT_BISHOP = 3;
    private static final int SLOT_KNIGHT = 5;
    private static final int SLOT_ROOK   = 7;

    private final Main main;
    /**
     * One pending promotion per player, keyed by the player's UUID.
     */
    private final Map<UUID, PendingPromotion> openMenus = new HashMap<>();

    public PromotionMenu(Main main) {
        this.main = main;
    }

    public void openPromotionMenu(Player player, ItemFrame frame, ChessGame game) {
        Inventory inv = Bukkit.createInventory(null, 9, Messages.getPlain("promotion.title"));
        // The promoting side's colour is taken from the game. 'B' draws black pieces, and any
        // other value draws white ones.
        char color = game.getPendingPromotionColor();
        inv.setItem(SLOT_QUEEN,  createPieceItem(color, "Queen"));
        inv.setItem(SLOT_BISHOP, createPieceItem(color, "Bishop"));
        inv.setItem(SLOT_KNIGHT, createPieceItem(color, "Knight"));
        inv.setItem(SLOT_ROOK,   createPieceItem(color, "Rook"));
        openMenus.put(player.getUniqueId(), new PendingPromotion(frame, game));
        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        PendingPromotion pending = openMenus.get(player.getUniqueId());
        if (pending == null) return;
        // While a promotion is pending, every click is cancelled, including clicks in the player's
        // own inventory, so no item can be moved.
        event.setCancelled(true);
        // Only clicks in the top inventory can choose a piece.
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        String piece = switch (event.getSlot()) {
            case SLOT_QUEEN  -> "Queen";
            case SLOT_BISHOP -> "Bishop";
            case SLOT_KNIGHT -> "Knight";
            case SLOT_ROOK   -> "Rook";
            default          -> null;
        };
        // Empty slots 0, 2, 4, 6 and 8 leave the menu open.
        if (piece == null) return;
        // The record is removed before closing, so the close event that follows has nothing left
        // to drop.
        openMenus.remove(player.getUniqueId());
        player.closeInventory();
        // Promotion is applied to the game before Main finishes the move.
        pending.game().promote(piece, main, pending.frame(), player);
        Main.finishChessMove(main, pending.frame(), pending.game(), player);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        openMenus.remove(event.getPlayer().getUniqueId());
    }

    private static ItemStack createPieceItem(char color, String piece) {
        // Base and pattern colours swap with the side: black pieces get a black base with white
        // patterns, and white pieces the reverse.
        DyeColor bg  = (color == 'B') ? DyeColor.BLACK : DyeColor.WHITE;
        DyeColor fg  = (color == 'B') ? DyeColor.WHITE : DyeColor.BLACK;

        String[]   patterns;
        DyeColor[] patternColors;

        switch (piece) {
            case "Queen" -> {
                // Patterns are layered in array order, later ones over earlier. patternColors is
                // indexed in parallel.
                patterns      = new String[]{"cross", "stripe_center", "triangles_top", "curly_border", "triangle_bottom", "rhombus"};
                patternColors = new DyeColor[]{bg, bg, fg, fg, bg, bg};
            }
            case "Bishop" -> {
                patterns      = new String[]{"curly_border", "straight_cross", "half_horizontal_bottom", "border", "rhombus", "triangle_bottom"};
                patternColors = new DyeColor[]{fg, fg, fg, fg, bg, bg};
            }
            case "Knight" -> {
                patterns      = new String[]{"stripe_top", "rhombus", "stripe_downleft", "curly_border", "triangle_bottom", "circle"};
                patternColors = new DyeColor[]{bg, fg, bg, fg, bg, bg};
            }
            // Covers Rook and any other piece string.
            default -> {
                patterns      = new String[]{"stripe_top", "small_stripes", "border", "half_horizontal_bottom", "triangle_bottom", "circle"};
                patternColors = new DyeColor[]{fg, bg, fg, fg, bg, bg};
            }
        }

        // Bishop and Rook use a black banner for black. Queen and Knight are inverted: for 'B' the
        // test is false == true, which gives WHITE_BANNER.
        ItemStack item = new ItemStack((piece.equals("Bishop") || piece.equals("Rook")) == (color == 'B')
                ? Material.BLACK_BANNER : Material.WHITE_BANNER);
        BannerMeta meta = (BannerMeta) item.getItemMeta();

        for (int i = 0; i < patterns.length; i++) {
            // Patterns are looked up by minecraft key. Keys the registry does not have are
            // skipped, so the item is still built with the remaining layers.
            PatternType type = Registry.BANNER_PATTERN.get(NamespacedKey.minecraft(patterns[i]));
            if (type != null) {
                meta.addPattern(new Pattern(patternColors[i], type));
            }
        }

        // The name is built from language keys for the colour and the piece.
        meta.setDisplayName(Messages.get("promotion.item",
                "color", Messages.getPlain(color == 'W' ? "colors.white" : "colors.black"),
                "piece", Messages.getPlain(getPieceLangKey(piece))));
        // Hides the extra tooltip lines, such as the banner's pattern list.
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }

    private static String getPieceLangKey(String piece) {
        return switch (piece) {
            case "Queen" -> "promotion.queen";
            case "Bishop" -> "promotion.bishop";
            case "Knight" -> "promotion.knight";
            // Anything other than Queen, Bishop or Knight maps to the rook name, matching the
            // default pattern branch.
            default -> "promotion.rook";
        };
    }

    /**
     * Pairs the frame and game waiting for a piece choice.
     */
    record PendingPromotion(ItemFrame frame, ChessGame game) {}
}
