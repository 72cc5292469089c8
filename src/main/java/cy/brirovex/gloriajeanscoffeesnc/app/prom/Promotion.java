/*
 * Shows the user's promotion progress as a list and lets them scan a QR code to register a
 * promotion. Each resume starts Connection on a background thread to fetch the list, and its
 * onPostExecute stores the rows in listPart and calls fillComponents to bind them. The scan button
 * opens DecoderActivity for a result; onActivityResult keeps the code in returnCode and runs
 * Connection3, which checks the server status, submits the code and, on success, runs Connection
 * again to refresh the list. Every outcome is shown in the sliding status banner driven by
 * net_error, showSetting and hideSetting. The from_activity_result flag stops onResume from
 * starting a second reload while a scan check is running.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyInfoDialog;

public class Promotion extends Activity {
    Activity m_activity;
    private MyTextView tv_baslik;
    private String baslik;
    /**
     * Text of the last scanned QR code, sent as param2 by Connection3.
     */
    private String returnCode;

    LinearLayout top_left;
    RelativeLayout lay_gift;
    RelativeLayout lay_scan;

    ListView list;
    MyTextView tv_count;

    /**
     * Rows shown by the adapter. Each element is itself a JSON array, and it is only replaced on
     * the UI thread in Connection.onPostExecute.
     */
    JSONArray listPart;
    String[] part1;
    /**
     * part2 and part3 are written on Connection's background thread and read in fillComponents
     * once onPostExecute runs.
     */
    String part2;
    String part3;
    /**
     * Decoded part1 and part2 from the scan-check reply: part1 decides the outcome and part2 is
     * the message shown in the banner.
     */
    String qrPart1, qrPart2;
    /**
     * Created lazily in net_error and reused so a pending auto-hide can be cancelled.
     */
    Handler handler;

    TransparentProgressDialog pd;


    private TextView tv_status_baslik, tv_status_message;
    LinearLayout lay_status;
    /**
     * Tracks whether the status banner is shown, so hideSetting only animates a banner that is
     * actually visible.
     */
    boolean show_status=false;
    ImageView img_status;

    protected final int CHECK_REQUEST_CODE = 150;
    /**
     * Set in onActivityResult, which runs before onResume when returning from the scanner. It
     * makes the next onResume skip its reload and clear the flag again.
     */
    private boolean from_activity_result = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with a "title" string.
        baslik = getIntent().getExtras().getString("title");

        m_activity = this;
        setContentView(R.layout.z_prom);

        // One progress dialog is shared by both background tasks. Whichever task ends the chain
        // dismisses it.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);


        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);

        list = (ListView) findViewById(R.id.list);
        tv_count = (MyTextView) findViewById(R.id.tv_count);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lay_gift = (RelativeLayout) findViewById(R.id.lay_gift);
        lay_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, PromotionMyProms.class));

            }
        });

        lay_scan = (RelativeLayout) findViewById(R.id.lay_scan);
        lay_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handled in onActivityResult under CHECK_REQUEST_CODE.
                startActivityForResult(new Intent(m_activity, DecoderActivity.class), CHECK_REQUEST_CODE);
            }
        });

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

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Any banner left from before the pause is hidden at once, without animation.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

        // On a normal resume the list is refetched. After a scan result, Connection3 refreshes it
        // instead, so only the flag is reset.
        if(!from_activity_result)
        {
            pd.show();
            new Promotion.Connection().execute("");
        }
        else
            from_activity_result = false;

    }
    /**
     * Needs Connection to have set listPart, part2 and part3 first. A non-empty part2 is shown to
     * the user as an info dialog.
     */
    public void fillComponents()
    {
        fillAdapter();
        tv_count.setText(part3);
        if(!part2.contentEquals("")) {
            final MyInfoDialog alert = new MyInfoDialog (m_activity, part2);
            alert.setCustomDismiss(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }


    /**
     * A new adapter is built on every load, so the list always reflects the current listPart.
     */
    private void fillAdapter()
    {
        lazy adapter = new lazy();
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * Reads the shared listPart directly, so its row count follows whatever array was last
     * assigned.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;

        public lazy() {
            super();
            inflater = (LayoutInflater) LayoutInflater.from(m_activity);
        }

        public class ViewHolder {

            TextView tv_title;
            TextView tv_title_bottom;
            TextView tv_bottom_remaining;
            TextView tv_remaining;
            TextView tv_desc;

            CircleProgressbar crpv;
            ImageView img_cup;

            ShimmerFrameLayout layout;
        }

        public int getCount() {
            return listPart.length();
        }

        public String getItem(int position) {
            String result = "";
            try {
                result = listPart.get(position).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({ "ViewHolder", "DefaultLocale" })
        public View getView(final int position, View vi, ViewGroup parent) {
            View rowView = vi;
            final ViewHolder holder;

            JSONArray arr = null;

            try {
                arr = new JSONArray(listPart.get(position).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A row whose JSON cannot be parsed leaves arr null.
            String[] data = new String[arr.length()];

            for (int i=0; i<arr.length(); i++)
            {
                try {
                    data[i] = arr.get(i).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // New views are inflated and their children cached in a ViewHolder tag. Recycled views
            // reuse that holder, so the shimmer setup below runs once per view.
            if (vi == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.z_prom_item, null);

                holder.tv_desc = (TextView) rowView.findViewById(R.id.tv_desc);
                holder.tv_title = (TextView) rowView.findViewById(R.id.tv_title);
                holder.tv_title_bottom = (TextView) rowView.findViewById(R.id.tv_title_bottom);
                holder.tv_bottom_remaining = (TextView) rowView.findViewById(R.id.tv_bottom_remaining);
                holder.tv_remaining = (TextView) rowView.findViewById(R.id.tv_remaining);
                holder.crpv = (CircleProgressbar) rowView.findViewById(R.id.crpv);
                holder.img_cup = (ImageView) rowView.findViewById(R.id.img_cup);
                holder.layout = (ShimmerFrameLayout) rowView.findViewById(R.id.shimmerlayout);
                holder.layout.setBaseAlpha(0.7F);
                holder.layout.setDropoff(0.1F);
                holder.layout.setIntensity(0.1F);


                // The shimmer waits 1000 ms between 4000 ms passes and reverses direction on each
                // repeat.
                holder.layout.setRepeatDelay(1000);
                holder.layout.setRepeatMode(ValueAnimator.REVERSE);
                holder.layout.setDuration(4000);
                rowView.setTag(holder);


            } else
                holder = (ViewHolder) vi.getTag();

                    holder.layout.startShimmerAnimation();
                    holder.crpv.setVisibility(View.VISIBLE);
                    // Row layout by index: 0 title, 1 description, 2 progress value, 3 remaining
                    // text, 4 bottom title, 5 bottom remaining text, 6 image URL. Missing trailing
                    // fields fall back to an empty string.
                    holder.tv_title.setText(data.length > 0 ? data[0] : "");
                    holder.tv_desc.setText(data.length > 1 ? data[1] : "");
                    holder.tv_title_bottom.setText(data.length > 4 ? data[4] : "");
                    holder.tv_bottom_remaining.setText(data.length > 5 ? data[5] : "");
                    holder.tv_remaining.setText(data.length > 3 ? data[3] : "");

                    // With a row like ["Latte","...","40",...] the circle animates to 40 over 1500
                    // ms. A row with fewer than 3 fields shows 0.
                    float percentage = Float.parseFloat(data.length > 2 ? data[2] : "0");
                    holder.crpv.setProgressWithAnimation(percentage, 1500);

                    Glide.with(m_activity).load(data.length > 6 ? data[6] : "").into(holder.img_cup);

            return rowView;

        }
    }
    /**
     * Views are disabled during the animation so taps cannot restart it. The banner is only hidden
     * and re-enabled in onAnimationEnd.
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
                                           public void onAnimationEnd(Animation animation) {
                                               show_status = false;
                                               lay_status.setVisibility(View.GONE);
                                               lay_status.setEnabled(true);
                                               lay_status.setClickable(true);
                                           }
                                           @Override
                                           public void onAnimationRepeat(Animation animation) {
                                           }
                                       }
            );
           lay_status.startAnimation(slide);
        }
    }
    /**
     * The banner becomes visible and show_status is set as soon as the animation starts, so a hide
     * requested during the slide-in still runs.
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
                                       public void onAnimationEnd(Animation animation) {
                                           lay_status.setEnabled(true);
                                           lay_status.setClickable(true);
                                       }
                                       @Override
                                       public void onAnimationRepeat(Animation animation) {

                                       }
                                   }
        );
        lay_status.startAnimation(slide);
    }
    /**
     * mode 0 shows the success style, 1 the error style, and any other value the warning style.
     * The banner auto-hides after 3000 ms.
     */
    public void net_error(int mode, String message)
    {
        if(mode==0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));

        }
        else if (mode==1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));

        }else
        {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));

        }
        tv_status_message.setText(message);
        showSetting();
        if (handler == null)
            handler = new Handler();
        // Any earlier pending hide is cancelled, so a new message always stays up for the full
        // 3000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);

    }
    /**
     * Submits the scanned code. It returns "true" when the server's part1 decodes to "OK" and
     * "error" for any other part1. It returns "hata" when the reply is null, "fail" or has no row
     * list, "bos" when the status check fails, and "false" on any exception.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {

                // Status probe: all response lines are joined without separators and must equal
                // "ONLINE" exactly before the code is posted.
                URL url = new URL(APP.online);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line, result = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }

                if(!result.contentEquals("ONLINE"))
                    return "bos";

                XMLParser parser = new XMLParser();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                String enc = "";
                //param1
                String prm_a = APP.main_user !=null ? APP.main_user.id : "0";
                enc = APP.base64Encode(prm_a);
                nameValuePairs.add(new BasicNameValuePair("param1", enc));
                //param2
                String prm_b = returnCode;
                enc = APP.base64Encode(prm_b);
                nameValuePairs.add(new BasicNameValuePair("param2", enc));
                //param3
                String prm_c = APP.android_id;
                enc = APP.base64Encode(prm_c);
                nameValuePairs.add(new BasicNameValuePair("param3", enc));
                //param4
                String prm_d = APP.android_id;
                enc = APP.base64Encode(prm_d);
                nameValuePairs.add(new BasicNameValuePair("param4", enc));
                //param5
                String prm_e = APP.android_id;
                enc = APP.base64Encode(prm_e);
                nameValuePairs.add(new BasicNameValuePair("param5", enc));
                //param6
                String prm_f = "A";
                enc = APP.base64Encode(prm_f);
                nameValuePairs.add(new BasicNameValuePair("param6", enc));
                //param7
                String prm_g = APP.language_id;
                enc = APP.base64Encode(prm_g);
                nameValuePairs.add(new BasicNameValuePair("param7", enc));

                String json = "";
                json = APP.post2(nameValuePairs, APP.path + "/promotions/check_scanned_qrcode.php");

                if(json!=null && !json.contentEquals("fail")) {
                    // Everything up to and including the first ">" is dropped before the rest is
                    // parsed as XML.
                    String xml = json.substring(json.indexOf(">") + 1);
                    Document doc = parser.getDomElement(xml);

                    NodeList nl = doc.getElementsByTagName("row");
                    qrPart1 = null;
                    if (nl != null) {
                        // With several rows, the last row's values win.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            //part1
                            String t = parser.getValue(e, "part1");
                            t = APP.base64Decode(t);
                            qrPart1 = t;
                            //part2
                            t = parser.getValue(e, "part2");
                            t = APP.base64Decode(t);
                            qrPart2 = t;
                        }
                    }else
                        return "hata";

                    if(qrPart1.contentEquals("OK"))
                        return "true";
                    else
                        return "error";
                }else
                    return "hata";
            } catch (Exception e) {
                // Network, parsing and decoding failures all end up here and are reported as the
                // generic retry error.
                return "false";
            } finally {
                // Runs on every return path, so the reader and connection are released even after
                // the early "bos" return.
                try { if (reader != null) reader.close(); } catch (Exception ignored) { }
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the dialog stays up, because the chained Connection dismisses it when the
            // reload finishes.
            if (result.contentEquals("true")) {
                net_error(0, qrPart2);
                //fill components....
                new Connection().execute("");
            }else if (result.contentEquals("error")) {
                if (pd != null)
                    pd.dismiss();
                net_error(2, qrPart2);
            }else {
                if (pd != null)
                    pd.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
    /**
     * Fetches the promotion list. It returns "true" after storing the rows, "false" for an empty
     * or null decoded reply, and "catch" on any exception.
     */
    private class Connection extends AsyncTask<String , Void ,String> {
        /**
         * Parsed rows are kept here and only copied to listPart in onPostExecute, so the adapter
         * never sees a half-finished load.
         */
        private JSONArray loadedList;

        @Override
        protected String doInBackground(String... params) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            String enc = "";
            //param1
            String prm_a_ = APP.main_user !=null ? APP.main_user.id : "0";
            enc = APP.base64Encode(prm_a_);
            nameValuePairs.add(new Pair<String, String>("param1", enc));
            //param2
            String prm_b_ = APP.language_id;
            enc = APP.base64Encode(prm_b_);
            nameValuePairs.add(new Pair<String, String>("param2", enc));
            //param3
            String prm_c_ = "A";
            enc = APP.base64Encode(prm_c_);
            nameValuePairs.add(new Pair<String, String>("param3", enc));
            try {
                // The whole response body is base64 and is decoded before JSON parsing.
                String res =  APP.post1(nameValuePairs, APP.path + "/promotions/get_promotions_preview_data.php");
                res = APP.base64Decode(res);
                if(res!=null && !res.contentEquals("")) {

                    JSONObject temp = new JSONObject(res);
                    // The reply object must hold an array "part1" and strings "part2" and "part3",
                    // or getJSONArray/getString throw and the task returns "catch".
                    loadedList = temp.getJSONArray("part1");
                    part2 = temp.getString("part2");
                    part3 = temp.getString("part3");
                    return "true";

                }else
                    return "false";
            } catch (Exception e) {
                return "catch";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result is checked, so the spinner ends on both success and
            // failure.
            if (pd != null)
                pd.dismiss();

            if(result.contentEquals("true")) {
                listPart = loadedList;
                fillComponents();
            }else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));

            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHECK_REQUEST_CODE)
        {
            if(resultCode == RESULT_OK)
            {
                // Set for any successful return, even when the code is empty and no check is
                // started, so the following onResume does not reload the list.
                from_activity_result = true;
                returnCode = data.getStringExtra("result");

                if(returnCode!=null && !returnCode.contentEquals("")) {
                    pd.show();
                    new Connection3().execute("IMAGE_IDS");
                }
            }
        }
    }

}
