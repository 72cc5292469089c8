/*
 * Places every branch in Branches.results as a marker on one map and fits the camera around them;
 * tapping a marker's info window opens BranchesSingle for that branch. Markers are added in list
 * order and titles collects the plain names in the same order, so a marker title can be traced
 * back to its position in the list. The list is read once, when the map becomes ready.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;

import tr.brirovex.classes.BranchesItem;

public class BranchesMap extends FragmentActivity {
    private LinearLayout top_left;
    /**
     * Names in Branches.results order, so an index in titles is the same index in the list.
     */
    ArrayList<String> titles;
    Activity m_activity;
    /**
     * Gets every marker position and builds the bounds the camera is fitted to.
     */
    LatLngBounds.Builder builder;
    private GoogleMap googleHarita;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

        titles = new ArrayList<>();

        builder = new LatLngBounds.Builder();
        setContentView(R.layout.z_contact_map);

        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (googleHarita == null) {
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.haritafragment1);
            fm.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleHarita = googleMap;
                    if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        googleHarita.setMyLocationEnabled(true);
                    googleHarita.getUiSettings().setZoomControlsEnabled(false);

                    googleHarita.setInfoWindowAdapter(new BranchesMap.MyInfoWindowAdapter());

                    // Registered before the empty-list check, so it is set even when no markers
                    // are added.
                    googleHarita.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // marker titles have the form "<position>-<branch name>"
                            String title = marker.getTitle();
                            String[] mm = title.split("-", 2);
                            // The split limit of 2 cuts only at the first '-': "3-Main-Street"
                            // gives "3" and "Main-Street". indexOf then returns the first matching
                            // name, so two branches with the same name both open the first.
                            int index = titles.indexOf(mm[1]);

                            BranchesItem i = Branches.results.get(index);
                            Intent intent = new Intent(m_activity, BranchesSingle.class);
                            intent.putExtra("item", i);
                            startActivity(intent);
                        }
                    });

                    if (Branches.results == null || Branches.results.isEmpty())
                        return;
                    // Marker i gets the title "(i+1)-name": i 0 with name "Centre" gives
                    // "1-Centre".
                    for (int i = 0; i < Branches.results.size(); i++) {
                        BranchesItem cr = Branches.results.get(i);

                        titles.add(cr.getName());
                        // Coordinates are stored as strings; parseDouble throws on any that are
                        // not numeric.
                        LatLng p = new LatLng(Double.parseDouble(cr.getLat()), Double.parseDouble(cr.getLng()));
                        Marker marker = googleHarita.addMarker(new MarkerOptions().position(p)
                                .title((i + 1) + "-" + cr.getName())
                                .snippet(cr.getDetail())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));
                        // Every marker extends the bounds. build() throws IllegalStateException
                        // on empty bounds, so an unset or empty list returns above.
                        builder.include(marker.getPosition());
                    }
                    // bounds that contain every branch marker
                    LatLngBounds bounds = builder.build();

                    // move the camera so that all markers are visible
                    int width = getResources().getDisplayMetrics().widthPixels;
                    // Screen size in pixels. Padding is 10% of the width: 1080 px gives 108 px.
                    int height = getResources().getDisplayMetrics().heightPixels;
                    int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen

                    // The explicit width and height let the bounds update be computed without the
                    // map's own measured size.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    googleHarita.animateCamera(cu);
                }
            });
        }
    }

    /**
     * Inflates one view and refills it for every marker. Returning null from getInfoWindow keeps
     * the default frame around these contents.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.z_info_window_layout, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tv_name = myContentsView.findViewById(R.id.tv_name);
            tv_name.setText(marker.getTitle());

            TextView tv_info = myContentsView.findViewById(R.id.tv_info);
            tv_info.setText(marker.getSnippet());

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    }
}
