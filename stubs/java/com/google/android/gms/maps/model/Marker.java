// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls: a marker on GoogleMap's plain map, with its place,
// title and snippet; showInfoWindow shows its info window there.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title, snippet;
    private final Consumer<Marker> show;

    /** Made by GoogleMap.addMarker, which passes how to show this marker's info window. */
    public Marker(MarkerOptions options, Consumer<Marker> show) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        this.show = show;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        show.accept(this);
    }
}
