/*
 * Opens ShowMap with the partner's position as string extras and the user's own position saved.
 * Through the flat projection it checks that the partner sits at the view's centre and that two
 * overlays hold positions in micro-degrees.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The partner's position on the map. */
@RunWith(RobolectricTestRunner.class)
public class ShowMapTest {
	@Test
	public void mapCentresOnPartnerWithBothPositions() {
		new RandomTalkConfig(RuntimeEnvironment.getApplication()).saveGPS(37.55, 126.95);
		ShowMap map = Robolectric.buildActivity(ShowMap.class, new Intent().putExtra("lat", "37.5").putExtra("lng", "127.0")).setup().get();
		MapView view = map.findViewById(R.id.mapscreen);
		
		Point centre = view.getProjection().toPixels(new GeoPoint(37500000, 127000000), null);
		assertEquals(view.getWidth() / 2, centre.x);
		assertEquals(view.getHeight() / 2, centre.y);
		assertEquals(2, view.getOverlays().size());
		// A delta of 1 allows for rounding when degrees are scaled by a million.
		assertEquals(37550000, ((MapPositionOverlay)view.getOverlays().get(0)).m_lat, 1);
		assertEquals(127000000, ((MapPositionOverlay)view.getOverlays().get(1)).m_lng, 1);
	}
}
