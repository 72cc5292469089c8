/*
 * Runs the login screen: it sizes a stack of layout rows from the display height, reads a phone
 * and password, and on submit runs a background task that posts them to the server. The task first
 * fetches a status URL and continues only if the body reads ONLINE. It then posts base64-encoded
 * credentials and device details and parses the XML reply. On success it builds a USER, stores it
 * in APP.main_user and preferences, returns RESULT_OK and finishes. Any other outcome shows a
 * sliding status banner that hides itself after three seconds.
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
import android.view.ViewGroup;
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

public class Login extends Activity {

    /**
     * Both start at 0 and are sent as text by string concatenation, so a value of 0 goes out as
     * "0.0" in param3 and param4.
     */
    double lat = 0, lon = 0;

    LinearLayout lay1, lay2, lay3, lay4, lay5, lay6, lay7, lay8, lay9, lay10, lay11, lay12,
            top_left, lay_status;
    private LinearLayout lay_call_center;
    private int height, height1, height2, height3, height4, height5, height6, height7,
            height8, height9, height10, height11, height12;

    EditText et_user, et_pass;
    ImageView img_status;
    private TextView tv_status_baslik, tv_status_message;

    /**
     * logEmail and LogPass are copied from the two EditTexts on each submit and read later by the
     * background task; LogPass is also stored in the resulting USER.
     */
    String logEmail, LogPass;
    /**
     * Set by doInBackground from the reply's part1 and part2; onPostExecute reads respPart2 as the
     * message to show when the server rejects the login.
     */
    private String respPart1, respPart2;
    boolean passSeen = false, checkMail = false, checkValid = false, checkPass = false;
    /**
     * Sent as param5 and param6 exactly as they stand, empty strings included.
     */
    private String city="", sub_city="";
    private TransparentProgressDialog pd;
    MyTextView tv_login, tv_forget, tv_error;

    private Animation shake;
    private Activity m_activity;
    Intent returnIntent;
    /**
     * True while the banner is shown; hideSetting animates only when it is set, so a second hide
     * request does nothing.
     */
    boolean show_status = false;
    GPSTracker gps;

    @Override
    protected void onResume() {
        super.onResume();

        // The fields are assigned in onCreate, so they are normally set here; refilling from
        // APP.main_user shows any stored credentials when the screen comes back to the front.
        if(et_user != null && et_pass != null){
            if (APP.main_user != null){
                et_user.setText(APP.main_user.mobile);
                et_pass.setText(APP.main_user.pass);
            }
        }

        // The banner is hidden without animation so a message from an earlier attempt is not still
        // showing on return.
        if(lay_status != null){
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting a cancelled result first means every exit except a successful login, such as
        // back or the top_left button, reports RESULT_CANCELED with an empty result extra.
        returnIntent = new Intent();
        returnIntent.putExtra("result", "");
        setResult(Activity.RESULT_CANCELED, returnIntent);
        
        m_activity = Login.this;
        // The dialog is shown just before each Connection starts and dismissed in onPostExecute.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        Display display = getWindowManager().getDefaultDisplay();
        Point point_display = new Point();
        display.getSize(point_display);
        int hei_dis = point_display.y;
        // Rows are sized from 95% of the display height, and the twelve shares add up to exactly
        // 100% of that figure. For a 2000 px screen, hei_dis is 1900, height1 is 133 and height5
        // is 228.
        hei_dis = (int)(hei_dis * 0.95F);

        height1 = (int) (hei_dis * 0.07F);
        height2 = (int) (hei_dis * 0.1F);
        height3 = (int) (hei_dis * 0.07F);
        height4 = (int) (hei_dis * 0.05F);
        height5 = (int) (hei_dis * 0.12F);
        height6 = (int) (hei_dis * 0.12F);
        height7 = (int) (hei_dis * 0.12F);
        height8 = (int) (hei_dis * 0.1F);
        height9 = (int) (hei_dis * 0.1F);
        height10 = (int) (hei_dis * 0.02F);
        height11 = (int) (hei_dis * 0.05F);
        height12 = (int) (hei_dis * 0.08F);

        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.z_login);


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
        lay12 = (LinearLayout) findViewById(R.id.lay12);

        // Each row gets full width and a fixed pixel height, which replaces whatever height the
        // layout file gave it.
        LinearLayout.LayoutParams llp_lay1 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height1);
        lay1.setLayoutParams(llp_lay1);
        LinearLayout.LayoutParams llp_lay2 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height2);
        lay2.setLayoutParams(llp_lay2);
        LinearLayout.LayoutParams llp_lay3 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height3);
        lay3.setLayoutParams(llp_lay3);
        LinearLayout.LayoutParams llp_lay4 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4);
        lay4.setLayoutParams(llp_lay4);
        LinearLayout.LayoutParams llp_lay5 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height5);
        lay5.setLayoutParams(llp_lay5);
        LinearLayout.LayoutParams llp_lay6 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height6);
        lay6.setLayoutParams(llp_lay6);
        LinearLayout.LayoutParams llp_lay7 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height7);
        lay7.setLayoutParams(llp_lay7);
        LinearLayout.LayoutParams llp_lay8 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height8);
        lay8.setLayoutParams(llp_lay8);
        LinearLayout.LayoutParams llp_lay9 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height9);
        lay9.setLayoutParams(llp_lay9);
        LinearLayout.LayoutParams llp_lay10 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height10);
        lay10.setLayoutParams(llp_lay10);
        LinearLayout.LayoutParams llp_lay11 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height11);
        lay11.setLayoutParams(llp_lay11);
        LinearLayout.LayoutParams llp_lay12 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height12);
        lay12.setLayoutParams(llp_lay12);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        // Finishing here keeps the cancelled result set in onCreate.
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        tv_login = (MyTextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(new View.OnClickListener() {
            // This listener reads et_user and et_pass, which are assigned further down. That works
            // because clicks only arrive after onCreate returns.
            @Override
            public void onClick(View v) {
                checkMail = false;
                checkPass = false;
                checkValid = false;

                hideKeyboard(et_user);

                logEmail = et_user.getText().toString();
                LogPass = et_pass.getText().toString();

                // The phone is checked before the password, so when both are empty only the phone
                // prompt is shown.
                if(logEmail.length()> 0){

                    if(LogPass.length() > 0){
                        pd.show();
                        // Each valid tap starts a new Connection. The string argument is not read
                        // by doInBackground.
                        new Connection().execute("");
                    }else{
                        error(getResources().getString(R.string.s_sifre_gir));
                    }
                }else{
                    error(getResources().getString(R.string.s_telefon_gir));
                }
            }
        });

        et_user = (EditText) findViewById(R.id.et_user);
        et_pass = (EditText) findViewById(R.id.et_pass);
        et_pass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter on the password field runs the same checks and request as the login
                // button, but leaves the keyboard open. Returning true consumes the Enter press,
                // and other keys return false so normal typing still works.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    checkMail = false;
                    checkPass = false;
                    checkValid = false;

                    logEmail = et_user.getText().toString();
                    LogPass = et_pass.getText().toString();

                    if(logEmail.length()> 0){

                        if(LogPass.length() > 0){
                            pd.show();
                            new Connection().execute("");
                        }else{
                            error(getResources().getString(R.string.s_sifre_gir));
                        }
                    }else{
                        error(getResources().getString(R.string.s_telefon_gir));
                    }
                    return true;
                }
                return false;
            }
        });

        tv_forget = (MyTextView) findViewById(R.id.tv_forget);
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, PasswordRecovery.class));
            }
        });

        lay_call_center = (LinearLayout) findViewById(R.id.lay_call_center);
        lay_call_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, CallCenter.class));
            }
        });


        // Loaded once and reused by every error call.
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        tv_error = (MyTextView) findViewById(R.id.tv_error);

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner dismisses it before its three-second timer runs out.
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);
    }

    /**
     * Shows the message in tv_error and starts the shake 150 ms later. Nothing in this class hides
     * tv_error again, so the last message stays until it is replaced.
     */
    protected void error(String str) {
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(str);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_error.startAnimation(shake);
            }
        },150);

    }

    /**
     * Returns "true" for a successful login, "error" when the server answers with something other
     * than OK, and "false" for every other failure; onPostExecute maps these to the result or a
     * banner.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {

            URL url = null;
            HttpURLConnection urlConnection = null;
            String on = "";
            try {
                // check that the service reports itself online before logging in
                url = new URL(APP.online);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 seconds and the connect timeout is 15 seconds; either one
                // throwing ends in "false".
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                // Lines are joined without separators, so a body of "ONLINE" followed by a newline
                // still matches. Any other text, even with extra spaces, leads to "false" without
                // posting the login.
                while ((line = reader.readLine()) != null) {
                    on += line ;
                }
                reader.close();

                if(on.contentEquals("ONLINE")){
                    XMLParser parser = new XMLParser();
                    String xml = "";
                    String manufacturer = "";
                    String model = "";
                    String os_version = "";

                    try {
                        manufacturer = Build.MANUFACTURER;
                        model = Build.MODEL;
                        os_version = Build.VERSION.RELEASE;

                        // manufacturer is reused to hold maker plus model, and model is reused to
                        // hold the OS release. If reading Build throws, model is cleared and
                        // manufacturer keeps whatever it had reached.
                        manufacturer = manufacturer + " " + model;
                        model = os_version;

                    } catch (Exception er) {
                        er.printStackTrace();
                        model = "";
                    }

                    // Every value passes through APP.base64Encode before being posted; param9 and
                    // param13 both carry APP.android_id.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(LogPass)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(lat + "")));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(lon + "")));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(city)));
                    nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(sub_city)));
                    nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(APP.device_id)));
                    nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param10", APP.base64Encode(manufacturer)));
                    nameValuePairs.add(new BasicNameValuePair("param12", APP.base64Encode(model)));
                    nameValuePairs.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param14", APP.base64Encode(StartMain.version!=null?StartMain.version:"")));
                    nameValuePairs.add(new BasicNameValuePair("param15", APP.base64Encode(APP.language_id)));
                    // A null reply or the literal "fail" from post2 is turned into "false" below.
                    xml = APP.post2(nameValuePairs, APP.path + "/account_panel/login_in.php");

                    if(xml != null && !xml.contentEquals("fail")){
                        // Drops everything up to and including the first '>'. For example, "<?xml
                        // version=\"1.0\"?><rows>..." becomes "<rows>...".
                        xml = xml.substring(xml.indexOf(">") + 1);
                        Document doc = parser.getDomElement(xml);
                        NodeList nl = null;
                        if(doc != null){
                            nl = doc.getElementsByTagName("row");
                        }
                        // If the reply holds several row elements, each overwrites the previous
                        // one, so the last row decides the outcome.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }
                        // When part1 is OK, part2 holds the user fields separated by "[#]". For
                        // "a[#]b[#]c", temp has length 3, the first three USER fields are a, b and
                        // c, and the next five are empty strings. The typed password is always
                        // passed as the last argument.
                        if(respPart1.contentEquals("OK")){
                            String temp[] = respPart2.split("\\[#\\]");
                            USER main_user = new USER(
                                    temp.length > 0 ? temp[0] : "",
                                    temp.length > 1 ? temp[1] : "",
                                    temp.length > 2 ? temp[2] : "",
                                    temp.length > 3 ? temp[3] : "",
                                    temp.length > 4 ? temp[4] : "",
                                    temp.length > 5 ? temp[5] : "",
                                    temp.length > 6 ? temp[6] : "",
                                    temp.length > 7 ? temp[7] : "",
                                    LogPass);


                            // The user is kept in the shared APP field and also saved to
                            // preferences as JSON under "USER", with "welcome" set to "no". commit
                            // writes the preferences before the task returns.
                            APP.main_user = main_user;
                            String loginInfo = new Gson().toJson(main_user);

                            APP.e.putString("USER", loginInfo);
                            APP.e.putString("welcome", "no");
                            APP.e.commit();

                            return "true";
                        }else{
                            // A rejected login clears both the in-memory user and the stored one,
                            // so a later onResume will not refill the fields.
                            APP.main_user = null;
                            APP.e.putString("USER", null);
                            APP.e.commit();
                            return "error";
                        }

                    }else return "false";
                }else return "false";
            } catch (Exception e) {
                return "false";
            } finally {
                // Only the status-check connection is closed here; the login post goes through
                // APP.post2.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String param) {
            // Runs on the UI thread, so the dialog and views can be touched directly.
            if (pd != null) {
                pd.dismiss();
            }

            // Replaces the cancelled result with RESULT_OK and "OK" before finishing, so the
            // caller can tell the login succeeded.
            if (param.contentEquals("true")) {
                returnIntent = new Intent();
                returnIntent.putExtra("result","OK");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();

            } else if(param.contentEquals("error")) {
                // A server rejection shows its own text with warning styling, because level 2
                // falls into the else branch of net_error. Network or parse failures show the
                // retry string at error level.
                net_error(2,respPart2);
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the given field; flag 0 requests no special hide behaviour.
        imm.hideSoftInputFromWindow(editText.getWindowToken(),
                0);
    }

    /**
     * Clicks are disabled while the banner slides away so a tap cannot restart the animation. The
     * end callback hides the banner, clears show_status and turns clicks back on.
     */
    protected void hideSetting() {
        if(show_status){
            Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });
            lay_status.startAnimation(animation1);
        }
    }

    /**
     * show_status is set as soon as the animation starts, so a hide request that arrives
     * mid-animation still runs. Clicks are turned back on only once the banner has finished
     * sliding in.
     */
    protected void showSetting() {
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }
        });
        lay_status.startAnimation(animation1);
    }

    // error_level: 0 success, 1 error, anything else warning
    public void net_error(int error_level, String msg){
        // Each level picks a matching icon, background colour and title string.
        if(error_level == 0){
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }else if(error_level == 1){
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        }else{
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }

        tv_status_message.setText(msg);
        showSetting();
        // Auto-hides the banner after 3000 ms. If the user already tapped it away, show_status is
        // false and hideSetting does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        },3000L);
    }

}
