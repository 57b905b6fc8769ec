/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps) that a device provides and
 * no registry serves: only the members this app uses, drawing a plain map.
 */
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getSnippet() {
        return snippet;
    }
}
