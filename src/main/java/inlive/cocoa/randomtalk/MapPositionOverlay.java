/*
 * Draws a filled 8-pixel dot at the position in m_lat and m_lng, converting it to screen pixels
 * through the map's projection on every draw.
 */
package inlive.cocoa.randomtalk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Marks one position, given in microdegrees, with a dot on the map.
 */
public class MapPositionOverlay extends Overlay {
	public double m_lat = 0;
	public double m_lng = 0;
	
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public MapPositionOverlay() {
		m_paint.setColor(0xFFD02020);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skips the shadow pass, so the dot is painted once per frame.
		if (shadow) return;
		Point point = mapView.getProjection().toPixels(new GeoPoint((int)m_lat, (int)m_lng), null);
		canvas.drawCircle(point.x, point.y, 8, m_paint);
	}
}
