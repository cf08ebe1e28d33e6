// Stand-in for the Paper server API (BoardGames host stand-in): a map with an id, renderers and one canvas they draw on.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
    private final int id;
    private World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas(this);
    private Scale scale = Scale.NORMAL;
    private int centerX;
    private int centerZ;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;
    private boolean locked;

    /** Stand-in constructor; maps come from Bukkit.createMap. */
    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }

    public boolean isVirtual() { return false; }

    public World getWorld() { return world; }

    public void setWorld(World world) { this.world = world; }

    public Scale getScale() { return scale; }

    public void setScale(Scale scale) { this.scale = scale; }

    public int getCenterX() { return centerX; }

    public int getCenterZ() { return centerZ; }

    public void setCenterX(int x) { this.centerX = x; }

    public void setCenterZ(int z) { this.centerZ = z; }

    public boolean isTrackingPosition() { return trackingPosition; }

    public void setTrackingPosition(boolean trackingPosition) { this.trackingPosition = trackingPosition; }

    public boolean isUnlimitedTracking() { return unlimitedTracking; }

    public void setUnlimitedTracking(boolean unlimited) { this.unlimitedTracking = unlimited; }

    public boolean isLocked() { return locked; }

    public void setLocked(boolean locked) { this.locked = locked; }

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

    /** Stand-in: the canvas as last rendered. */
    public MapCanvas getCanvasStandIn() { return canvas; }

    public enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }
}
