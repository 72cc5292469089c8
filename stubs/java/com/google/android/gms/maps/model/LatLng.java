// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls: a point given by latitude and longitude in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
