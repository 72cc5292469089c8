// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls: a fragment whose view is the plain map of GoogleMap;
// getMapAsync hands that map to the callback on the main thread once the view exists (MapHolder).
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHolder holder = new MapHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.create(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
