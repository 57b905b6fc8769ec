/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps) that a device provides and
 * no registry serves: only the members this app uses, drawing a plain map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
