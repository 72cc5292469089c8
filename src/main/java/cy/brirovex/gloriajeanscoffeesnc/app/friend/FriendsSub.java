/*
 * Shows one friend's card over a blurred background and lets the user block or unblock that
 * friend, or remove them after a confirmation. Each network action shows a progress dialog and
 * runs an AsyncTask that first checks the APP.online endpoint. It then posts base64-encoded
 * parameters and reads part1/part2 from the XML "row" elements in the reply. Block results drive a
 * sliding status banner through net_error. A successful removal sets RESULT_OK with the server
 * message and closes the screen. The shared selection field carries the requested block state from
 * the UI thread into Connection1, and the switch listener stays detached until that request
 * reports back.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.faradaj.blurbehind.BlurBehind;
import com.kyleduo.switchbutton.SwitchButton;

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

import tr.brirovex.classes.FriendItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendsSub extends Activity {

    MyTextView name;
    MyTextView city;
    Activity m_activity;
    LinearLayout remove, main;
    FriendItem item;
    SwitchButton toggle;
    /**
     * True from the start of showSetting's animation until hideSetting's animation ends;
     * hideSetting does nothing while it is false.
     */
    boolean show_status = false;
    private LinearLayout block;

    private Intent returnIntent;
    private TransparentProgressDialog pd;

    SimpleDraweeView img;

    private TextView tv_status_baslik, tv_status_message;
    LinearLayout lay_status;
    ImageView img_status;
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Block state asked for by the latest user action; Connection1 sends it as param3 ("1" or
     * "0"), and onPostExecute reverts the switch to its opposite on failure.
     */
    protected boolean selection;

    /**
     * Filled by Connection1 from the last "row" of the reply; part2 becomes the warning text when
     * part1 is "FAIL".
     */
    public String blockPart1 , blockPart2;
    /**
     * Filled by Connection2; sendPart2 is returned to the caller as the "mes" extra on success or
     * shown as a warning otherwise.
     */
    public String sendPart1 , sendPart2;
    MyTextView ok;

    @Override
    protected void onResume() {
        // Hides the banner at once, without animation, and clears show_status so a later
        // hideSetting does not animate a view that is already gone.
        super.onResume();
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(LinearLayout.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is RESULT_CANCELED with empty "result" and "mes" extras, so closing
        // through ok, the backdrop or back reports no change; only a successful Connection2
        // replaces it.
        returnIntent = new Intent();
        returnIntent.putExtra("result", "");
        returnIntent.putExtra("mes", "");

        setResult(Activity.RESULT_CANCELED, returnIntent);
        m_activity = this;

        setContentView(R.layout.z_friends_menu);

        pd = new TransparentProgressDialog(m_activity, m_activity.getString(R.string.s_bekleyiniz), true);

        // Sets this window's background through BlurBehind, using alpha 100 and a white filter
        // colour.
        BlurBehind.getInstance()
                .withAlpha(100)
                .withFilterColor(Color.parseColor("#ffffff")).setBackground(this);

        Bundle b = getIntent().getExtras();
        // The caller must pass the FriendItem under the "item" extra; the views, both requests and
        // the initial switch state all read from it.
        item = (FriendItem) b.getSerializable("item");

        img = (SimpleDraweeView) findViewById(R.id.img);
        img.setImageURI(item.getImage());

        name = (MyTextView) findViewById(R.id.name);
        name.setText(item.getName());

        city = (MyTextView) findViewById(R.id.city);
        city.setText(item.getDetail());

        ok = (MyTextView)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        remove = (LinearLayout) findViewById(R.id.remove);
        remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Confirm dialog for removal: the negative button only dismisses it, while the
                // positive one dismisses, shows the progress dialog and starts Connection2.
                final MyAlertDialog alert = new MyAlertDialog(m_activity,
                        R.drawable.ic_friend_remove, getString(R.string.s_silme_talebi),
                        getString(R.string.s_silme_talebi_aciklama),
                        getString(R.string.s_sil), getString(R.string.s_vazgec), true);

                alert.setNegativeClicl(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });

                alert.setPositiveClicl(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        pd.show();
                        new Connection2().execute("");
                    }
                });

                alert.show();
            }
        });

        main = (LinearLayout) findViewById(R.id.main);
        // Tapping the outer layout closes the screen the same way as ok, keeping the cancelled
        // result.
        main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner hides it before the 3-second timer set in net_error runs out.
        lay_status.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);

        // Fires when the user flips the switch. It detaches itself first so that neither its own
        // setChecked call nor any later change fires a second request while this one runs. Every
        // branch of Connection1.onPostExecute reattaches it.
        listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                toggle.setOnCheckedChangeListener(null);
                SwitchButton vg = (SwitchButton) compoundButton;
                selection = b;
                vg.setChecked(b);

                pd.show();
                new Connection1().execute("IMAGE_IDS");
            }
        };

        toggle = (SwitchButton) findViewById(R.id.toggle);

        block = (LinearLayout) findViewById(R.id.block);
        // Lets the whole row flip the block state. The listener is removed before setChecked so
        // the programmatic change does not also start a request. Example: the switch is on, so
        // selection becomes false, param3 is sent as "0" and the switch is shown off.
        block.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggle.setOnCheckedChangeListener(null);

                boolean selection_copy = toggle.isChecked();

                FriendsSub.this.selection = !selection_copy;

                pd.show();
                new Connection1().execute("IMAGE_IDS");

                toggle.setChecked(!selection_copy);
            }
        });

        // Initial state: a blocked value of "1" checks the switch. The listener is attached only
        // after setChecked so showing the stored state does not send a request.
        toggle.setOnCheckedChangeListener(null);
        if (item.getBlocked().contentEquals("1")) {
            selection = true;
        } else {
            selection = false;
        }
        toggle.setChecked(selection);
        toggle.setOnCheckedChangeListener(listener);
    }

    /**
     * Plays grow_from_top and disables clicks on the banner while it runs; the end callback hides
     * the banner and clears the flag. Because show_status is cleared only at the end, a second
     * call during the animation restarts it.
     */
    protected void hideSetting() {
        if (show_status) {

            Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);

            myAnim.setAnimationListener(new Animation.AnimationListener() {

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
                    lay_status.setVisibility(LinearLayout.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });

            lay_status.startAnimation(myAnim);
        }
    }

    /**
     * Runs whether or not the banner is already shown; the banner becomes visible and show_status
     * is set when the animation starts, not when it finishes.
     */
    protected void showSetting() {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

        myAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                lay_status.setVisibility(LinearLayout.VISIBLE);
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

        lay_status.startAnimation(myAnim);
    }

    /**
     * type 0 gives the success style, 1 the error style and any other value the warning style. The
     * banner then shows with mes and is hidden by a Handler after 3000 ms. In this file, callers
     * pass only 1 or 2.
     */
    public void net_error(int type, String mes) {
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
        tv_status_message.setText(mes);

        showSetting();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

    /**
     * Sends the block or unblock request for item. It returns "true" when part1 is "OK", "error"
     * when it is "FAIL" and "no" for any other part1. It returns "false" when the server is not
     * online, post2 gives null or "fail", or an exception is caught. The "IMAGE_IDS" argument is
     * not read.
     */
    private class Connection1 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String result = "false";
            HttpURLConnection urlConnection = null;
            try {
                URL url;
                // Online check: GET APP.online with a 15 s connect and 10 s read timeout, joining
                // all lines without separators; the request goes ahead only if the body is exactly
                // "ONLINE".
                url = new URL(APP.online);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                //INFO: GET ONLINE CONTROL
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                String response1 = "";

                while ((line = bufferedReader.readLine()) != null) {
                    response1 += line;
                }
                bufferedReader.close();

                if (response1.contentEquals("ONLINE")) {

                    XMLParser parser;
                    String response = "";
                    NodeList nl3 = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    parser = new XMLParser();

                    //INFO: server parametereleri
                    params.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode((item.getId()))));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode((selection) ? "1" : "0")));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

                    response = APP.post2(params, APP.path + "/friendship_services/send_blocked_user_request.php");

                    if (response != null && !response.contentEquals("fail")) {
                        // Drops everything up to and including the first '>' (for example an XML
                        // declaration) before DOM parsing; with no '>' present, indexOf gives -1
                        // and the whole string is kept.
                        String tmp = response.substring(response.indexOf(">") + 1);
                        Document doc = parser.getDomElement(tmp);

                        if (doc != null) {
                            nl3 = doc.getElementsByTagName("row");
                        }

                        // When the reply has several rows, the values from the last row win.
                        blockPart1 = null;
                        for (int i = 0; i < nl3.getLength(); i++) {
                            Element e3 = (Element) nl3.item(i);
                            blockPart1 = APP.base64Decode(parser.getValue(e3, "part1"));
                            blockPart2 = APP.base64Decode(parser.getValue(e3, "part2"));
                        }

                        if (blockPart1.contentEquals("OK"))
                            result = "true";
                        else if (blockPart1.contentEquals("FAIL"))
                            result = "error";
                        else
                            result = "no";
                        return result;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null) {
                pd.dismiss();
            }

            // On "true" the switch keeps the new state. On "error" it reverts and shows the
            // server's part2 as a warning. Any other result reverts it with the retry error. The
            // listener is reattached after setChecked so the revert does not send a new request.
            if (result.contentEquals("true")) {
                toggle.setOnCheckedChangeListener(listener);

            } else if (result.contentEquals("error")) {
                toggle.setChecked(!selection);
                net_error(2, blockPart2);
                toggle.setOnCheckedChangeListener(listener);
            } else {
                toggle.setChecked(!selection);
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
                toggle.setOnCheckedChangeListener(listener);
            }


        }
    }

    /**
     * Sends the friend-removal request. It returns "true" when part1 is "OK" and "error" for any
     * other part1. It returns "false" when the server is offline, post2 fails or an exception is
     * caught.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String result = "false";
            HttpURLConnection urlConnection = null;
            try {
                URL url;
                url = new URL(APP.online);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                //INFO: GET ONLINE CONTROL
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                String response1 = "";

                while ((line = bufferedReader.readLine()) != null) {
                    response1 += line;
                }
                bufferedReader.close();

                if (response1.contentEquals("ONLINE")) {

                    XMLParser parser;
                    String response = "";
                    NodeList nl3 = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    parser = new XMLParser();

                    //INFO: server parametereleri
                    params.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
                    // Unlike the block request, there is no state value: the language id moves to
                    // param3 and the constant "A" to param4.
                    params.add(new BasicNameValuePair("param2", APP.base64Encode((item.getId()))));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                    response = APP.post2(params, APP.path + "/friendship_services/send_remove_friend.php");

                    if (response != null && !response.contentEquals("fail")) {
                        String tmp = response.substring(response.indexOf(">") + 1);
                        Document doc = parser.getDomElement(tmp);

                        if (doc != null) {
                            nl3 = doc.getElementsByTagName("row");
                        }

                        for (int i = 0; i < nl3.getLength(); i++) {
                            Element e3 = (Element) nl3.item(i);
                            sendPart1 = APP.base64Decode(parser.getValue(e3, "part1"));
                            sendPart2 = APP.base64Decode(parser.getValue(e3, "part2"));
                        }

                        // Any part1 other than "OK" counts as a server-side refusal, so its part2
                        // is shown as a warning rather than the generic retry message.
                        if (sendPart1.contentEquals("OK")) {
                            result = "true";
                        } else {
                            result = "error";
                        }
                        return result;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                // Replaces the default cancelled result with RESULT_OK, "result" set to "OK" and
                // the server message in "mes", then closes so the caller can react to the removal.
                returnIntent = new Intent();
                returnIntent.putExtra("result", "OK");
                returnIntent.putExtra("mes", sendPart2);

                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (result.contentEquals("error")) {


                // The server refused the removal; the screen stays open and part2 is shown in the
                // warning style.
                net_error(2, sendPart2);

            } else {
                 // Offline, failed or unparsable replies end here with the generic retry message
                 // in the error style.
                 net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
