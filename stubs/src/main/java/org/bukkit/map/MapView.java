// Stand-in for the Paper server API (BoardGames host stand-in): a map with an id, renderers and one canvas they draw on.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas();

    /** Stand-in constructor; maps come from Bukkit.createMap. */
    public MapView(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    public synchronized List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public synchronized void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    public synchronized boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** Stand-in: runs every renderer, in order, on this map's canvas for the player, and returns the canvas. */
    public MapCanvas renderStandIn(Player player) {
        for (MapRenderer renderer : getRenderers()) renderer.render(this, canvas, player);
        return canvas;
    }
}
