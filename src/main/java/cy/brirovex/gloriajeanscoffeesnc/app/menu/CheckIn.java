/*
 * An Android screen that finds the user's position, asks a server for the branch tied to it,
 * centres a fixed map there and lets the user send a check-in for that branch. Control runs from
 * the location permission check to startPage, then initilizeMap, then a delayed updateCoordinates,
 * which starts the Connection lookup; tapping the check panel starts Connection2. Connection fills
 * part1 and part2, which Connection2 reads along with current_coordiantes. Results show either in
 * the sliding status banner through net_error or in doneDialog. The pd progress dialog is shown
 * before each task and dismissed in its onPostExecute, and on_work keeps a second lookup from
 * starting while one runs.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.skyfishjy.library.RippleBackground;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Extends the plain Activity, so the map fragment is looked up through getFragmentManager rather
 * than a support fragment manager.
 */
public class CheckIn extends Activity {

    //region / Values /
    private GoogleMap googleMap;
    /**
     * Filled from part1[1] and part1[2] once a branch lookup returns "true".
     */
    MyTextView title, address;
    /**
     * Both panels are hidden by every initilizeMap call and made visible only after a successful
     * lookup; a tap on lay_check sends the check-in.
     */
    LinearLayout lay_branch, lay_check;
    LinearLayout lay_dismiss;
    ShapedImageView img;
    /**
     * True from the start of the banner's slide-in until its slide-out ends; hideSetting does
     * nothing while it is false.
     */
    boolean show_status = false;
    private LocationManager mLocationManager;
    /**
     * Assigned before the zero check in updateCoordinates, so it can briefly hold a 0.0 component;
     * both tasks read it on their worker threads.
     */
    private LatLng current_coordiantes;
    /**
     * Set only by startPage; onResume uses it to choose between rerunning the map step and
     * building the page for the first time.
     */
    public boolean main_visible = false;
    /**
     * Set just before Connection starts and cleared in its onPostExecute whatever the result, so
     * repeated updateCoordinates calls skip the lookup meanwhile.
     */
    public boolean on_work = false;
    /**
     * The row's part1 split on the literal "[#]" separator: index 0 is sent as param2 of the
     * check-in, index 1 as param3 and shown as the title, index 2 as the address;
     * "12[#]Name[#]Street" gives {"12","Name","Street"}.
     */
    public String[] part1;
    /**
     * Server message shown as a warning banner when the lookup's first field is empty.
     */
    public String part2;
    /**
     * The check-in succeeded only when this equals "OK" exactly.
     */
    public String checkPart1;
    /**
     * Text shown in the done dialog on success, or in the warning banner otherwise.
     */
    public String checkPart2;
    /**
     * Created in startPage; its show and dismiss bracket each network task.
     */
    private TransparentProgressDialog pd;
    //endregion

    //region / APP Listeners /
    //region / Status /
    private TextView tv_status_baslik, tv_status_message;
    LinearLayout lay_status;
    /**
     * Always this activity; used as the context for permission calls and dialogs.
     */
    Activity m_activity;
    RippleBackground rippleBackground;
    ImageView img_status;
    //endregion

    protected static final int REQUEST_LOCATION = 0;
    //endregion

    //region / Initial Methods /
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

