/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps) that a device provides and
 * no registry serves: only the members this app uses, drawing a plain map.
 */
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public int setZoom(int zoomLevel) {
        map.zoom = Math.max(1, Math.min(21, zoomLevel));
        map.invalidate();
        return map.zoom;
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
        map.invalidate();
    }
}
