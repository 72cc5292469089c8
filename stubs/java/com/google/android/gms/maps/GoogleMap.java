// Stand-in for play-services-maps (its map is drawn by Google Play services, which this host
// lacks), written from this app's calls. The map is a plain background with one red dot per
// marker at its place relative to the camera (Web Mercator; zoom 0 shows the world 256 dp wide);
// nothing is fetched. A dot's content description is its marker's title (its snippet when it has
// no title); tapping it centres the camera on it and shows its info window, from the adapter,
// above it. Tapping the info window calls the info-window listener; tapping the map closes it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final Surface view;
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, View> dots = new LinkedHashMap<>();
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener infoWindowClick;
    private Marker shown;
    private View window;

    GoogleMap(Context context) {
        view = new Surface(context);
        view.setOnClickListener(v -> hideInfoWindow());
    }

    /** Longitude as a share of the world's width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a share of the Mercator world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain map draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClick = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this::showInfoWindow);
        View dot = new View(view.getContext());
        ShapeDrawable red = new ShapeDrawable(new OvalShape());
        red.getPaint().setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        dot.setBackground(red);
        dot.setContentDescription(marker.getTitle() != null ? marker.getTitle() : marker.getSnippet());
        dot.setOnClickListener(v -> {
            target = marker.getPosition();
            showInfoWindow(marker);
        });
        int size = dp(16);
        view.addView(dot, new FrameLayout.LayoutParams(size, size));
        dots.put(marker, dot);
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        view.removeAllViews();
        dots.clear();
    }

    /** Moves the camera at once. */
    public void animateCamera(CameraUpdate update) {
        update.apply(this);
        view.requestLayout();
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View w = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (w == null) {
            View contents = adapter != null ? adapter.getInfoContents(marker) : null;
            if (contents == null) {
                TextView title = new TextView(view.getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(dp(6), dp(6), dp(6), dp(6));
            detach(contents);
            frame.addView(contents);
            w = frame;
        }
        detach(w);
        w.setOnClickListener(v -> {
            if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
        });
        shown = marker;
        window = w;
        // First among the children, so that a tap on the title finds it before the dot; drawn last.
        view.addView(w, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (window != null) view.removeView(window);
        window = null;
        shown = null;
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    private int dp(int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    final class Surface extends FrameLayout {
        Surface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
            setChildrenDrawingOrderEnabled(true);
        }

        @Override
        protected int getChildDrawingOrder(int childCount, int drawingPosition) {
            if (window == null) return drawingPosition;
            return drawingPosition == childCount - 1 ? 0 : drawingPosition + 1;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
            double cx = x(target.longitude) * world, cy = y(target.latitude) * world;
            for (Map.Entry<Marker, View> e : dots.entrySet()) {
                LatLng p = e.getKey().getPosition();
                int px = (int) Math.round(getWidth() / 2.0 + x(p.longitude) * world - cx);
                int py = (int) Math.round(getHeight() / 2.0 + y(p.latitude) * world - cy);
                View dot = e.getValue();
                int r = dot.getMeasuredWidth() / 2;
                dot.layout(px - r, py - r, px + r, py + r);
                if (e.getKey() == shown) {
                    int w = window.getMeasuredWidth(), h = window.getMeasuredHeight();
                    window.layout(px - w / 2, py - r - h, px - w / 2 + w, py - r);
                }
            }
        }
    }
}
