// Stand-in for play-services-maps: what SupportMapFragment and MapFragment share. It makes the
// plain map when the fragment's view is made and hands it to getMapAsync's callbacks on the main
// thread, waiting callbacks once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

class MapHolder {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    View create(Context context) {
        map = new GoogleMap(context);
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
        return map.view;
    }

    void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback);
        else new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
