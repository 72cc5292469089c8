/*
 * Shows one page of a multi-page special offer flow. It parses the same "[##]"-packed string as
 * SpecialOffer, plus a page index passed in the intent. Each page loads its own HTML from the
 * "[#]"-separated list at piece 3 and its own image from piece 4, offset by one. The positive
 * button opens a new instance of this activity for the next page; on page 2 it sends an accept
 * request instead. The negative button always sends a decline. Connection runs the same online
 * check and request as SpecialOffer, with the choice sent as param3. On success it returns to Main
 * and, after a short delay, opens a blurred message screen showing part3 from the reply.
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

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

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

public class SpecialOffer2 extends Activity {
    Activity m_activity;
    private String orj_data;
    /**
     * Page index from the intent; it chooses the HTML piece, the image and the button behaviour.
     * Pages 0, 1 and 2 are reached by chaining activities.
     */
    private int page;
    WebView webView1;
    private TransparentProgressDialog pd;
    LinearLayout top_left;
    private MyTextView positive, negative;
    String[] datas;
    ImageView img;
    LinearLayout lay_status;
    ImageView img_status;
    private TextView tv_status_baslik, tv_status_message;
    boolean show_status = false;
    /**
     * Set by Connection in the background. part3 is read only on success, as the item passed to
     * BluredMessageMenu2.
     */
    public String part1, part2, part3;

    /**
     * Sent as param3: "2" for the negative button and "1" for the positive button on page 2. Each
     * click handler sets it before starting Connection, so the task always reads the latest
     * choice.
     */
    private String selection_type;

    @Override
    protected void onResume() {
        super.onResume();
        // Same reset as in SpecialOffer: a banner left from before the pause is hidden and its
        // flag cleared.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

        selection_type="2";

        Bundle b = getIntent().getExtras();
        // If the extra is missing, getInt returns 0, so the flow starts at the first page.
        page = b.getInt("page");
        orj_data = b.getString("datas");

        datas = orj_data.split("\\[##\\]");

        // gifts needs at least page+1 entries and img_as at least page+2. For page 2 that means
        // gifts[2] and img_as[3].
        String[] gifts = datas[3].split("\\[#\\]");
        String[] img_as = datas[4].split("\\[#\\]");

        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_special_customer2);


        MyTextView titleTV = (MyTextView) findViewById(R.id.title);
        titleTV.setText(datas[1]);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        positive= (MyTextView) findViewById(R.id.positive);
        negative= (MyTextView) findViewById(R.id.negative);




        webView1 = (WebView) findViewById(R.id.webView1);

        webView1.setBackgroundColor(0x00000000);

        // Example: for page 1 the second gift HTML, gifts[1], is loaded, with a transparent
        // background and no base URL.
        webView1.loadDataWithBaseURL("", gifts[page], "text/html", "UTF-8", "");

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

        img= (ImageView) findViewById(R.id.img);
        Ion.with(img)
                .error(R.drawable.logo)
                .load(img_as[page+1]);



        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection_type="2";
                pd.show();
                new Connection().execute("");
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only page 2 ends the flow with an accept request. Pages 0 and 1 stack another
                // instance of this activity with page+1, so the back button in top_left returns
                // one page at a time.
                if (page == 2) {
                    selection_type="1";
                    pd.show();
                    new Connection().execute("");
                } else {
                    startActivity(new Intent(m_activity, SpecialOffer2.class).putExtra("datas", orj_data).putExtra("page", page + 1));
                }
            }
        });
        // Page 0 labels the buttons with one pair of strings, and every later page with another
        // pair.
        if (page == 0) {
            positive.setText(getString(R.string.s_kabul_ediyorum));
            negative.setText(getString(R.string.s_kabul_etmiyoum));
        } else {
            positive.setText(getString(R.string.s_devam));
            negative.setText(getString(R.string.s_vazgec));
        }
    }

    // show and hide notifications bar start
    protected void hideSetting() {
        // The guard stops a second hide from replaying the animation on a banner that is already
        // hidden.
        if (show_status == true) {

            Animation hidePanelAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            hidePanelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The banner counts as visible until the hide animation has finished.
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
                // The view must be visible as the animation starts, or the slide-in would not be
                // drawn.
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
     * tip 0 means success, 1 error and anything else warning. The banner hides by itself after
     * 3000 ms on the thread that called this.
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
                BufferedReader reader = null;
                try {
                    URL url = new URL(APP.online);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    InputStream stream = urlConnection.getInputStream();
                    // The reader is created here so the finally block can close it on every path,
                    // even if reading throws.
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    String line = "";
                    // Lines are joined with no separator, so a trailing newline does not stop the
                    // exact "ONLINE" match.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (Exception e) {
                    return "false";
                } finally {
                    if (reader != null) {
                        try {
                            // A failure while closing is ignored, so it cannot replace the result
                            // already chosen.
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                String param = sb.toString();

                if (param.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(datas[0])));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    // The only field that differs from SpecialOffer's request; it carries the
                    // button choice held in selection_type.
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(selection_type)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));

                    String xml1 = APP.post2(nameValuePairs, APP.path + "/survey/send_special_offer_request.php");

                    if (xml1 != null && !xml1.contentEquals("fail")) {
                        // The reply is cut after its first '>' before parsing; with no '>' the
                        // whole text is kept.
                        int FirstXML = xml1.indexOf(">");
                        String xml2 = xml1.substring(FirstXML + 1);
                        Document doc1 = parser.getDomElement(xml2);

                        NodeList nl1 = doc1.getElementsByTagName("row");
                        part1 = null;
                        part2 = null;
                        if (nl1 != null) {
                            // With several rows the last row's values win for all three parts.
                            for (int i = 0; i < nl1.getLength(); i++) {

                                Element e = (Element) nl1.item(i);
                                part1 = APP.base64Decode(parser.getValue(e, "part1"));
                                part2 = APP.base64Decode(parser.getValue(e, "part2"));
                                part3 = APP.base64Decode(parser.getValue(e, "part3"));

                            }
                        } else {
                            return "hata";
                        }
                        // "OK" means accepted and "FAIL" means refused with a message in part2;
                        // anything else is treated as a bad reply.
                        if (part1.contentEquals("OK"))
                            return "true";
                        else if (part1.contentEquals("FAIL"))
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
            if (result.contentEquals("true")) {

                Intent i = new Intent(m_activity, Main.class);
                // CLEAR_TOP brings back an existing Main and closes the activities above it in the
                // task, which includes these offer pages.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                Handler handler1 = new Handler();
                // The 100 ms delay comes after starting Main, and the blur is taken of m_activity.
                // The blurred screen then opens on top with no transition animation.
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BlurBehind.getInstance().execute(m_activity,
                                    new OnBlurCompleteListener() {
                                        @Override
                                        public void onBlurComplete() {
                                            Intent iv = new Intent(m_activity, BluredMessageMenu2.class);
                                            iv.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            iv.putExtra("item", part3);
                                            startActivity(iv);
                                        }
                                    });

                        } catch (Exception ex) {

                        }
                    }
                }, 100);

            } else if (result.contentEquals("error")) {
                // A refusal shows part2 in the warning style; other failures show the generic
                // retry text in the error style.
                net_error(2, part2);
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
