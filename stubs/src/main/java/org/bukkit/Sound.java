// Stand-in for the Paper server API (BoardGames host stand-in): the sounds the plug-in plays (plus a few common ones).
package org.bukkit;

public enum Sound {
    BLOCK_CHERRY_WOOD_BREAK,
    BLOCK_SNOW_FALL,
    BLOCK_WOODEN_BUTTON_CLICK_ON,
    BLOCK_WOOD_BREAK,
    BLOCK_WOOD_PLACE,
    ENTITY_ITEM_FRAME_ADD_ITEM;
}
