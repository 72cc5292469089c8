/*
 * Shows a QR code fetched from the server and refreshes it on a countdown. onResume shows a
 * progress dialog and runs Connection, which checks that APP.online answers "ONLINE", posts the
 * user and device identifiers, and fills part1 to part5 from the reply. On success fillComponents
 * draws part3 as the QR image and starts both timers for part5 seconds; when the countdown ends,
 * Connection runs again, so the screen keeps cycling while it is resumed. A failed fetch clears
 * the image, resets the timers and slides in a status banner through net_error, which hides itself
 * after three seconds or on a tap. onPause cancels the countdown, and show_status records whether
 * the banner is showing.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.prush.bndrsntchtimer.BndrsntchTimer;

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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.QRCodeEncoder;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class QrKod extends AppCompatActivity {

    AppCompatActivity m_activity;
    TextView tv_time;
    BndrsntchTimer timer;
    MyTextView close;
    /**
     * Refresh period in seconds; the default 15 gives 15000 ms until fillComponents replaces it
     * with the value of part5.
     */
    int REFRESH_TIME_IN_SECOND = 15;
    CountDownTimer cdt;
    /**
     * True from the start of the slide-in until the end of the slide-out; hideSetting uses it to
     * ignore requests when the banner is not showing.
     */
    boolean show_status = false;
    /**
     * Values of the last row received: part1 is the status checked for "OK", part2 the message
     * shown on error, part3 the QR text, part4 the description and part5 the refresh period in
     * seconds.
     */
    public String part1, part2, part3, part4, part5;
    ImageView img;
    LinearLayout lay_status;
    ImageView img_status;
    private TextView tv_status_baslik, tv_status_message, tv_desc;
    /**
     * Countdown length in milliseconds, always REFRESH_TIME_IN_SECOND times 1000, shared by the
     * label, the BndrsntchTimer view and cdt.
     */
    int duration_time = 0;
    private TransparentProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_my_qr);
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        img = (ImageView) findViewById(R.id.img);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        close = (MyTextView) findViewById(R.id.close);
        close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        tv_time = (TextView) findViewById(R.id.tv_time);

        timer = (BndrsntchTimer) findViewById(R.id.timer);
        // Lets the timer view follow this activity's lifecycle events.
        getLifecycle().addObserver(timer.getLifecycleObserver());

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideSetting();
                    }
                });
        img_status = (ImageView) findViewById(R.id.img_status);
        duration_time = REFRESH_TIME_IN_SECOND * 1000;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen starts with the banner hidden and triggers a new fetch, so a
        // code shown before pausing is replaced rather than resumed.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        pd.show();
        new Connection().execute("");
    }

    /**
     * Slides the status banner in; input on it stays disabled until the animation ends, so a tap
     * cannot start the slide-out halfway through.
     */
    protected void showSetting() {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        slideDown.setAnimationListener(
                new Animation.AnimationListener() {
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
        lay_status.startAnimation(slideDown);
    }

    /**
     * Slides the banner out; it leaves the layout and becomes tappable again only when the
     * animation finishes. Does nothing when show_status is false, for example when the
     * three-second timer fires after a tap has already hidden the banner.
     */
    protected void hideSetting() {
        if (!show_status) return;
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        slideUp.setAnimationListener(
                new Animation.AnimationListener() {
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
        lay_status.startAnimation(slideUp);
    }

    /**
     * Status 0 selects the success icon, colour and title, 1 the error ones, and any other value
     * the warning ones; mes becomes the message text. The banner hides again 3000 ms later, e.g.
     * net_error(2, part2) shows the server's message in warning style for three seconds.
     */
    public void net_error(int status, String mes) {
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
        tv_status_message.setText(mes);
        showSetting();
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        hideSetting();
                    }
                },
                3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown so its onFinish cannot start a fetch while the screen is in the
        // background.
        if (cdt != null) cdt.cancel();
    }

    /**
     * Runs on the UI thread after a "true" result. part5 sets the period, so "30" gives
     * duration_time 30000 and the label shows APP.parseTime(30000) before the countdown begins.
     */
    public void fillComponents() {
        REFRESH_TIME_IN_SECOND = Integer.parseInt(part5);
        tv_desc.setText(part4);
        String qrInputText = part3;
        // Encodes part3 as a QR code at size 500; if encoding throws, the stack trace is printed
        // and the previous image stays.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrInputText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        Bitmap bitmap = null;
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
            img.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        duration_time = REFRESH_TIME_IN_SECOND * 1000;
        tv_time.setText(APP.parseTime(duration_time));
        Handler handler = new Handler();
        // The countdown starts one second later and only if the activity is still resumed then, so
        // leaving the screen within that second leaves no timer running.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
                        // Cancels any earlier countdown so two never run at once.
                        if (cdt != null) cdt.cancel();
                        timer.start(duration_time);
                        // Ticks every 1000 ms with the remaining milliseconds, e.g. 14000, 13000
                        // and so on, each replacing the label text.
                        cdt = new CountDownTimer(duration_time, 1000) {
                            @Override
                            public void onTick(long l) {
                                tv_time.setText(APP.parseTime(l));
                            }

                            @Override
                            public void onFinish() {
                                if (cdt != null) cdt.cancel();
                                timer.reset();
                                // Fetch a fresh code once the countdown runs out
                                new Connection().execute("");
                            }
                        };
                        cdt.start();
                    }
                },
                1000);

    }

    /**
     * Fetches a new code off the UI thread. Returns "true" when the server status is "OK" and
     * "error" for any other status. Returns "false" when the service is not "ONLINE", when the
     * reply is null or "fail", or when any exception occurs.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... p1) {
            String result = "false";
            try {
                XMLParser parser = new XMLParser();
                URL url = null;
                String online = "";
                online = APP.online;
                url = new URL(online);
                // Availability probe: the body is read line by line and joined without separators,
                // so it must be exactly "ONLINE" for the request to go ahead. The read timeout is
                // 10 seconds and the connect timeout 15.
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                String inputline, resp = "";
                try {
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.connect();
                    InputStream str = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(str, "UTF-8"));
                    while ((inputline = reader.readLine()) != null) {
                        resp += inputline;
                    }
                    reader.close();
                } finally {
                    // Disconnects even when reading throws; the exception then reaches the outer
                    // catch and the result stays "false".
                    con.disconnect();
                }
                if (resp.contentEquals("ONLINE")) {
                    String response = null;
                    // Every value is base64-encoded, and param2, param6 and param7 all carry the
                    // device id. APP.main_user.id is read here, so a null main_user throws and
                    // ends in "false" through the catch.
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    params.add(new BasicNameValuePair("param6", APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param7", APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param8", APP.base64Encode(APP.language_id)));
                    try {
                        response = APP.post2(params, APP.path + "/account_panel/set_user_qrcode.php");
                        if (response == null || response.contentEquals("fail")) {
                            return result;
                        }
                        // Drops everything up to and including the first ">" before parsing, such
                        // as a leading XML declaration; with no ">", indexOf gives -1 and the
                        // whole string is parsed.
                        Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
                        NodeList items = null;
                        if (doc != null) items = doc.getElementsByTagName("row");
                        // With several rows, each overwrites the parts, so the last row wins. With
                        // no rows, the parts stay null and the result stays "false".
                        part1 = part2 = part3 = part4 = part5 = null;
                        for (int i = 0; i < items.getLength(); i++) {
                            Element e = (Element) items.item(i);
                            part1 = APP.base64Decode(parser.getValue(e, "part1"));
                            part2 = APP.base64Decode(parser.getValue(e, "part2"));
                            // part3 is kept as sent, without base64 decoding, and is used verbatim
                            // as the QR text.
                            part3 = parser.getValue(e, "part3");
                            part4 = APP.base64Decode(parser.getValue(e, "part4"));
                            part5 = APP.base64Decode(parser.getValue(e, "part5"));
                        }
                        if (part1.contentEquals("OK")) {
                            result = "true";
                        } else {
                            result = "error";
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Dismisses the dialog, then either shows the new code or clears the image and resets both
         * timers so no stale code or countdown remains. "error" shows part2 in warning style and
         * anything else shows a retry message in error style. After a failure no new fetch runs
         * until the activity resumes again.
         */
        protected void onPostExecute(String result) {
            if (pd != null) pd.dismiss();
            if (result.contentEquals("true")) {
                fillComponents();
            } else if (result.contentEquals("error")) {
                if (cdt != null) cdt.cancel();
                timer.reset();
                img.setImageBitmap(null);
                net_error(2, part2);
            } else {
                if (cdt != null) cdt.cancel();
                timer.reset();
                img.setImageBitmap(null);
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
