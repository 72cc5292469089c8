/*
 * Shows the details of one branch. On every resume it checks whether a location can be obtained,
 * and if so a background task runs. The task first reads a status text, and only when that text is
 * "ONLINE" does it post the branch, user and language ids to a details endpoint. The XML reply
 * fills part1, which is HTML for a WebView, and part2, a list of image URLs for an auto-scrolling
 * pager. On success component() pins the branch on the map and starts the pager; on any other
 * result a status banner slides in and hides itself after three seconds. The route icon hands the
 * branch coordinates to a maps app, and tapping a slide opens a zoomable full-screen copy of that
 * image.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.viewpagerindicator.CirclePageIndicator;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.BranchesItem;
import tr.brirovex.extras.AutoScrollViewPager;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Activity whose fields are shared between the UI thread and the Connection task: the task writes
 * part1 and part2, and component() and the pager adapter read them afterwards on the UI thread.
 */
public class BranchesSingle extends FragmentActivity {

    private GoogleMap googleHarita;
    ImageView img_path, img_status;
    GPSTracker gps;
    private Activity m_activity;
    /**
     * Decoded HTML from the last "row" element of the details reply; a non-empty value is what
     * lets the task report success.
     */
    public String part1;
    /**
     * Image URLs for the slides; its length is the page count, and a page position indexes it
     * again when a slide is zoomed.
     */
    public String[] part2;
    WebView webView1;
    private AutoScrollViewPager pager;
    private CirclePageIndicator indicator;
    MyTextView tv_baslik;
    private TextView tv_status_baslik, tv_status_message;
    TransparentProgressDialog pd;
    LinearLayout lay_status;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting()
     * does nothing while it is false.
     */
    boolean show_status = false;
    private LinearLayout top_left;
    /**
     * Filled in order with the user's position and then, once the map is ready, the branch
     * position.
     */
    ArrayList<LatLng> markerPoints;
    LatLng myLocation, dest;
    /**
     * Static branch coordinates, set in component() and read by the route button, so they keep
     * their values across instances of this screen.
     */
    public static double dlat, dlon;
    private static double lat, lon;
    Marker marker;
    private BranchesItem item;

    /**
     * Runs on the first resume right after onCreate and again after every return, including a
     * return from the location settings screen, so the details are fetched again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        konumBul();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_activity = this;

        // The launching intent must carry a Serializable BranchesItem under the key "item"; its
        // name, id, coordinates and detail drive the whole screen.
        item = (BranchesItem) this.getIntent().getExtras().getSerializable("item");

        setContentView(R.layout.z_contact_single);

        // Shown at once; konumBul() shows it again, and either component() or the failure path of
        // the task dismisses it.
        pd = new TransparentProgressDialog(BranchesSingle.this, "Lütfen bekleyiniz...", true);
        pd.show();

        webView1 = (WebView) findViewById(R.id.webView1);

        pager = (AutoScrollViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(item.getName());
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner hides it before the three-second timer in net_error() does.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);

        img_path = (ImageView) findViewById(R.id.img_path);
        img_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH keeps a dot as the decimal separator, so a latitude of 35.1
                // becomes "35.100000" and not "35,100000"; daddr makes the coordinates the route
                // destination, with the text in parentheses as its label.
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", dlat, dlon, "GJCs");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // The explicit class aims the intent at the Google Maps app; if that activity is
                // not installed, startActivity throws ActivityNotFoundException and the catch
                // below retries without a target.
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Fall back to any app that can open the maps link
                    try {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                        startActivity(intent2);
                    } catch (ActivityNotFoundException innerEx) {
                        // Reached only when no installed app can open the maps link at all.
                        Toast.makeText(BranchesSingle.this,
                                "Google Haritalar yüklü değil...", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        // Created here so it exists before onResume() leads to component(), which adds to it.
        markerPoints = new ArrayList<LatLng>();
    }

    /**
     * Builds a fresh GPSTracker on each call, and component() later reads the coordinates from it;
     * the "IMAGE_IDS" argument is not read by doInBackground.
     */
    private void konumBul() {
        gps = new GPSTracker(m_activity);

        if (gps.canGetLocation()) {
            pd.show();
            new Connection().execute("IMAGE_IDS");
        } else {
            pd.dismiss();
            settingsAlert();
        }
    }

