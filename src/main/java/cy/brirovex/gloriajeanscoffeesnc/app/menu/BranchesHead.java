/*
 * Shows one branch's contact details and its place on a map, fetched from the server each time the
 * activity resumes. onResume calls konumBul, which starts the Connection task only when GPSTracker
 * can get a location. The task first needs APP.online to answer "ONLINE", then posts to
 * get_contact_information.php and splits the reply into the shared arrays part1 and part2. On
 * success component fills the address, sets the static dlat and dlon, and marks the branch on the
 * map. The call, mail, directions and social buttons read those same fields, and net_error slides
 * a status banner in and out.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Web;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class BranchesHead extends FragmentActivity {

    /**
     * Receives part1[2] in component and stays empty until a fetch succeeds.
     */
    TextView tv_adres;

    private LinearLayout lay_close;

    GPSTracker gps;

    /**
     * Device position read from gps in component; static, so the value is shared by every instance
     * of the activity.
     */
    private static double lon;
    private static double lat;

    /**
     * Branch coordinates parsed from part1[7] (dlat) and part1[8] (dlon); public static, read by
     * the directions button and the marker callback.
     */
    public static double dlon;
    public static double dlat;

    /**
     * Shown in onCreate and again by konumBul. It is dismissed by component, by the failure branch
     * of onPostExecute, or when no location is available.
     */
    TransparentProgressDialog progressDialog;

    /**
     * Fields of the last row the server returned, split on "[#]". Both stay null until the first
     * successful fetch, and every button that reads them returns early while they are null.
     * Indexes used here: part1 0 title, 1 snippet, 2 address, 4 phone, 6 e-mail, 7 and 8
     * coordinates; part2 0 and 1 are the two social links.
     */
    public String[] part1, part2;

    /**
     * Grows by the device position in component and by the branch position in onMapReady.
     */
    ArrayList<LatLng> markerPoints;
    ArrayList<String> markerTitles;
    ArrayList<String> markerAddress;

    Marker marker;

    Dialog callDialog;

    LatLng dest, myLocation;

    /**
     * Set once in onMapReady. While it is non-null, component skips getMapAsync, so the marker is
     * only placed on the first successful load.
     */
    private GoogleMap googleHarita;

    LinearLayout lay_status;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * does nothing while it is false.
     */
    boolean show_status = false;

    private ImageView img_face, img_inst, img_twit;

    /**
     * Runs after onCreate and again on every return to the foreground, so coming back from the
     * location settings screen retries the fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        konumBul();
    }

    private Activity m_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wires views and handlers; the first fetch is started by onResume.
        super.onCreate(savedInstanceState);
        m_activity = this;

        setContentView(R.layout.z_contact);

        progressDialog = new TransparentProgressDialog(this, "Lütfen bekleyiniz...", true);
        progressDialog.show();

        tv_status_baslik = findViewById(R.id.tv_status_baslik);
        tv_status_message = findViewById(R.id.tv_status_message);

        lay_status = findViewById(R.id.lay_status);
        // Tapping the banner hides it before the three-second timer in net_error does.
        lay_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = findViewById(R.id.img_status);

        img_path = findViewById(R.id.img_path);
        img_path.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Locale.ENGLISH keeps a dot as the decimal mark, and %f prints six decimals: dlat
                // 35.1 and dlon 33.3 give "daddr=35.100000,33.300000 (Branch)". Before a
                // successful fetch both are 0.
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", dlat, dlon, "Branch");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Targets the Maps app's activity first. If it is missing, the inner try lets any
                // app that handles the URL open it, and only when none does is a toast shown.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(unrestrictedIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(BranchesHead.this, "Google Haritalar yüklü değil...", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        img_face = findViewById(R.id.img_face);
        img_face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // part2 is filled only by a successful fetch.
                if (part2 == null)
                    return;
                Intent intent = new Intent(BranchesHead.this, Web.class);
                intent.putExtra("baslik", "Facebook");
                intent.putExtra("link", part2[0]);
                startActivity(intent);
            }
        });

        img_inst = findViewById(R.id.img_inst);
        img_inst.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (part2 == null)
                    return;
                Intent intent = new Intent(BranchesHead.this, Web.class);
                intent.putExtra("baslik", "Instagram");
                intent.putExtra("link", part2[1]);
                startActivity(intent);
            }
        });

        lay_close = findViewById(R.id.lay_close);
        lay_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_adres = findViewById(R.id.tv_adres);

        img_tel = findViewById(R.id.img_tel);
        img_tel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (part1 == null)
                    return;
                callDialog();
            }
        });

        img_mail = findViewById(R.id.img_mail);
        img_mail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (part1 == null)
                    return;
                // The branch e-mail in part1[6] is the only recipient.
                String[] TO = {part1[6]};
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // An ACTION_SENDTO intent with a bare mailto: URI is only offered to e-mail apps;
                // the address travels in EXTRA_EMAIL.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Mobile");

                startActivity(emailIntent);
            }
        });

        markerPoints = new ArrayList<>();

    }

    /**
     * A new GPSTracker is made on each call. The "IMAGE_IDS" argument is not read by
     * doInBackground. Without a location the dialog is dismissed and the user is offered the
     * location settings instead.
     */
    private void konumBul() {
        gps = new GPSTracker(m_activity);
        if (gps.canGetLocation()) {
            progressDialog.show();
            Connection connection = new Connection();
            connection.execute("IMAGE_IDS");
        } else {
            progressDialog.dismiss();
            settingsAlert();
        }
    }

    /**
     * Reuses the z_dialog_selection layout and relabels its action button to open the system
     * location settings. Back cancels the dialog, but a touch outside it does not.
     */
    private void settingsAlert() {
        final Dialog dialog = new Dialog(m_activity);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.z_dialog_selection);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setText(getString(R.string.s_vazgec));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tv_call = dialog.findViewById(R.id.tv_call);
        tv_call.setText(getString(R.string.s_ayarlara_git));
        tv_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                m_activity.startActivity(intent);
            }
        });

        TextView txt_no = dialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_konum_aciklama));

        dialog.show();
    }

    /**
     * Called from onPostExecute on the main thread. It needs part1 to hold at least nine fields,
     * and part1[7] and part1[8] must parse as doubles or parseDouble throws.
     */
    private void component() {
        lat = gps.getLatitude();
        lon = gps.getLongitude();
        myLocation = new LatLng(lat, lon);
        markerPoints.add(myLocation);
        tv_adres.setText(part1[2]);

        // Set before getMapAsync so the callback, which runs later, reads the new branch position.
        dlat = Double.parseDouble(part1[7]);
        dlon = Double.parseDouble(part1[8]);

        // Cleared on every call; only onMapReady assigns it a new marker.
        marker = null;
        // The map is requested only on the first success. Later resumes refresh the address and
        // dlat/dlon but leave the existing marker and camera alone.
        if (googleHarita == null) {
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.haritafragment1);
            fm.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleHarita = googleMap;
                    // This call needs the location permission at runtime (without it, the Maps API
                    // throws SecurityException), so it is made only once the user has granted it.
                    if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        googleHarita.setMyLocationEnabled(true);
                    googleHarita.getUiSettings().setZoomControlsEnabled(false);

                    googleHarita.setInfoWindowAdapter(new BranchesHead.MyInfoWindowAdapter());

                    dest = new LatLng(dlat, dlon);
                    markerPoints.add(dest);
                    // The marker shows part1[0] as title and part1[1] as snippet, drawn by
                    // MyInfoWindowAdapter.
                    marker = googleHarita.addMarker(new MarkerOptions().position(dest)
                            .title(part1[0])
                            .snippet(part1[1])
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));
                    // Opens the info window without a tap so the branch name shows at once.
                    marker.showInfoWindow();

                    // Centres on the branch at zoom level 14.
                    googleHarita.animateCamera(CameraUpdateFactory.newLatLngZoom(dest, 14));
                }
            });
        }
        // Dismissed as soon as the map is requested, without waiting for onMapReady.
        progressDialog.dismiss();
    }

    /**
     * Builds a new dialog on each call and replaces the callDialog field with it. The phone number
     * from part1[4] is shown and handed to the dialer.
     */
    public void callDialog() {
        callDialog = new Dialog(BranchesHead.this);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_call);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = callDialog.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callDialog.dismiss();
            }
        });

        TextView tv_call = callDialog.findViewById(R.id.tv_call);
        tv_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + part1[4]));
                startActivity(callIntent);
                callDialog.dismiss();
            }
        });

        TextView txt_no = callDialog.findViewById(R.id.txt_no);
        txt_no.setText(part1[4]);

        callDialog.show();
    }

    /**
     * Clicks are disabled while the animation runs so the banner cannot be hidden twice.
     * show_status is cleared and the view is set GONE only when the animation ends.
     */
    protected void hideSetting() {
        if (show_status) {
            Animation slide_down = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            slide_down.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });
            lay_status.startAnimation(slide_down);
        }
    }

    /**
     * Has no guard on show_status; the flag is set at the start of the animation, so a hide
     * requested during it still runs.
     */
    protected void showSetting() {
        Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        slide_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;

                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }
        });
        lay_status.startAnimation(slide_up);
    }

    private TextView tv_status_message, tv_status_baslik;
    ImageView img_mail, img_tel, img_status, img_path;


    // status: 0 success, 1 error, anything else warning
    public void net_error(int status, String message) {
        if (status == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (status == 1) {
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

        // Created on the calling thread; net_error is reached from onPostExecute, so the hide runs
        // on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideSetting();
            }
        }, 3 * 1000);
    }

    /**
     * Inflates the view once and refills it for each marker. Returning null from getInfoWindow
     * keeps the default window frame and uses getInfoContents for the inside.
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

    /**
     * Returns "true", "error" or "false"; onPostExecute calls component only on "true".
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // APP.online is probed first. Its lines are joined without separators, and the
                // body must equal "ONLINE" exactly.
                String online = APP.online;
                URL huburl1 = new URL(online);
                HttpURLConnection conn = (HttpURLConnection) huburl1.openConnection();
                String msg = "";
                try {
                    // Times in milliseconds: 15 s to connect, 10 s to read.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null)
                            msg = msg + line;
                    } finally {
                        // The finally blocks close the reader and disconnect even when reading
                        // fails.
                        reader.close();
                    }
                } finally {
                    conn.disconnect();
                }
                if (msg.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    final List<NameValuePair> mBasket = new ArrayList<>();
                    // Each value is base64 encoded. param1 is the logged-in user's id, or "0" when
                    // APP.main_user is null.
                    mBasket.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
                    mBasket.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    mBasket.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
                    final String result = APP.post2(mBasket, APP.path + "/" + "get_contact_information.php");
                    if (result != null && !result.contentEquals("fail")) {
                        // Keeps the text after the first '>': "<?xml version=\"1.0\"?><rows>…"
                        // becomes "<rows>…". With no '>', indexOf gives -1 and the whole string is
                        // kept.
                        String xml = result.substring(result.indexOf(">") + 1);
                        Document doc = parser.getDomElement(xml);
                        NodeList nl = null;
                        if (doc != null)
                            nl = doc.getElementsByTagName("row");
                        // Every row overwrites part1 and part2, so only the last row is used.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            String i_part1 = parser.getValue(e, "part1");
                            // The brackets are escaped so the regex matches the literal "[#]":
                            // "A[#]B[#]C" splits into A, B and C.
                            part1 = i_part1.split("\\[#\\]");
                            String i_part2 = parser.getValue(e, "part2");
                            part2 = i_part2.split("\\[#\\]");
                        }

                        // A row whose first field is empty yields "error".
                        if (!part1[0].contentEquals("")) {
                            return "true";
                        } else {
                            return "error";
                        }
                    } else {
                        return "false";
                    }
                } else {
                    return "false";
                }
            } catch (Exception e) {
            }
            // Any exception thrown above ends up here as "false".
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // "error" and "false" both take the else branch and show the same error banner.
            if (result.contentEquals("true")) {
                component();
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
