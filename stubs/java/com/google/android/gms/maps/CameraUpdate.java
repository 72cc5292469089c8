// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls: a camera move, to a point and zoom or around bounds
// (centred on them, at the highest zoom, 21 at most, at which they fit the given box).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    void apply(GoogleMap map) {
        if (bounds == null) {
            map.target = target;
            map.zoom = zoom;
            return;
        }
        double west = GoogleMap.x(bounds.southwest.longitude), east = GoogleMap.x(bounds.northeast.longitude);
        double north = GoogleMap.y(bounds.northeast.latitude), south = GoogleMap.y(bounds.southwest.latitude);
        double world = 256 * map.view.getResources().getDisplayMetrics().density;
        double fit = Math.min((width - 2 * padding) / ((east - west) * world), (height - 2 * padding) / ((south - north) * world));
        map.zoom = (float) Math.max(0, Math.min(21, Math.log(fit) / Math.log(2)));
        double y = (north + south) / 2;
        map.target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }
}
