/*
 * Shows a full-screen check-in dialog. It centres an embedded map on the device location, asks a
 * server which branch is available there, and lets the user send a check-in for it. Construction
 * hides the branch and check-in panels, then after 1500 ms reads the GPS position and starts the
 * branch lookup task. A successful lookup fills part1, reveals the panels and plays a sound.
 * Tapping the check-in panel then starts the second task, which reuses part1 and
 * current_coordiantes. Both tasks first poll a status URL, and results and retries are shown
 * through MyApproveDialog alerts.
 */
package tr.brirovex.views;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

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
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyCheckInDialog extends Dialog {

    /**
     * The map fragment is found in the host activity's layout, and dismiss removes it through the
     * activity's fragment manager.
     */
    SupportMapFragment smf;
    private TransparentProgressDialog pd;
    AppCompatActivity m_activity;
    private GoogleMap googleMap;
    private LatLng current_coordiantes;
    TextView title,address;
    LinearLayout lay_check;
    SimpleDraweeView img;
    LinearLayout lay_branch;
    /**
     * part1 is the lookup reply split on "[#]". Index 0 is sent with the check-in, index 1 is
     * shown as the title and also sent, and index 2 is shown as the address. part2 is the lookup's
     * message; checkPart1 and checkPart2 are the check-in status and message.
     */
    public String part1[],part2,checkPart2,checkPart1;
    ImageView img_close;
    public boolean main_visible=false;
    /**
     * True while a branch lookup is pending, so updateCoordinates does not start a second one;
     * each lookup's onPostExecute resets it.
     */
    public boolean on_work=false;

    public MyCheckInDialog(AppCompatActivity m_activity) {
        // This theme makes the dialog fill the screen without a title bar. The layout must be set
        // before the findViewById calls below.
        super(m_activity, android.R.style.Theme_Black_NoTitleBar);

        this.m_activity=m_activity;
        setContentView(R.layout._a_my_check_in_dialog);


        // A single progress dialog is shared by both tasks; it is shown before each task starts
        // and dismissed in each onPostExecute.
        pd = new TransparentProgressDialog(m_activity, "Lütfen bekleyiniz...", true);

        title=findViewById(androidx.media.R.id.title);
        address=findViewById(R.id.address);
        lay_check=findViewById(R.id.lay_check);

        // The check-in panel becomes visible only after a successful lookup. By the time it can be
        // tapped, part1 and current_coordiantes are filled for Connection2.
        lay_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.show();
                new Connection2().execute("");
            }
        });
        img=findViewById(R.id.img);
        // APP.main_user must be non-null here, unlike in the tasks, which fall back to id "0".
        img.setImageURI(APP.main_user.getImage());
        lay_branch=findViewById(R.id.lay_branch);
        img_close=findViewById(R.id.img_close);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A failure while setting up the map is printed and swallowed, so construction still
        // finishes.
        try {
            // Loading map
            initilizeMap();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides both panels until a branch is found, requests the map asynchronously, and schedules
     * the first location read 1500 ms later. The map may still be null by then, which is why every
     * use of googleMap checks for null.
     */
    private void initilizeMap() {
        lay_branch.setVisibility(View.GONE);
        lay_check.setVisibility(View.GONE);
        if (googleMap == null) {
            smf = (SupportMapFragment) m_activity.getSupportFragmentManager().findFragmentById(R.id.map);
            smf.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
                    googleMap = map;
                    // All gestures are disabled, so the map shows only where the camera animation
                    // puts it.
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                }
            });
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCoordinates();
            }
        }, 1500);

    }

    /**
     * Reads the GPS position and, once it has a fix, centres the map and starts the branch lookup.
     * A fix with latitude or longitude exactly 0 counts as not yet available and is retried every
     * 1500 ms. While on_work is true, a valid fix does nothing and no retry is scheduled.
     */
    private void updateCoordinates() {
        if (googleMap != null){
            googleMap.clear();
        }
        GPSTracker gps=new GPSTracker(m_activity);
        if(gps.canGetLocation()){
            // Stored before the zero check; both tasks read this field on their background
            // threads.
            current_coordiantes=new LatLng(gps.getLatitude(),gps.getLongitude());
            if(gps.getLatitude()!=0 && gps.getLongitude()!=0) {
                if (!on_work) {
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(current_coordiantes, 15);
                    if (googleMap != null) {
                        googleMap.animateCamera(center);
                    }
                    pd.show();
                    on_work = true;
                    new Connection().execute("");
                }
            }else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCoordinates();
                    }
                }, 1500);
            }
        }else {
            // Without location access, offers to open the system location settings. The image
            // argument 0 hides the alert's icon, and the negative button only closes the alert.
            final MyApproveDialog alert=new MyApproveDialog(m_activity,0,
                    m_activity.getString(R.string.s_bilgi),
                    m_activity.getString(R.string.s_konum_aciklama),
                    m_activity.getString(R.string.s_ayarlara_git),
                    m_activity.getString(R.string.s_vazgec),true);
            alert.setNegativeClicl(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
            alert.setPositiveClicl(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    m_activity.startActivity(intent);
                }
            });
            alert.show();
        }
    }


    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // The map fragment lives in the activity's fragment manager, not the dialog's, so it is
        // removed there before the dialog closes.
        m_activity.getSupportFragmentManager().beginTransaction().remove(smf).commit();
        super.dismiss();
    }

    public void setCustomDismiss(OnDismissListener listener){
        setOnDismissListener(listener);
    }

    //Fetches the branch available for check-in at the current location
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returns "true" when a branch is found and "error" when the server answers but
            // part1[0] is empty. It returns "false" when the status check or the post fails, or
            // when any exception occurs, because every exception is swallowed.
            String status = "false";
            try {
                // The status URL must return exactly "ONLINE" (lines are joined without
                // separators) before the lookup is posted.
                URL url = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Read timeout is 10 s and connect timeout 15 s; expiry throws into the catch and
                // yields "false".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String responseString = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString = responseString + line;
                }
                reader.close();
                conn.disconnect();
                if (responseString.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> parameter = new ArrayList<NameValuePair>();
                    // Each value is Base64-encoded by APP. A missing user is sent as id "0", and
                    // "A" is a fixed fifth argument.
                    parameter.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                    parameter.add(new BasicNameValuePair("param2", APP.base64Encode(""+current_coordiantes.latitude)));
                    parameter.add(new BasicNameValuePair("param3", APP.base64Encode(""+current_coordiantes.longitude)));
                    parameter.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    parameter.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    String xml = APP.post2(parameter,APP.path+"/friendship_services/get_checkin_branch_data_list.php");
                    if (xml != null && !xml.contentEquals("fail")) {
                        // Drops everything up to and including the first '>', such as a leading
                        // <?xml ...?> declaration. With no '>', indexOf gives -1 and the whole
                        // string is kept.
                        xml=xml.substring(xml.indexOf(">")+1);
                        Document doc = parser.getDomElement(xml);
                        NodeList nodeList = null;
                        if (doc != null) {
                            nodeList = doc.getElementsByTagName("row");
                        }
                        // If parsing gives no document, nodeList stays null and this loop throws
                        // into the catch. Each row overwrites part1 and part2, so only the last
                        // row counts.
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Element e = (Element) nodeList.item(i);

                            // Splits on the literal "[#]", with the brackets escaped for the
                            // regex. For example, "7[#]Name[#]Street" gives ["7","Name","Street"].
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[#\\]");
                            part2 = APP.base64Decode(parser.getValue(e, "part2"));

                        }
                        // An empty first field marks a refusal whose text is carried in part2.
                        if (!part1[0].contentEquals("")) {
                            status = "true";
                        } else {
                            status = "error";
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            if(pd!=null){
                pd.dismiss();
            }

            if(result.contentEquals("true")) {
                // Needs at least three fields in part1 for the title and the address.
                title.setText(part1[1]);
                address.setText(part1[2]);
                lay_branch.setVisibility(View.VISIBLE);
                lay_check.setVisibility(View.VISIBLE);
                // A new player is created on each success and releases itself when the sound ends.
                MediaPlayer mediaPlayer= MediaPlayer.create(m_activity.getApplicationContext(), R.raw.right);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }else if(result.contentEquals("error")) {
                // Refusal: shows the server message part2 with a retry button that reruns the
                // lookup, setting on_work the same way updateCoordinates does.
                final MyApproveDialog alert=new MyApproveDialog(m_activity,0,
                        "",
                        part2,
                        m_activity.getString(R.string.s_yenile),
                        m_activity.getString(R.string.s_vazgec),true);
                alert.setNegativeClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.setPositiveClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        pd.show();
                        on_work=true;
                        new Connection().execute("");
                    }
                });
                alert.show();
            }else {
                // Covers "false": a failed status check, a network error or a parse failure.
                APP.show_status(m_activity,1,m_activity.getString(R.string.s_tekrar_deneyiniz));
            }
            // Cleared in every outcome so that a later updateCoordinates call can start a new
            // lookup.
            on_work=false;

        }
    }

    //Sends the check-in request for the found branch
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String status = "false";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String responseString = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString = responseString + line;
                }
                reader.close();
                conn.disconnect();
                if (responseString.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> parameter = new ArrayList<NameValuePair>();
                    parameter.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                    // Sends the first two lookup fields and the stored coordinates, so this task
                    // depends on a prior successful lookup.
                    parameter.add(new BasicNameValuePair("param2", APP.base64Encode(part1[0])));
                    parameter.add(new BasicNameValuePair("param3", APP.base64Encode(part1[1])));
                    parameter.add(new BasicNameValuePair("param4", APP.base64Encode(""+current_coordiantes.latitude)));
                    parameter.add(new BasicNameValuePair("param5", APP.base64Encode(""+current_coordiantes.longitude)));
                    parameter.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
                    parameter.add(new BasicNameValuePair("param7", APP.base64Encode("A")));

                    String xml = APP.post2(parameter,APP.path+"/friendship_services/send_checkin_request.php");
                    if (xml != null && !xml.contentEquals("fail")) {
                        xml=xml.substring(xml.indexOf(">")+1);
                        Document doc = parser.getDomElement(xml);
                        NodeList nodeList = null;
                        if (doc != null) {
                            nodeList = doc.getElementsByTagName("row");
                        }
                        // As in the lookup, the last row wins, and a missing document ends in the
                        // catch as "false".
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Element e = (Element) nodeList.item(i);

                            checkPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            checkPart2 = APP.base64Decode(parser.getValue(e, "part2"));

                        }
                        if (checkPart1.contentEquals("OK")) {
                            status = "true";
                        } else {
                            status = "error";
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            if(pd!=null) pd.dismiss();
            if(result.contentEquals("true")) {

                final MyApproveDialog alert=new MyApproveDialog(m_activity,0,
                        "",
                        checkPart2,
                        m_activity.getString(R.string.s_tamam),
                        m_activity.getString(R.string.s_vazgec),true);
                // Success: the negative button is hidden so the alert can only be confirmed.
                alert.setNegativeButtonVisibility(false);
                alert.setPositiveClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes this alert and the whole check-in dialog.
                        alert.dismiss();
                        dismiss();
                    }
                });

                alert.show();

            }else if(result.contentEquals("error")) {
                // Failure: shows checkPart2 with a retry button that reruns Connection2. on_work
                // plays no part in this task.
                final MyApproveDialog alert=new MyApproveDialog(m_activity,0,
                        "",
                        checkPart2,
                        m_activity.getString(R.string.s_yenile),
                        m_activity.getString(R.string.s_vazgec),true);
                alert.setNegativeClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.setPositiveClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        pd.show();
                        new Connection2().execute("");
                    }
                });
                alert.show();
            }else {
                // Covers "false": a failed status check, a network error or a parse failure.
                APP.show_status(m_activity,1,m_activity.getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
