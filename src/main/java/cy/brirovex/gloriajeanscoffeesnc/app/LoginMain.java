/*
 * Shows a sign-in screen that sizes its row layouts from the display height and reads a user value
 * and a pass value. When both values are non-empty, it runs a background Connection task. That
 * task first checks a status URL, then posts base64-encoded fields to the login endpoint and
 * parses the XML reply into respPart1 and respPart2. On "OK" the task builds APP.main_user, stores
 * it as JSON and opens Main; any other outcome reaches net_error, which slides in a status banner
 * that hides itself. The progress dialog pd is shown before each task starts and dismissed in
 * onPostExecute.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.CallCenter;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.StartMain;
import cy.brirovex.gloriajeanscoffeesnc.USER;
import cy.brirovex.gloriajeanscoffeesnc.Welcome;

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

public class LoginMain extends Activity {
    EditText et_user, et_pass;
    /**
     * Snapshot of the two inputs, taken on the UI thread just before the task starts and read
     * later by doInBackground; LogPass also becomes the last USER constructor argument.
     */
    String logEmail, LogPass;
    MyTextView tv_error;

    private Activity m_activity;

    private TransparentProgressDialog pd;

    private TextView tv_status_baslik;
    private TextView tv_status_message;
    ImageView img_status;
    LinearLayout lay_status;

    LinearLayout top_left;
    MyTextView tv_baslik;

    MyTextView tv_forget;

    private View tv_new;

    MyTextView tv_login;

    private LinearLayout lay_call_center;

    /**
     * Decoded from the reply's "row" elements; respPart2 is also the banner text when respPart1 is
     * not "OK".
     */
    private String respPart1;
    private String respPart2;

    private Animation shake;

    LinearLayout lay1, lay2, lay3, lay4, lay5;
    LinearLayout lay6, lay7, lay8, lay9, lay10, lay11;
    /**
     * height is 95% of the display height, and each heightN is a fixed fraction of it; the eleven
     * fractions add up to 0.98 of height.
     */
    private int height, height1, height2, height3, height4, height5, height6, height7, height8, height9, height10, height11;

    GPSTracker gps;

    double lat = 0;
    double lon = 0;

    boolean checkMail = false;
    boolean checkValid = false;
    boolean checkPass = false;

    /**
     * Sent base64-encoded as param5 and param6 in the login post.
     */
    private String city = "";
    private String sub_city = "";

    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * only acts while it is true.
     */
    boolean show_status = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Refills the inputs from the stored user when returning here; main_user is null after a
        // rejected login, so the guard keeps the fields untouched then.
        if (et_user != null && et_pass != null && APP.main_user != null) {

            et_user.setText(APP.main_user.mobile);
            et_pass.setText(APP.main_user.pass);
        }

        if (lay_status != null) {

            // Hides the banner at once without animation and clears the flag, so a pending
            // hideSetting from net_error's 3-second timer does nothing.
            show_status = false;

            lay_status.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_activity = this;

        // Created once and reused for every login attempt.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 2000 px tall display gives height 1900, height1 = (int)(1900 * 0.07) = 133
        // and height5 = (int)(1900 * 0.12) = 228.
        height = (int) (size.y * 0.95F);

        height1 = (int) (height * 0.07F);

        height2 = (int) (height * 0.10F);

        height3 = (int) (height * 0.08F);

        height4 = (int) (height * 0.03F);

        height5 = (int) (height * 0.12F);

        height6 = (int) (height * 0.12F);

        height7 = (int) (height * 0.12F);

        height8 = (int) (height * 0.10F);

        height9 = (int) (height * 0.10F);

        height10 = (int) (height * 0.07F);

        height11 = (int) (height * 0.07F);

        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.z_login_main);

        lay1 = (LinearLayout) findViewById(R.id.lay1);
        lay2 = (LinearLayout) findViewById(R.id.lay2);
        lay3 = (LinearLayout) findViewById(R.id.lay3);
        lay4 = (LinearLayout) findViewById(R.id.lay4);
        lay5 = (LinearLayout) findViewById(R.id.lay5);

        lay6 = (LinearLayout) findViewById(R.id.lay6);
        lay7 = (LinearLayout) findViewById(R.id.lay7);
        lay8 = (LinearLayout) findViewById(R.id.lay8);
        lay9 = (LinearLayout) findViewById(R.id.lay9);
        lay10 = (LinearLayout) findViewById(R.id.lay10);
        lay11 = (LinearLayout) findViewById(R.id.lay11);

        // Each row gets full width and a fixed pixel height, replacing whatever height the layout
        // file gave it.
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height1);
        lay1.setLayoutParams(llp1);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height2);
        lay2.setLayoutParams(llp2);

        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height3);
        lay3.setLayoutParams(llp3);

        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height4);
        lay4.setLayoutParams(llp4);

        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height5);
        lay5.setLayoutParams(llp5);

        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height6);
        lay6.setLayoutParams(llp6);

        LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height7);
        lay7.setLayoutParams(llp7);

        LinearLayout.LayoutParams llp8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height8);
        lay8.setLayoutParams(llp8);

        LinearLayout.LayoutParams llp9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height9);
        lay9.setLayoutParams(llp9);

        LinearLayout.LayoutParams llp10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height10);
        lay10.setLayoutParams(llp10);

        LinearLayout.LayoutParams llp11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height11);
        lay11.setLayoutParams(llp11);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        tv_login = (MyTextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Each attempt resets the three flags, hides the keyboard and re-reads both
                // fields. Example: user "abc" with an empty pass shows s_sifre_gir and starts no
                // network call.
                checkMail = false;
                checkPass = false;
                checkValid = false;

                hideKeyboard(et_user);

                logEmail = et_user.getText().toString();
                LogPass = et_pass.getText().toString();

                if (logEmail.length() > 0) {

                    if (LogPass.length() > 0) {

                        pd.show();

                        // A new task is built each time because an AsyncTask instance can execute
                        // only once; the "" argument is not read by doInBackground.
                        new Connection().execute("");

                    } else {

                        error(getResources().getString(R.string.s_sifre_gir));

                    }
                } else {

                    error(getResources().getString(R.string.s_telefon_gir));

                }
            }
        });

        et_user = (EditText) findViewById(R.id.et_user);

        et_pass = (EditText) findViewById(R.id.et_pass);
        // Enter on the pass field runs the same validation without hiding the keyboard. Only
        // ACTION_DOWN of Enter is consumed (returns true); other keys and the key-up fall through
        // to false.
        et_pass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            checkMail = false;
                            checkPass = false;
                            checkValid = false;

                            logEmail = et_user.getText().toString();
                            LogPass = et_pass.getText().toString();

                            if (logEmail.length() > 0) {

                                if (LogPass.length() > 0) {

                                    pd.show();

                                    new Connection().execute("");

                                } else {

                                    error(getResources().getString(R.string.s_sifre_gir));

                                }
                            } else {

                                // The empty-user case here shows s_gecerli_mail.
                                error(getResources().getString(R.string.s_gecerli_mail));

                            }

                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        lay_call_center = (LinearLayout) findViewById(R.id.lay_call_center);
        lay_call_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens CallCenter on top of this screen, which stays on the back stack.
                Intent myIntent = new Intent(m_activity, CallCenter.class);
                startActivity(myIntent);

                return;
            }
        });

        tv_forget = (MyTextView) findViewById(R.id.tv_forget);
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(m_activity, PasswordRecovery2.class);
                startActivity(myIntent);
            }
        });

        // tv_new is declared as a View but is looked up as a MyTextView.
        tv_new = (MyTextView) findViewById(R.id.tv_new);
        tv_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent myIntent = new Intent(m_activity, Welcome.class);
                startActivity(myIntent);

                // Finishing here means Back from Welcome does not return to this screen.
                finish();
            }
        });

        // Loaded once and replayed by every call to error.
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        tv_error = (MyTextView) findViewById(R.id.tv_error);

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);

        tv_status_message = (TextView) findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the banner dismisses it before the 3-second auto-hide.
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);


    }

    /**
     * Shows the message, then starts the shake 150 ms later on the main thread; the message stays
     * visible afterwards.
     */
    protected void error(String s) {

        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(s);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                tv_error.startAnimation(shake);

                return;
            }
        }, 150);
    }

    private void hideKeyboard(EditText edit) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the given field is used, so the keyboard is hidden for this
        // activity's window.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Does nothing unless the banner is marked shown. Clicks are disabled while it slides out, so
     * repeated taps cannot restart the animation, and at the end the view is set to GONE.
     */
    protected void hideSetting() {

        if (show_status) {

            Animation slide = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            slide.setAnimationListener(new Animation.AnimationListener() {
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

                    return;
                }
            });

            lay_status.startAnimation(slide);
        }

        return;
    }

    /**
     * Has no show_status guard, so calling it while the banner is up restarts the slide-in. The
     * view becomes visible when the animation starts, and clicks are enabled again only when it
     * ends.
     */
    protected void showSetting() {

        Animation slide = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        slide.setAnimationListener(new Animation.AnimationListener() {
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

                return;
            }
        });

        lay_status.startAnimation(slide);
    }

    /**
     * x selects the style: 0 is success, 1 is error, and any other value is a warning.
     * onPostExecute passes 2 for a server rejection and 1 for other failures. The banner
     * auto-hides after 3000 ms unless it was already tapped away.
     */
    public void net_error(int x, String text) {

        if (x == 0) {

            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));

            tv_status_baslik.setText(getString(R.string.s_basarili));

        } else if (x == 1) {

            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));

            tv_status_baslik.setText(getString(R.string.s_hata));

        } else {

            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));

            tv_status_baslik.setText(getString(R.string.s_uyari));

        }

        tv_status_message.setText(text);

        showSetting();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                hideSetting();

                return;
            }
        }, 3000);
    }

    /**
     * Runs the status check and login post off the UI thread and returns "true", "error" or
     * "false" to onPostExecute.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {

            // The stored "regId" value, or "" when none is saved, is sent as param7.
            APP.device_id = APP.myPrefs.getString("regId", "");

            String url1;
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {

                url1 = APP.online;

                URL url = new URL(url1);
                connection = (HttpURLConnection) url.openConnection();

                // Read timeout is 10 s and connect timeout is 15 s; a timeout throws and ends in
                // the catch, which returns "false".
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                connection.setRequestMethod("GET");

                connection.setDoInput(true);

                connection.connect();

                InputStream input = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String result = "";

                // url1 is reused as the line buffer. Lines are joined without separators, so a
                // body of "ONLINE" followed by a newline still matches exactly.
                while ((url1 = reader.readLine()) != null) {

                    result = result + url1;
                }

                if (result.contentEquals("ONLINE")) {

                    XMLParser parser1 = new XMLParser();

                    String android_version = "";
                    String android_name = "";

                    try {

                        // Produces "MANUFACTURER MODEL", joined by one space.
                        android_name = Build.MANUFACTURER + " " + Build.MODEL;
                        android_version = Build.VERSION.RELEASE;

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    List<NameValuePair> resultString;
                    String text = "";

                    resultString = new ArrayList<NameValuePair>();
                    // Every value passes through APP.base64Encode. param3 and param4 carry the
                    // text "0.0", no param11 is sent, and android_id is sent twice, as param9 and
                    // param13.
                    resultString.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
                    resultString.add(new BasicNameValuePair("param2", APP.base64Encode(LogPass)));
                    resultString.add(new BasicNameValuePair("param3", APP.base64Encode("" + 0.0)));
                    resultString.add(new BasicNameValuePair("param4", APP.base64Encode("" + 0.0)));

                    resultString.add(new BasicNameValuePair("param5", APP.base64Encode(city)));
                    resultString.add(new BasicNameValuePair("param6", APP.base64Encode(sub_city)));

                    resultString.add(new BasicNameValuePair("param7", APP.base64Encode(APP.device_id)));
                    resultString.add(new BasicNameValuePair("param8", APP.base64Encode("A")));
                    resultString.add(new BasicNameValuePair("param9", APP.base64Encode(APP.android_id)));
                    resultString.add(new BasicNameValuePair("param10", APP.base64Encode(android_name)));
                    resultString.add(new BasicNameValuePair("param12", APP.base64Encode(android_version)));
                    resultString.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id)));
                    resultString.add(new BasicNameValuePair("param14", APP.base64Encode((StartMain.version != null) ? StartMain.version : "")));
                    resultString.add(new BasicNameValuePair("param15", APP.base64Encode(APP.language_id)));

                    String url_part = "/account_panel/login_in.php";

                    // Per the check below, a null or "fail" reply means the post failed and ends
                    // as "false".
                    text = APP.post2(resultString, APP.path + url_part);

                    if (text != null && !text.contentEquals("fail")) {

                        // Drops everything up to and including the first ">", for example a
                        // leading XML declaration. If there is no ">", indexOf gives -1 and the
                        // whole text is parsed.
                        Document doc1 = parser1.getDomElement(text.substring(text.indexOf(">") + 1));

                        NodeList nl1 = null;

                        if (doc1 != null) {

                            nl1 = doc1.getElementsByTagName("row");
                        }

                        // With several rows, only the last row's parts are kept.
                        for (int i = 0; i < nl1.getLength(); i++) {

                            Element e1 = (Element) nl1.item(i);

                            respPart1 = APP.base64Decode(parser1.getValue(e1, "part1"));
                            respPart2 = APP.base64Decode(parser1.getValue(e1, "part2"));
                        }

                        // Any first part other than exactly "OK" is treated as a rejection, and
                        // its second part becomes the banner text.
                        if (respPart1.contentEquals("OK")) {

                            // Splits on the literal "[#]". Example: "a[#]b" gives two parts, so
                            // USER receives "a", "b" and six empty strings. String.split also
                            // drops trailing empty parts, which are filled with "" here.
                            String[] converter = respPart2.split("\\[#\\]");

                            APP.main_user = new USER(converter.length > 0 ? converter[0] : "", converter.length > 1 ? converter[1] : "", converter.length > 2 ? converter[2] : "", converter.length > 3 ? converter[3] : "", converter.length > 4 ? converter[4] : "", converter.length > 5 ? converter[5] : "", converter.length > 6 ? converter[6] : "", converter.length > 7 ? converter[7] : "", LogPass);

                            Gson gson = new Gson();
                            String json = gson.toJson(APP.main_user);

                            // The user is serialized with Gson, written under "USER" with
                            // "welcome" set to "no", and committed before Main is opened.
                            APP.e.putString("USER", json);

                            APP.e.putString("welcome", "no");

                            APP.e.commit();

                            return "true";

                        } else {

                            // On rejection the user is cleared both in memory and under "USER", so
                            // onResume will not refill the fields.
                            APP.main_user = null;

                            APP.e.putString("USER", null);

                            APP.e.commit();

                            return "error";
                        }
                    } else {

                        return "false";
                    }
                } else {

                    return "false";
                }
            } catch (Exception e) {

                return "false";
            } finally {

                // Closes the status-check reader and connection on every path; close errors are
                // ignored. The login post itself goes through APP.post2 and not through this
                // connection.
                if (reader != null) {

                    try {

                        reader.close();

                    } catch (Exception ignored) {
                    }
                }

                if (connection != null) {

                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the UI thread. The dialog is dismissed first so it is never left over the banner
         * or the next screen.
         */
        protected void onPostExecute(String result) {

            if (pd != null) {

                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                Intent myIntent = new Intent(m_activity, Main.class);
                startActivity(myIntent);

                finish();
            } else if (result.contentEquals("error")) {

                net_error(2, respPart2);
            } else {

                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
