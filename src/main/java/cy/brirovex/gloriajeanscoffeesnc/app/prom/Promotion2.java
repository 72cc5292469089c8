/*
 * Shows a promotion's sticker count, title and description loaded from a server, lets the user
 * scan a QR code that the server then checks, and reports outcomes in a banner that slides in and
 * out. onCreate wires the views and click targets. Each onResume clears the list, hides the banner
 * and, unless returning from the scanner, starts Connection. Connection first probes an endpoint
 * that must answer "ONLINE", then posts base64-encoded parameters, reads "row" elements into part1
 * to part7 and hands them to fillComponents. A scan result arrives in onActivityResult, which sets
 * from_activity_result so onResume skips its own load, and starts Connection3; when the code is
 * accepted, Connection3 shows a success banner and starts Connection to reload. The part and
 * qrPart fields are written by the background tasks and read later on the UI thread in
 * onPostExecute.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.facebook.shimmer.ShimmerFrameLayout;
import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.Gift;
import cy.brirovex.gloriajeanscoffeesnc.QrKod;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.StickerItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Promotion2 extends Activity {

    LinearLayout top_left, top_right;
    RelativeLayout lay_gift, lay_scan;
    MyTextView tv_title, tv_desc, tv_count, tv_baslik;
    private Activity m_activity;
    private String baslik;
    Bitmap fast, map;
    ListView list;
    /**
     * Both are parsed in fillComponents, count from part1 and count_prom from part7.
     */
    private int count, count_prom;
    Handler handler;
    String[] numbers = new String[]{"1", "2", "3", "4", "5"};
    LinearLayout lay_status;
    ImageView img_status;
    private TextView tv_status_baslik, tv_status_message;
    /**
     * True from the start of the show animation until the hide animation ends; hideSetting does
     * nothing while it is false.
     */
    boolean show_status = false;
    /**
     * Set back to null on every resume and rebuilt in fillComponents after a successful load.
     */
    private lazy adapter;
    private ArrayList<StickerItem> results;
    Message msg;

    /**
     * Text returned by the scanner, sent as param2 by Connection3.
     */
    private String returnCode;
    /**
     * Created once in onCreate and reused; shown before each network task and dismissed in the
     * tasks' onPostExecute.
     */
    private TransparentProgressDialog pd;
    /**
     * Decoded fields of the last "row" in the sticker-count response: part3 and part4 fill the
     * title and description, part1 and part7 must be integer strings because fillComponents parses
     * them, part5 equal to "YES" opens the gift screen, and part6 is passed to it as "infos".
     */
    public String part1, part2, part3, part4, part5, part6, part7;
    /**
     * Set by Connection3: qrPart1 equal to "OK" means the scanned code was accepted, and qrPart2
     * is the message shown in the banner.
     */
    public String qrPart1, qrPart2;

    /**
     * Request code 150 tags the scanner launch, so onActivityResult can tell its answer apart from
     * any other result.
     */
    protected final int CHECK_REQUEST_CODE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a "title" extra; it becomes the header text.
        baslik = getIntent().getExtras().getString("title");
        m_activity = this;
        setContentView(R.layout.z_prom);
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);

        tv_count = (MyTextView) findViewById(R.id.tv_count);
        tv_desc = (MyTextView) findViewById(R.id.tv_desc);
        tv_title = (MyTextView) findViewById(R.id.tv_title);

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
                Intent i = new Intent(m_activity, PromotionMyProms.class);
                startActivity(i);
            }
        });

        lay_scan = (RelativeLayout) findViewById(R.id.lay_scan);
        // Started for a result, so the scanned text comes back through onActivityResult under
        // CHECK_REQUEST_CODE.
        lay_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(m_activity, DecoderActivity.class);
                startActivityForResult(i, CHECK_REQUEST_CODE);
            }
        });

        top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(m_activity, QrKod.class);
                startActivity(a);
                overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
            }
        });

        list = (ListView) findViewById(R.id.list);
        // The empty view is shown whenever the list has no adapter or the adapter reports zero
        // rows, for example while onResume has cleared it.
        list.setEmptyView(findViewById(R.id.empty_list_view));

        final ShimmerFrameLayout shimmerLayout =
                (ShimmerFrameLayout) findViewById(R.id.shimmerlayout);

        // Shimmer settings: 70% base alpha, a 4000 ms sweep that reverses on each repeat, and a
        // 1000 ms pause between sweeps; it starts here and is never stopped in this class.
        shimmerLayout.setBaseAlpha(0.7f);
        shimmerLayout.setDropoff(0.1f);
        shimmerLayout.setIntensity(0.1f);
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setRepeatMode(ValueAnimator.REVERSE);
        shimmerLayout.setDuration(4000);

        shimmerLayout.startShimmerAnimation();

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner dismisses it before the 3-second timer posted by net_error fires.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dropping the old adapter keeps stale rows from showing while the reload runs.
        if ( list != null ) {
            adapter = null;
            list.setAdapter(null);
        }
        // The banner is hidden at once with no animation, and show_status is reset so that a later
        // hideSetting will not animate a view that is already gone.
        if ( lay_status != null ) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

        // When returning from the scanner, onActivityResult runs before onResume and sets this
        // flag, so the normal load is skipped; the flag is cleared here so that the next resume
        // loads again.
        if ( !from_activity_result ) {
            pd.show();
            new Connection().execute("");
        } else {
            from_activity_result = false;
        }
    }

    /**
     * Runs on the UI thread from Connection.onPostExecute, and only once part1 is non-null; it
     * copies the parts into the views and gives the list a new adapter.
     */
    public void fillComponents() {

        tv_title.setText(part3);
        tv_desc.setText(part4);
        tv_count.setText(part7);

        // Integer.parseInt throws NumberFormatException when part1 or part7 is not an integer
        // string, for example "12" parses and "" does not.
        count = Integer.parseInt(part1);
        count_prom = Integer.parseInt(part7);

        // initialize the results array
        results = new ArrayList<StickerItem>();

        Collections.reverse(results);

        // create and set the adapter
        adapter = new lazy(results);
        // set the list adapter
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // A "YES" in part5 first blurs a snapshot of the current screen, then opens Gift on top of
        // it with part6 as its "infos" extra.
        if ( part5.contentEquals("YES") ) {
            // Any exception raised while starting the blur is swallowed, so in that case the gift
            // screen simply does not open.
            try {
                BlurBehind.getInstance()
                        .execute(m_activity, new OnBlurCompleteListener() {
                            @Override
                            public void onBlurComplete() {
                                Intent ccc = new Intent(m_activity, Gift.class);
                                ccc.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ccc.putExtra("infos", part6);
                                startActivity(ccc);
                                overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
                            }
                        });
            }
            catch (Exception e) {}
        }
    }

    /**
     * Slides the banner out with grow_from_top only while it is showing. Clicks stay disabled
     * during the animation so extra taps cannot restart it, and when the animation ends the banner
     * is hidden, the flag is reset and clicks are enabled again.
     */
    protected void hideSetting()
    {
        if ( show_status ) {
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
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
            });
            lay_status.startAnimation(bottomUp);
        }
    }

    /**
     * Always plays the slide-in. show_status is set as the animation starts, so a hide requested
     * partway through still runs; clicks stay disabled until the animation ends.
     */
    protected void showSetting()
    {
        Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        bottomUp.setAnimationListener( new Animation.AnimationListener() {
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
        });
        lay_status.startAnimation(bottomUp);
    }

    /**
     * Fills the banner for a given type: 0 is success, 1 is error, and any other value is a
     * warning, for example the 2 that Connection3 passes for a rejected code. It sets the icon,
     * colour, heading and message, slides the banner in, and schedules it to hide after 3000 ms.
     */
    public void net_error(int type, String message) {
        if ( type == 0 ) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor( getResources().getColor( R.color.a_success11 ) );
            tv_status_baslik.setText( getString(R.string.s_basarili) );
        }
        else if ( type == 1 ) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor( getResources().getColor( R.color.a_error11 ) );
            tv_status_baslik.setText( getString(R.string.s_hata) );
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor( getResources().getColor( R.color.a_warning11 ) );
            tv_status_baslik.setText( getString(R.string.s_uyari) );
        }
        tv_status_message.setText(message);
        showSetting();

        // Created lazily on the UI thread, where net_error is always called from onPostExecute.
        if (handler == null)
            handler = new Handler();
        // Cancels any hide still pending from an earlier banner, so each new message gets its full
        // 3 seconds: a banner at 0 s followed by another at 2 s hides at 5 s, not at 3 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

    private boolean from_activity_result = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only scanner results are handled here; a cancelled scan leaves from_activity_result
        // false, so onResume reloads as usual.
        if (requestCode == CHECK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                from_activity_result = true;
                returnCode = data.getStringExtra("result");
                // A missing or empty result sends no request.
                if ( returnCode != null && !returnCode.contentEquals("") ) {
                    pd.show();
                    new Connection3().execute("IMAGE_IDS");
                }
            }
        }
    }

    /**
     * Checks a scanned code with the server. doInBackground returns one of several status words:
     * "true" when qrPart1 is "OK", "error" when the server answered with any other part1, "hata"
     * when the post failed, "false" when an exception was thrown, and "bos" when the probe did not
     * answer "ONLINE". onPostExecute turns each of them into a banner.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection con = null;
            StringBuilder sb;
            BufferedReader reader;
            String returnValue = "", line;

            try {
                // Reachability probe: the response lines are joined without separators and must
                // equal "ONLINE" exactly before the real request is sent.
                URL url = new URL(APP.online);
                con = (HttpURLConnection) url.openConnection();
                // If the connect takes more than 15 s or a read more than 10 s, an exception is
                // thrown, and the catch turns it into "false".
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                in = con.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                returnValue = sb.toString();

                if ( returnValue.contentEquals("ONLINE") ) {
                    XMLParser parser = new XMLParser();
                    String xml;
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    NodeList nl;

                    // Every value is base64-encoded; the user id falls back to "0" when there is
                    // no main user, the device id fills three slots, and param6 is the constant
                    // "A".
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode(returnCode)));
                    param.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param5", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param6", APP.base64Encode("A")));
                    param.add(new BasicNameValuePair("param7", APP.base64Encode(APP.language_id)));
                    xml = APP.post2(param, APP.path + "/promotions/check_scanned_qrcode_android.php");

                    if (xml == null || xml.contentEquals("fail")) {
                        return "hata";
                    } else {
                        // Drops everything up to and including the first ">", for example "<?xml
                        // version=\"1.0\"?><rows>…" becomes "<rows>…"; with no ">" at all, indexOf
                        // gives -1, so a is 0 and the whole string is kept.
                        int a = xml.indexOf(">") + 1;
                        xml = xml.substring(a);
                        Document doc = parser.getDomElement(xml);
                        nl = doc.getElementsByTagName("row");
                        // Reset first so that an "OK" left over from an earlier scan cannot be
                        // reused; when there are several rows, the loop keeps the values of the
                        // last one.
                        qrPart1 = null;
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                qrPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                qrPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                            }
                            // Only an exact "OK" counts as accepted; any other value is reported
                            // as a warning carrying the server's message.
                            if (qrPart1.contentEquals("OK")) {
                                return "true";
                            } else {
                                return "error";
                            }
                        } else {
                            return "hata";
                        }
                    }

                }
            }
            catch (Exception e) {
                return "false";
            }
            finally {
                // The stream is closed and the connection dropped on every return path, including
                // the early returns inside the try.
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {}
                if (con != null) con.disconnect();
            }

            // Reached only when the probe answered something other than "ONLINE".
            return "bos";
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the progress dialog is left open, because the Connection started here
            // dismisses it in its own onPostExecute; that reload also refreshes the count after
            // the scan.
            if ( result.contentEquals("true") ) {
                net_error(0, qrPart2);
                new Connection().execute("");
            }
            else if ( result.contentEquals("error") ) {
                if (pd != null) pd.dismiss();
                net_error(2, qrPart2);
            } else {
                if (pd != null) pd.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    /**
     * Loads the sticker-count data that fillComponents shows, returning "true" or "false". Unlike
     * Connection3, param1 reads APP.main_user.id with no fallback, so a null main_user throws
     * inside the try and the task returns "false".
     */
    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection con = null;
            StringBuilder sb;
            BufferedReader reader;
            String returnValue = "", line;

            try {
                URL url = new URL(APP.online);
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                in = con.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                returnValue = sb.toString();

                if ( returnValue.contentEquals("ONLINE") ) {
                    XMLParser parser = new XMLParser();
                    String xml;
                    NodeList nl;
                    Element e;

                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param5", APP.base64Encode(APP.android_id)));
                    param.add(new BasicNameValuePair("param6", APP.base64Encode(APP.language_id)));
                    xml = APP.post2(param, APP.path + "/promotions/get_stickers_count.php");

                    if (xml == null || xml.contentEquals("fail")) {
                        return "false";
                    } else {
                        // Strips the XML prolog the same way as Connection3: everything through
                        // the first ">" is removed.
                        int a = xml.indexOf(">") + 1;
                        xml = xml.substring(a);
                        Document doc = parser.getDomElement(xml);
                        nl = null;
                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }
                        // The last row wins. With zero rows, the part fields keep their earlier
                        // values and "true" is still returned; on a first load part1 stays null,
                        // and onPostExecute treats that as a failure.
                        for (int i = 0; i < nl.getLength(); i++) {
                            e = (Element) nl.item(i);
                            part1 = APP.base64Decode(parser.getValue(e, "part1"));
                            part2 = APP.base64Decode(parser.getValue(e, "part2"));
                            part3 = APP.base64Decode(parser.getValue(e, "part3"));
                            part4 = APP.base64Decode(parser.getValue(e, "part4"));
                            part5 = APP.base64Decode(parser.getValue(e, "part5"));
                            part6 = APP.base64Decode(parser.getValue(e, "part6"));
                            part7 = APP.base64Decode(parser.getValue(e, "part7"));
                        }
                        return "true";
                    }
                }
            }
            catch (Exception e) {
                return "false";
            }
            finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {}
                if (con != null) con.disconnect();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before branching, so the dialog closes on both paths, including the reload
            // chained from Connection3.
            if (pd != null) pd.dismiss();
            // The part1 check catches a reply with no rows on a first load, which would otherwise
            // reach Integer.parseInt with null.
            if ( result.contentEquals("true") && part1 != null ) {
                fillComponents();
            }
            else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    /**
     * Adapter over a list of StickerItem; it uses each row's position as its id and inflates rows
     * from the activity's context.
     */
    public class lazy extends BaseAdapter {

        private ArrayList<StickerItem> data;
        // create a layout inflator object to inflate the rows
        private LayoutInflater inflater = null;

        public lazy(ArrayList<StickerItem> data) {
            super();
            this.data = data;
            // Taken from m_activity once, so every row of this adapter is inflated with the
            // activity's theme.
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public StickerItem getItem(int pos) {
            return this.data.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses recycled rows through the holder stored in the view tag, fills the number text
         * and image from the item at this position, and makes every row open PromotionQrHistory.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // a view holder object
            ViewHolder holder;

            // check if the view already exists
            // if so, no need to inflate and findViewById again!
            if (convertView == null) {
                // create a new view
                convertView = inflater.inflate(R.layout.z_sticker_row, null);

                // set up the ViewHolder
                holder = new ViewHolder();
                // These lookups run once, when a row is inflated; recycled rows get them back from
                // the tag instead.
                holder.num = (MyTextView) convertView.findViewById(R.id.num);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                // store the holder with the view
                convertView.setTag(holder);
            } else {
                // the getTag returns the viewHolder object set as a tag to the view
                holder = (ViewHolder)convertView.getTag();
            }

            // fill the row from the item at this position
            holder.num.setText(data.get(position).getTitle());
            // getImage must return a drawable resource id, because it is passed to
            // setImageResource.
            holder.img.setImageResource(data.get(position).getImage());

            // A recycled view keeps its old listener, so the listener is set again on every call;
            // each row opens the same screen no matter its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(m_activity, PromotionQrHistory.class);
                    startActivity(i);
                }
            });

            return convertView;
        }

        // holds the views of one row
        public class ViewHolder {
            MyTextView num;
            ImageView img;
        }
    }
}
