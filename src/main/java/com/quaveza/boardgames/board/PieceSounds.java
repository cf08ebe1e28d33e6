/*
 * Plays fixed block sounds in the BLOCKS category at a board location. Each method does nothing
 * when the location is null or has no world.
 */
package com.quaveza.boardgames.board;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;

/**
 * Shared sound profile for board piece interaction.
 */
public final class PieceSounds {

    /** Volume for placing/grabbing pieces on the board. */
    public static final float PIECE_PLACE_VOLUME = 0.168f;
    /** Quieter variant of the piece volume. */
    static final float PIECE_PLACE_SOFT_VOLUME = 0.132f;

    private PieceSounds() {}

    /** Plays the piece sound at the default volume. */
    static void playPieceSound(Location location) {
        // The default piece sound is the cherry wood break at volume 0.168 and pitch 1.
        playCherryWoodBreak(location, PIECE_PLACE_VOLUME);
    }

    static void playCherryWoodBreak(Location location, float volume) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        world.playSound(location, Sound.BLOCK_CHERRY_WOOD_BREAK, SoundCategory.BLOCKS, volume, 1f);
    }

    static void playWoodBreak(Location location) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        world.playSound(location, Sound.BLOCK_WOOD_BREAK, SoundCategory.BLOCKS, 0.9f, 0.9f);
    }

    static void playWoodPlace(Location location) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        world.playSound(location, Sound.BLOCK_WOOD_PLACE, SoundCategory.BLOCKS, 0.85f, 1f);
    }

    static void playSnowFall(Location location) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        world.playSound(location, Sound.BLOCK_SNOW_FALL, SoundCategory.BLOCKS, 0.6f, 0.78f);
    }

    /**
     * Wooden button click; higher levels play quieter and lower-pitched.
     */
    public static void playButtonClick(Location location, int level) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        // Level 0 gives volume 0.216 and pitch 1.08, level 2 gives 0.132 and 0.92, and level 4
        // hits the volume floor of 0.072 (0.048 before the floor). The pitch floor of 0.65 takes
        // effect from level 6. Negative levels raise both values with no upper limit.
        float volume = Math.max(0.072f, 0.216f - level * 0.042f);
        float pitch = Math.max(0.65f, 1.08f - level * 0.08f);
        world.playSound(location, Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, SoundCategory.BLOCKS, volume, pitch);
    }
}
