/*
 * Shows the first screen of a special offer from one packed string passed in the "datas" extra,
 * and handles the two possible answers. onCreate splits that string on "[##]" and fills a title,
 * an HTML body, an image and two buttons from the pieces. The positive button hands the whole
 * string to SpecialOffer2 at page 0. The negative button runs the Connection task on a background
 * thread: it checks that the server is online, then posts the request. Its result either closes
 * this screen or shows a status banner through net_error, which slides the banner in and hides it
 * again after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.special;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class SpecialOffer extends Activity {
    Activity m_activity;
    /**
     * The raw extra is kept unsplit so it can be passed on to SpecialOffer2 unchanged.
     */
    private String orj_data;
    WebView webView1;
    private TransparentProgressDialog pd;
    LinearLayout top_left;
    private MyTextView positive,negative;
    /**
     * Pieces of orj_data: index 0 is sent to the server as param1, 1 is the title, 2 is HTML, and
     * 4 is a "[#]"-separated image list.
     */
    String[] datas;
    ImageView img;
    LinearLayout lay_status;
    ImageView img_status;
    private TextView tv_status_baslik,tv_status_message;
    /**
     * True while the banner is shown or sliding in; hideSetting only acts when it is set.
     */
    boolean show_status=false;

    /**
     * Written by Connection on its background thread and read in onPostExecute, after
     * doInBackground has returned.
     */
    public String part1,part2;

    @Override
    protected void onResume() {
        super.onResume();
        // Any banner left from before the pause is hidden outright, without animation, and the
        // flag is cleared so a later hide does not run on a view that is already gone.
        if(lay_status!=null){
            show_status=false;
            lay_status.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

        Bundle b=getIntent().getExtras();
        orj_data=b.getString("datas");

        // Example: "7[##]Title[##]<p>x</p>[##]g[##]a.jpg[#]b.jpg" gives five pieces, so the input
        // must hold at least five, up to index 4, or the later reads fail.
        datas=orj_data.split("\\[##\\]");


        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_special_customer);


        webView1= (WebView) findViewById(R.id.webView1);

        // A fully transparent colour lets the layout background show behind the HTML.
        webView1.setBackgroundColor(0x00000000);

        // An empty base URL means the HTML is loaded as a plain string with no origin for relative
        // links.
        webView1.loadDataWithBaseURL("",datas[2], "text/html", "UTF-8", "");


        top_left= (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        positive= (MyTextView) findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the raw string and page 0 go to the next screen, which parses the string
                // again itself.
                startActivity(new Intent(m_activity,SpecialOffer2.class).putExtra("datas",orj_data).putExtra("page",0));
            }
        });

        negative= (MyTextView) findViewById(R.id.negative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the task starts; onPostExecute dismisses it whatever
                // the result.
                pd.show();
                new Connection().execute("");
            }
        });


        MyTextView titleTV = (MyTextView) findViewById(R.id.title);
        titleTV.setText(datas[1]);

        img= (ImageView) findViewById(R.id.img);

        // Only the first image of the list is used here; SpecialOffer2 uses the later ones, one
        // per page.
        String[] img_as=datas[4].split("\\[#\\]");
        Ion.with(img)
                .error(R.drawable.logo)
                .load(img_as[0]);

        // notifications bar start
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);
        // notifications bar end

    }

    // show and hide notifications bar start
    protected void hideSetting() {
        // Without this guard a second hide, for example the timed one after a tap, would start the
        // animation again on a banner that is already hidden.
        if (show_status == true) {

            Animation hidePanelAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            hidePanelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Taps are blocked while the banner animates, so a tap cannot start a second
                    // animation on top of this one.
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag is cleared only when the animation ends, so the banner counts as
                    // visible until then.
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            lay_status.startAnimation(hidePanelAnimation);
        }
    }

    protected void showSetting() {

        Animation showPanelAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        showPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The banner is made visible as the animation starts, since a GONE view would not
                // show the slide.
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lay_status.startAnimation(showPanelAnimation);
    }

    /**
     * tip 0 selects the success style, 1 the error style, and any other value the warning style;
     * mesaj is shown as given.
     */
    public void net_error(int tip, String mesaj) {
        if (tip == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (tip == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(mesaj);
        showSetting();
        // The Handler is bound to the UI thread that calls this method, so hideSetting runs there
        // after 3000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);
    }
    // show and hide notifications bar end



    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                StringBuilder sb = new StringBuilder();
                // server online check
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(APP.online);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // The connection may wait up to 15 s and each read up to 10 s, so a dead
                    // server fails in seconds rather than blocking the task.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    InputStream stream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    String line = "";
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, so a reply of "ONLINE" followed
                            // by a newline still compares equal below.
                            sb.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    // Any failure of the online check ends the task at once with "false", before
                    // the main request is sent.
                    return "false";
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                String param = sb.toString();

                // Only an exact "ONLINE" body goes on; anything else, even with extra text, gives
                // "bos".
                if (param.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(datas[0])));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    // param3 is the fixed code "4" for this screen, while SpecialOffer2 sends "1"
                    // or "2".
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("4")));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));

                    String xml1 = APP.post2(nameValuePairs, APP.path + "/survey/send_special_offer_request.php");

                    if (xml1 != null && !xml1.contentEquals("fail")) {
                        // Everything up to and including the first '>' is dropped, such as an XML
                        // declaration. If there is no '>', indexOf gives -1 and substring(0) keeps
                        // the whole text.
                        int FirstXML = xml1.indexOf(">");
                        String xml2 = xml1.substring(FirstXML + 1);
                        Document doc1 = parser.getDomElement(xml2);

                        NodeList nl1 = doc1.getElementsByTagName("row");
                        part1 = null;
                        part2 = null;
                        if (nl1 != null) {
                            // Each row overwrites part1 and part2, so with several rows the values
                            // of the last one are used.
                            for (int i = 0; i < nl1.getLength(); i++) {

                                Element e = (Element) nl1.item(i);
                                part1 = APP.base64Decode(parser.getValue(e, "part1"));
                                part2 = APP.base64Decode(parser.getValue(e, "part2"));

                            }
                        } else {
                            return "hata";
                        }
                        // "OK" in part1 means success and "FAIL" means a refusal with part2 as its
                        // message; any other value counts as a bad reply.
                        if(part1.contentEquals("OK"))
                            return "true";
                        else if(part1.contentEquals("FAIL"))
                            return "error";
                        else
                            return "hata";

                    } else {
                        return "hata";
                    }
                } else {
                    return "bos";
                }

            } catch (Exception ex) {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null)
                pd.dismiss();
            // On success the screen closes. A refusal shows part2 in the warning style, and every
            // other result shows the generic retry text in the error style.
            if (result.contentEquals("true")) {
                finish();
            } else if (result.contentEquals("error")) {
                net_error(2,part2);
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
