package com.quaveza.boardgames.board;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;

/** In-memory record of the blocks that hold a board or box frame. */
public final class FrameRegistry {
    /** Keyed by world name and block coordinates, so small shifts of a frame keep its entry. */
    private static final Set<String> frames = new HashSet<>();

    private FrameRegistry() {}

    public static void register(Location location) {
        frames.add(key(location));
    }

    public static void unregister(Location location) {
        frames.remove(key(location));
    }

    private static String key(Location location) {
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }
}