    /**
     * Shown when no location is available; the second button opens the system location settings,
     * and when the user comes back onResume() tries again.
     */
    private void settingsAlert() {
        final Dialog callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Dialog.requestWindowFeature must run before setContentView; Android throws if content
        // has already been added.
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        // The back key closes the dialog, but taps outside it do not.
        callDialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = (TextView) callDialog.findViewById(R.id.tv_cancel);
        tv_cancel.setText(getString(R.string.s_vazgec));
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                callDialog.dismiss();
            }
        });

        TextView tv_call = (TextView) callDialog.findViewById(R.id.tv_call);
        tv_call.setText(getString(R.string.s_ayarlara_git));
        tv_call.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                callDialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                m_activity.startActivity(intent);
            }
        });

        TextView txt_no = (TextView) callDialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_konum_aciklama));

        callDialog.show();
    }

    /**
     * Called only from onPostExecute after a "true" result, on the UI thread, so part1 and part2
     * are already filled when the WebView and pager use them.
     */
    private void component() {
        lat = gps.getLatitude();
        lon = gps.getLongitude();
        myLocation = new LatLng(lat, lon);

        markerPoints.add(myLocation);

        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.setBackgroundColor(Color.TRANSPARENT);
        // The HTML is loaded as inline data with an empty base URL and UTF-8, and the transparent
        // background lets the layout show through.
        webView1.loadDataWithBaseURL("", part1, "text/html", "UTF-8", "");

        // The branch coordinates arrive as strings and must parse as decimals such as "35.17";
        // they feed both the map pin and the route button.
        dlat = Double.parseDouble(item.getLat());
        dlon = Double.parseDouble(item.getLng());

        marker = null;

        // The map is requested only while googleHarita is null, so on later resumes no new marker
        // is added and the camera is not moved again.
        if (googleHarita == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.haritafragment1)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleHarita = googleMap;
                    // The my-location layer is turned on only when fine-location permission is
                    // granted, because enabling it without that permission throws a
                    // SecurityException.
                    if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        googleHarita.setMyLocationEnabled(true);
                    googleHarita.getUiSettings().setZoomControlsEnabled(false);
                    googleHarita.setInfoWindowAdapter(new MyInfoWindowAdapter());

                    dest = new LatLng(dlat, dlon);

                    markerPoints.add(dest);
                    marker = googleHarita.addMarker(new MarkerOptions()
                            .position(dest)
                            .title(item.getName())
                            .snippet(item.getDetail())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));

                    // Zoom level 14 centres the camera on the branch pin rather than on the user.
                    googleHarita.animateCamera(CameraUpdateFactory.newLatLngZoom(dest, 14));
                }
            });
        }

        // A new adapter is set on each call, so a refetch shows the current part2 list.
        if (pager != null) {
            pager.startAutoScroll(5000);
            pager.setScrollDurationFactor(5);
            pager.setInterval(5000);
            pager.setAdapter(new MainAdapter());
            indicator.setViewPager(pager);
        }

        // Dismissed once the map has been requested and the pager set up; the map itself arrives
        // later through onMapReady.
        pd.dismiss();
    }

    /**
     * Because getInfoWindow returns null, the map keeps its default bubble frame and asks
     * getInfoContents for the inside. One inflated view is reused and refilled with each marker's
     * title and snippet.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.z_info_window_layout, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView tv_name = ((TextView) myContentsView.findViewById(R.id.tv_name));
            tv_name.setText(marker.getTitle());
            TextView tv_info = ((TextView) myContentsView.findViewById(R.id.tv_info));
            tv_info.setText(marker.getSnippet());

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    }

    /**
     * Returns "true" when the details were loaded with a non-empty part1, "error" when part1 came
     * back empty, and "false" for everything else.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // Stays "false" if the status read fails or is not "ONLINE", if the details reply is
            // null or "fail", or if any exception is swallowed below.
            String check = "false";

            try {
                String link = APP.online;
                java.net.URL url = new java.net.URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String Result = "";
                try {
                    // The read timeout is 10 seconds and the connect timeout is 15 seconds;
                    // hitting either throws, and the outer catch leaves check as "false".
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // Connect to the resource
                    conn.connect();

                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    try {
                        String line = "";

                        // readLine strips line breaks, so a reply of "ONLINE\n" becomes "ONLINE"
                        // and still matches below, while several lines are joined with no
                        // separator.
                        while ((line = reader.readLine()) != null) {
                            Result += line;
                        }
                    } finally {
                        reader.close();
                    }
                } finally {
                    conn.disconnect();
                }

                String getResult = Result;

                if (getResult.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    NodeList nodes = null;

                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                    // Each value is base64-encoded before posting, and the user id falls back to
                    // "0" when nobody is signed in.
                    nameValuePair.add(new BasicNameValuePair("param2", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePair.add(new BasicNameValuePair("param1", APP.base64Encode(item.getId())));
                    nameValuePair.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    nameValuePair.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                    try {
                        String sb = APP.post2(nameValuePair, APP.path + "/get_branches_selected_details.php");
                        if (sb != null && !sb.contentEquals("fail")) {
                            // Drops everything up to and including the first '>' before parsing;
                            // if there is no '>', indexOf gives -1 and the whole string is parsed.
                            Document doc = parser.getDomElement(sb.substring(sb.indexOf(">") + 1));
                            if (doc != null)
                                nodes = doc.getElementsByTagName("row");

                            // Every row overwrites part1 and part2, so with several rows only the
                            // last one is kept.
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Element e = (Element) nodes.item(i);
                                part1 = APP.base64Decode(parser.getValue(e, "part1"));
                                // The regex escapes the brackets and '#', so "a.jpg[#]b.jpg"
                                // splits into "a.jpg" and "b.jpg".
                                part2 = APP.base64Decode(parser.getValue(e, "part2")).split("\\[#\\]");
                            }

                            if (!part1.contentEquals(""))
                                check = "true";
                            else
                                check = "error";
                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
            }

            return check;
        }

        @Override
        protected void onPostExecute(String result) {

            // Only "true" builds the screen; "false" and "error" both end in the same error
            // banner.
            if (result.contentEquals("true"))
                component();
            else {
                if (pd != null)
                    pd.dismiss();

                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    /**
     * Makes one page per part2 URL; each page is inflated fresh and its image is loaded through
     * Ion, with the logo as both placeholder and error image.
     */
    private class MainAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = new FrameLayout(m_activity);
            itemView = inflater.inflate(R.layout.z_slide_item, null);

            Ion.with((ImageView) itemView.findViewById(R.id.img))
                    .error(R.drawable.logo)
                    .fitCenter()
                    .placeholder(R.drawable.logo)
                    .load(part2[position]);

            container.addView(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the page position so zoom() loads the same part2 URL at full size.
                    zoom(position);
                }
            });

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the page key.
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getCount() {
            return part2.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, matching what instantiateItem returns.
            return view == object;
        }
    }

    /**
     * Opens a full-screen dialog whose zoomable image is loaded from the URL as a bitmap; logo2 is
     * shown if loading fails, and either the close button or an outside tap dismisses it.
     */
    private void zoom(int position) {
        final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
        code_dialog.setCancelable(true);
        code_dialog.setCanceledOnTouchOutside(true);

        final TouchImageView image = (TouchImageView) code_dialog
                .findViewById(R.id.img);

        Ion.with(m_activity)
                .load(part2[position])
                .withBitmap()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null)
                            image.setImageBitmap(result);
                        else
                            image.setImageResource(R.mipmap.logo2);
                    }
                });

        LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
        lyt_close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                code_dialog.dismiss();
            }
        });

        final MyTextView name1 = (MyTextView) code_dialog.findViewById(R.id.name);
        // The caption stays empty for branch images.
        name1.setText("");

        image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {

            @Override
            public void onMove() {
                image.getScrollPosition();
                image.getZoomedRect();
                image.getCurrentZoom();
                image.isZoomed();
            }
        });

        code_dialog.show();
    }

    /**
     * Clicks are disabled while the banner slides out so repeated taps cannot restart the
     * animation; the flag is cleared and the view is hidden only when the animation ends.
     */
    protected void hideSetting() {
        if (show_status == true) {
            final Animation hide_from_top = AnimationUtils.loadAnimation(BranchesSingle.this, R.anim.grow_from_top);
            hide_from_top.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });
            lay_status.startAnimation(hide_from_top);
        }
    }

    /**
     * The banner becomes visible and the flag is set when the animation starts, but taps are
     * ignored until it finishes.
     */
    protected void showSetting() {
        Animation show_from_bottom = AnimationUtils.loadAnimation(BranchesSingle.this, R.anim.grow_from_bottom);
        show_from_bottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }
        });
        lay_status.startAnimation(show_from_bottom);
    }

    /**
     * Type 0 styles the banner as success, 1 as error, and any other value as a warning, then
     * shows it and hides it after 3000 ms.
     */
    public void net_error(int type, String message) {
        if (type == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (type == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(message);

        showSetting();

        // Handler() binds to the calling thread's looper; here the callers run on the UI thread
        // via onPostExecute, so the delayed hideSetting() runs there as well.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

}
