// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls: what GoogleMap.addMarker makes a marker from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title, snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** The plain map draws a dot instead (see BitmapDescriptor). */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