        // Below API 23 location permission comes from install time, so the page is built at once
        // without a runtime request.
        int hasLocationPermission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasLocationPermission = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION);

            // The same request is made whether or not a rationale would be shown; in both cases
            // the page is built only once the result comes back.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                } else {
                    ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                }
            } else {
                startPage();
            }
        } else {
            startPage();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPage();

                } else {
                    // Location permission denied: offer the app settings page.
                    appSetting();
                }
                return;
            }

        }
    }

    /**
     * Must run before initilizeMap, hideSetting or net_error, since those use views looked up
     * here; setContentView has to come before every findViewById.
     */
    private void startPage() {
        main_visible = true;
        setContentView(R.layout.z_check_in);

        //region / Initial Values /
        pd = new TransparentProgressDialog(this, "Lütfen bekleyiniz...", true);
        title = (MyTextView)findViewById(R.id.title);
        address = (MyTextView)findViewById(R.id.address);
        lay_check = (LinearLayout)findViewById(R.id.lay_check);
        // Connection2 reads part1 and current_coordiantes, so it relies on a lookup that already
        // succeeded; the panel is visible only after one has.
        lay_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.show();
                new Connection2().execute("");
            }
        });
        img = (ShapedImageView)findViewById(R.id.img);
        // Loads the signed-in user's picture into the round image view through the shared loader
        // in Main.
        Main.imageLoadeCircler.DisplayImage(APP.main_user.getImage(), img);
        lay_branch = (LinearLayout)findViewById(R.id.lay_branch);
        lay_dismiss = (LinearLayout)findViewById(R.id.lay_dismiss);
        // Tapping the dismiss area closes the screen.
        lay_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //endregion

        //region / Status /
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // A tap hides the banner before its 3000 ms timer does.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSetting();
            }
        });
        img_status = (ImageView)findViewById(R.id.img_status);
        //endregion

        //region / Animations /
        rippleBackground = (RippleBackground)findViewById(R.id.content);
        //endregion

        //region / Google Maps Address /
        try {
            // A failing map setup is only printed, so the ripple animation below still starts.
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion

        rippleBackground.startRippleAnimation();

    }
    //endregion

    //region / Google Maps /
    private void initilizeMap() {
        // Resets the banner at once, without animation, so a banner left from an earlier pass is
        // gone before a new lookup.
        if(lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        // Old branch data stays hidden until a new lookup succeeds.
        lay_branch.setVisibility(View.GONE);
        lay_check.setVisibility(View.GONE);

        // The map is requested once; later calls keep the instance onMapReady stored.
        if (googleMap == null) {
            MapFragment customMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            customMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CheckIn.this.googleMap = googleMap;
                    // All gestures are off, so the map moves only through the camera updates in
                    // updateCoordinates.
                    CheckIn.this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    CheckIn.this.googleMap.getUiSettings().setAllGesturesEnabled(false);
                    CheckIn.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                }
            });

        }

        // Coordinates are read 1500 ms later, not at once. updateCoordinates skips the camera move
        // if onMapReady has not run by then.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCoordinates();
            }
        }, 1500);

    }

    /**
     * Each call builds a new GPSTracker and either retries, starts the lookup or asks the user to
     * turn on location.
     */
    private void updateCoordinates() {

        // Clears the map on every pass, retries included.
        if(googleMap != null) {
            googleMap.clear();
        }
        GPSTracker gpsTracker = new GPSTracker(this);
        boolean control = gpsTracker.canGetLocation(); // check if GPS or network is enabled
        if (control == true) {
            current_coordiantes = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());

            // A coordinate of exactly 0.0 counts as no fix yet: with latitude 35.17 and longitude
            // 0.0 this pass only schedules another call 1500 ms later, repeating until both are
            // nonzero.
            if ((gpsTracker.getLatitude() == 0.0) || (gpsTracker.getLongitude() == 0.0)) {
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCoordinates();
                    }
                }, 1500);
            } else {

                // When a lookup is already running, this pass does nothing more, so the camera is
                // not moved again either.
                if (!on_work) {
                    // Zoom level 15 centred on the fix; skipped if onMapReady has not run yet.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(current_coordiantes, 15);
                    if (googleMap != null) {
                        googleMap.animateCamera(cameraUpdate);
                    }
                    // on_work is set before the task starts, so a pass that runs before
                    // onPostExecute skips the lookup.
                    pd.show();
                    on_work = true;
                    new Connection().execute("");
                }
            }

        } else {
            // Location services are off, so the user is offered the system location settings
            // instead.
            settingsAlert();
        }

    }

    /**
     * A dialog with a cancel option and a button to the location source settings; after coming
     * back, onResume reruns initilizeMap because main_visible is already true.
     */
    private void settingsAlert(){

        final Dialog callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        // The back key closes the dialog, but a touch outside it does not.
        callDialog.setCanceledOnTouchOutside(false);

        TextView txt_no =(TextView) callDialog.findViewById(R.id.tv_cancel);
        txt_no.setText(getString(R.string.s_vazgec));
        txt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
            }
        });

        TextView txt_yes =(TextView) callDialog.findViewById(R.id.tv_call);
        txt_yes.setText(getString(R.string.s_ayarlara_git));
        txt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                m_activity.startActivity(intent);
            }
        });

        TextView txt_q =(TextView) callDialog.findViewById(R.id.txt_no);
        txt_q.setText(getString(R.string.s_konum_aciklama));

        callDialog.show();

    }

    /**
     * When the permission is already granted at launch, startPage has run in onCreate, so this
     * posts a second delayed updateCoordinates; on_work keeps it from starting a second lookup
     * while the first is still running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reruns the map and location step after startPage has built the layout, or builds it once
        // the permission has been granted in the meantime.
        if(main_visible) {
            initilizeMap();
        } else if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startPage();
        }
    }
    //endregion

    //region / Connection /
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            // "false" means the server could not be reached or failed, "true" means a branch was
            // found, and "error" means the server answered without one.
            String return_value = "false";
            try {

                // The status URL is read first, with its lines joined without separators; the
                // lookup is posted only when the body is exactly "ONLINE", otherwise the result
                // stays "false".
                String sURL = APP.online;
                URL url = new URL(sURL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                // Gives up after 15 s to connect or 10 s without data; either throws and ends in
                // "false" through the catch below.
                ucon.setReadTimeout(10000);
                ucon.setConnectTimeout(15000);
                ucon.setRequestMethod("GET");
                ucon.setDoInput(true);
                ucon.connect();
                InputStream is = ucon.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String val = sb.toString();
                reader.close();
                ucon.disconnect();

                if (val.contentEquals("ONLINE")) {

                    String path = (APP.path + "/friendship_services/get_checkin_branch_data_list.php");

                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nl = null;

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Every value is Base64 encoded through APP; when no user is signed in, the id
                    // "0" is sent.
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(current_coordiantes.latitude + "")));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(current_coordiantes.longitude + "")));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    String xmlString = APP.post2(params, path);

                    // A null reply or the literal "fail" leaves the result at "false".
                    if ((xmlString == null) || (xmlString.contentEquals("fail"))) {
                        return return_value;
                    }

                    // Drops the text up to and including the first '>', so a leading declaration
                    // such as <?xml ...?> is removed before parsing.
                    xmlString = xmlString.substring(xmlString.indexOf(">") + 1);
                    doc = parser.getDomElement(xmlString);
                    if (doc != null) {
                        nl = doc.getElementsByTagName("row");
                    }

                    // Each row overwrites part1 and part2, so with several rows the last one wins.
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);

                        part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[#\\]");
                        part2 = APP.base64Decode(parser.getValue(e, "part2"));

                    }

                    // An empty first field means no branch: the result is "error" and part2 holds
                    // the server's message.
                    if(!part1[0].contentEquals("")) {
                        return_value = "true";
                    } else {
                        return_value = "error";
                    }
                }

            } catch (Exception e) {

            }

            return return_value;
        }

        /**
         * Runs on the UI thread, so view changes here are allowed.
         */
        @Override
        protected void onPostExecute(String result) {

            if(pd != null) {
                pd.dismiss();
            }

            // On success the branch name and address are shown with both panels and a short sound
            // is played.
            if (result.contentEquals("true")) {

                title.setText(part1[1]);
                address.setText(part1[2]);
                lay_branch.setVisibility(View.VISIBLE);
                lay_check.setVisibility(View.VISIBLE);
                MediaPlayer m = MediaPlayer.create(getApplicationContext(), R.raw.right);
                // The player is released only after it finishes playing, so it is not kept once
                // the sound ends.
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                m.start();

            } else if (result.contentEquals("error")) {
                // Type 2 takes net_error's warning branch.
                net_error(2, part2);
            } else {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }

            // Cleared for every outcome, so the next updateCoordinates pass can start a lookup
            // again.
            on_work = false;
        }

    }

    /**
     * Same online check, timeouts and XML handling as Connection, but it posts the check-in for
     * the branch in part1 along with the current coordinates and user id.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String return_value = "false";
            try {

                String sURL = APP.online;
                URL url = new URL(sURL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                ucon.setReadTimeout(10000);
                ucon.setConnectTimeout(15000);
                ucon.setRequestMethod("GET");
                ucon.setDoInput(true);
                ucon.connect();
                InputStream is = ucon.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String val = sb.toString();
                reader.close();
                ucon.disconnect();

                if (val.contentEquals("ONLINE")) {

                    String path = (APP.path + "/friendship_services/send_checkin_request.php");

                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nl = null;

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    // Branch id and name come from part1[0] and part1[1] of the last lookup.
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(part1[0])));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(part1[1])));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode(current_coordiantes.latitude + "")));
                    params.add(new BasicNameValuePair("param5", APP.base64Encode(current_coordiantes.longitude + "")));
                    params.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param7", APP.base64Encode("A")));

                    String xmlString = APP.post2(params, path);

                    if ((xmlString == null) || (xmlString.contentEquals("fail"))) {
                        return return_value;
                    }

                    xmlString = xmlString.substring(xmlString.indexOf(">") + 1);
                    doc = parser.getDomElement(xmlString);
                    if (doc != null) {
                        nl = doc.getElementsByTagName("row");
                    }

                    // As in the lookup, the last row's values win.
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);

                        checkPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                        checkPart2 = APP.base64Decode(parser.getValue(e, "part2"));

                    }

                    // Any text other than "OK" gives "error", and checkPart2 is shown as a
                    // warning.
                    if(checkPart1.contentEquals("OK")) {
                        return_value = "true";
                    } else {
                        return_value = "error";
                    }
                }

            } catch (Exception e) {

            }

            return return_value;
        }

        @Override
        protected void onPostExecute(String result) {

            if(pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                // On success the full-screen done dialog is shown, and it closes the screen by
                // itself.
                doneDialog(checkPart2);

            } else if (result.contentEquals("error")) {
                net_error(2, checkPart2);
            } else {
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
            }

        }

    }
    //endregion

    //region / Alert Page /
    protected void hideSetting() {
        // While shown, the banner slides out and clicks are disabled during the animation; at its
        // end it becomes GONE and clickable again for the next showSetting.
        if (show_status) {
            Animation slide_down = AnimationUtils.loadAnimation(this,
                    R.anim.grow_from_top);
            slide_down.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }
            });
            lay_status.startAnimation(slide_down);
        }
    }

    /**
     * The banner is made visible and show_status set at the start of the slide-in; clicks stay off
     * until the animation ends, so a tap cannot start hideSetting mid-animation.
     */
    protected void showSetting() {

        Animation slide_up = AnimationUtils.loadAnimation(this,
                R.anim.grow_from_bottom);

        slide_up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {

                lay_status.setEnabled(true);
                lay_status.setClickable(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;

                lay_status.setClickable(false);
                lay_status.setEnabled(false);

            }
        });

        lay_status.startAnimation(slide_up);
    }

    /**
     * Picks icon, colour and heading by type, shows the message, slides the banner in, then hides
     * it after 3000 ms.
     */
    public void net_error(int error_type, String status_message) {

        // error type: 0=success, 1=error, otherwise warning

        if(error_type == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if(error_type == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(status_message);

        showSetting();

        Handler handler = new Handler();
        // If the user already tapped the banner away, show_status is false by now and this call
        // does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);

    }
    //endregion

    private void appSetting(){

        // Shown when location permission is refused: cancelling closes the screen, and the other
        // button opens this app's system details page, where the permission can be granted;
        // onResume then builds the page.
        final Dialog callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);

        TextView txt_no =(TextView) callDialog.findViewById(R.id.tv_cancel);
        txt_no.setText(getString(R.string.s_vazgec));
        txt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                finish();
            }
        });

        TextView txt_yes =(TextView) callDialog.findViewById(R.id.tv_call);
        txt_yes.setText(getString(R.string.s_ayarlara_git));
        txt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);
            }
        });

        TextView txt_q =(TextView) callDialog.findViewById(R.id.txt_no);
        txt_q.setText(getString(R.string.s_konum_izin));

        callDialog.show();

    }

    //region / Dialog /
    private void doneDialog(final String message){
        // A full-screen black dialog whose text comes from checkPart2, the message of the last
        // check-in reply.
        final Dialog callDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_check_done);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);
        MyTextView desc = (MyTextView) callDialog.findViewById(R.id.desc);
        final ImageView img = (ImageView) callDialog.findViewById(R.id.img);
        LinearLayout lay = (LinearLayout) callDialog.findViewById(R.id.lay);

        // Tapping the layout closes the dialog and the screen before the timer does.
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialog.dismiss();
                finish();
            }
        });

        desc.setText(checkPart2);

        // After 100 ms the icon grows from nothing to full size while fading in over 1000 ms.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                img.setVisibility(View.VISIBLE);
                img.setAlpha(0f);
                img.setScaleX(0f);
                img.setScaleY(0f);
                img.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();

            }
        }, 100);

        // The screen closes 3000 ms after the dialog opens, whether or not it was tapped.
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);

        callDialog.show();

    }
    //endregion

}
