/*
 * Map screen that centres on a position passed as "lat" and "lng" string extras and overlays two
 * markers. One marker is the user's own stored location from RandomTalkConfig; the other is the
 * passed position. Degree values are scaled by 1E6 into the integer microdegrees that GeoPoint
 * expects. ROverlay is a tap-aware item overlay that keeps its own list and calls populate after
 * each change.
 */
package inlive.cocoa.randomtalk;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class ShowMap extends MapActivity {

	private MapView m_mapView = null;
	private MapController m_mapController = null;
	private MapPositionOverlay m_me;
	private MapPositionOverlay m_you;

	private BBUtil m_util;
	private RandomTalkConfig m_config;
	private ROverlay m_overlay;
	Drawable m_draw_me ;
	Drawable m_draw_you ;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.showmap);
		Intent intent = getIntent();
		String tlat = intent.getStringExtra("lat");
		String tlng = intent.getStringExtra("lng");

		m_util = new BBUtil();
		m_config = new RandomTalkConfig(this);

		m_mapView = (MapView)findViewById(R.id.mapscreen);
		m_mapController = m_mapView.getController();
		m_mapController.setZoom(16);
		
		m_mapView.setSatellite(false);
        m_mapView.setStreetView(true);
        m_mapView.setTraffic(false);
        m_mapView.setBuiltInZoomControls(true);
        
        m_draw_me = this.getResources().getDrawable(R.drawable.me);
        m_draw_you = this.getResources().getDrawable(R.drawable.you);
        
        // Example: "37.5" becomes 37500000.0, and intValue gives 37500000 for the GeoPoint.
        Double lat = m_util.str2double(tlat)*1E6;
		Double lng = m_util.str2double(tlng)*1E6;
		GeoPoint point = new GeoPoint( lat.intValue(), lng.intValue() );

		m_mapController.setCenter( point );

		// Gives the drawable its natural size; a Drawable with empty bounds draws nothing.
		m_draw_you.setBounds(0, 0, m_draw_you.getIntrinsicWidth(), m_draw_you.getIntrinsicHeight());
				
		List<Overlay> overlays = m_mapView.getOverlays();				
		
		m_me = new MapPositionOverlay();
		// Both overlays hold coordinates scaled to microdegrees, the same as the centre point.
		m_me.m_lat = m_config.getLAT()*1E6;
		m_me.m_lng = m_config.getLNG()*1E6;
		m_you = new MapPositionOverlay();
		m_you.m_lat = m_util.str2double(tlat)*1E6;
		m_you.m_lng = m_util.str2double(tlng)*1E6;
		
		overlays.add(m_me);
		overlays.add(m_you);

	}

	/**
	 * MapActivity requires this; false reports that no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	private class ROverlay extends ItemizedOverlay<OverlayItem>
    {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		
		public ROverlay(Drawable defaultMarker)
		{
			super(defaultMarker);
			marker = defaultMarker;
			// populate is called even with an empty list, so ItemizedOverlay's internal state
			// matches size() before any item is added.
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i)
		{
			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			super.draw(canvas, mapView, shadow);
			// Sets the marker's bounds so its bottom centre sits on the point; because this runs
			// after super.draw, it takes effect on later draws.
			boundCenterBottom(marker);
		}
		
		@Override
		protected boolean onTap(int i)
		{
			// Shows the tapped item's snippet; returning true marks the tap as handled.
			Toast.makeText(ShowMap.this, items.get(i).getSnippet(), Toast.LENGTH_SHORT).show();
			return (true);
		}

		@Override
		public int size()
		{
			return (items.size());
		}
		
        public OverlayItem addItem(GeoPoint point, String title, String snippet)
        {
        	OverlayItem item = new OverlayItem(point, title, snippet);
        	items.add(item);
			// populate must follow each add so size() and createItem are re-read by
			// ItemizedOverlay.
			populate();         		
        	
        	return item;
        }
    }
}
