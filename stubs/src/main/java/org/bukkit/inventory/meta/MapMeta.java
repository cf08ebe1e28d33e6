// Stand-in for the Paper server API (BoardGames host stand-in): meta of a filled map, pointing at a map view.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    protected MapMeta() {
    }

    public MapView getMapView() { return mapView; }

    public void setMapView(MapView map) { this.mapView = map; }

    public int getMapId() { return mapView == null ? -1 : mapView.getId(); }

    @Override
    public MapMeta clone() { return (MapMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(getMapId(), ((MapMeta) o).getMapId());
    }

    @Override
    public int hashCode() { return super.hashCode() * 31 + getMapId(); }

    @Override
    public String toString() { return super.toString() + (mapView == null ? "" : "[map " + mapView.getId() + "]"); }
}
