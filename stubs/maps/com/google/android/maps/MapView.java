/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps) that a device provides and
 * no registry serves: only the members this app uses, drawing a plain map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    int zoom = 1;
    GeoPoint center = new GeoPoint(0, 0);
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setSatellite(boolean on) {
    }

    public void setStreetView(boolean on) {
    }

    public void setTraffic(boolean on) {
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    /** A flat projection around the centre: 256 pixels span the world at zoom 0. */
    public Projection getProjection() {
        final double scale = 256.0 * (1 << zoom) / 360e6;
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) out = new Point();
                out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
                out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
                return out;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
    }
}
