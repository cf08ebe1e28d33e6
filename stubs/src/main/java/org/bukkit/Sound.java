// Stand-in for the Paper server API (BoardGames host stand-in): the sounds the plug-in plays (plus a few common ones).
package org.bukkit;

public enum Sound {
    BLOCK_CHERRY_WOOD_BREAK,
    BLOCK_CHERRY_WOOD_PLACE,
    BLOCK_SNOW_FALL,
    BLOCK_WOODEN_BUTTON_CLICK_ON,
    BLOCK_WOOD_BREAK,
    BLOCK_WOOD_PLACE,
    BLOCK_WOOD_HIT,
    BLOCK_STONE_PLACE,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_CHEST_OPEN,
    BLOCK_CHEST_CLOSE,
    ENTITY_ITEM_FRAME_ADD_ITEM,
    ENTITY_ITEM_FRAME_REMOVE_ITEM,
    ENTITY_ITEM_FRAME_ROTATE_ITEM,
    ENTITY_ITEM_PICKUP,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT).replace('_', '.'));
    }
}
