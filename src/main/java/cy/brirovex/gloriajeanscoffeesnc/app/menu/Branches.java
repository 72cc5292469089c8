/*
 * Loads a list of branch locations from a server and shows them in a ListView. onCreate reads the
 * device position if one is available, shows a progress dialog and starts the Connection task.
 * That task first requires a status URL to reply with exactly "ONLINE". It then posts
 * Base64-encoded user id, latitude, longitude, language and a fixed "A" to a PHP endpoint, and
 * decodes the reply's "part1" records into BranchesItem objects in the static results list.
 * onPostExecute binds that list through the lazy adapter, or else shows a sliding status banner
 * through net_error that hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.app.Activity;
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
import android.widget.TextView;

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

import tr.brirovex.classes.BranchesItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Branches extends Activity {

    /**
     * Static, so the adapter is built on whatever list the last fetch stored; each fetch whose
     * reply passes the "fail" check replaces it with a new list.
     */
    public static ArrayList<BranchesItem> results;
    /**
     * Set true when the show animation starts and false only when the hide animation ends, so
     * hideSetting does nothing once the banner is already gone.
     */
    boolean show_status = false;
    ImageView img_status;
    Activity m_activity;
    LinearLayout top_left;
    LinearLayout top_right;
    private TransparentProgressDialog progressDialog;
    /**
     * Both hold views from the row at position 0, assigned in getView; they stay null until that
     * row has been drawn.
     */
    public View first_target;
    public MyTextView second_target;


    private ListView list;
    public lazy adapter;
    /**
     * Both stay 0.0 when GPSTracker reports no location, and those zeros are still sent to the
     * server.
     */
    double lat = 0.0;
    double lon = 0.0;
    private TextView tv_status_message, tv_status_baslik;
    LinearLayout lay_status;

    private MyTextView tv_map;
    MyTextView tv_baslik;

    /**
     * Holds the records of the last "row" element only, because each loop pass overwrites it.
     */
    public String[] part1;

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the banner at once, without animation, and resets the flag so the next net_error
        // call starts from a hidden state.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // The position is read once here, before the fetch starts, so the request uses whatever
        // location is known at creation.
        GPSTracker gps = new GPSTracker(m_activity);
        if (gps.canGetLocation()) {
            lat = gps.getLatitude();
            lon = gps.getLongitude();
        }

        progressDialog = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_branches);

        top_left=(LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_right=(LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, BranchesHead.class));
            }
        });

        tv_map = (MyTextView) findViewById(R.id.tv_map);
        tv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(m_activity, BranchesMap.class));
            }
        });

        list = (ListView) findViewById(R.id.list);
        // The empty view shows while no adapter is set or the results list is empty.
        list.setEmptyView(findViewById(R.id.empty_list_view));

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

        // The dialog is dismissed in onPostExecute on success and on failure; the "" argument is
        // not read by doInBackground.
        progressDialog.show();
        new Connection().execute("");

    }

    /**
     * Plays the slide-out animation and keeps the banner disabled while it runs. It is marked GONE
     * and not shown only in onAnimationEnd, so a tap and the three-second timer can both reach
     * this method.
     */
    protected void hideSetting() {
        if (show_status) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(animation);
        }
    }

    /**
     * Runs without checking show_status. The banner becomes visible at animation start so it is
     * seen sliding in, and it accepts taps again only when the animation ends.
     */
    protected void showSetting() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        lay_status.startAnimation(animation);
    }

    /**
     * t picks the style: 0 gives success, 1 gives error and any other value gives warning. For
     * example, onPostExecute passes 1, which gives the error icon, colour and title, with m as the
     * message text.
     */
    public void net_error(int t, String m){
        if (t == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }
        else if (t == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        }
        else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(m);
        showSetting();
        // A Handler created here binds to the UI thread's looper, so the hide runs on that thread
        // 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideSetting();
            }
        }, 3000);
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show up after
     * notifyDataSetChanged.
     */
    public class lazy extends BaseAdapter {

        private ArrayList<BranchesItem> data;
        private LayoutInflater inflater = null;

        public lazy(ArrayList<BranchesItem> d) {
            data = d;
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }

        public BranchesItem getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Uses the row position as the id, because the items carry no id of their own here.
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag when there is one, and inflates a new row only
         * otherwise. The text fields and click listener are set on every bind, so a recycled row
         * always shows and opens its current item.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder holder;
            final BranchesItem item = data.get(position);
            if (convertView == null) {
                vi = inflater.inflate(R.layout.z_branches_row, null);
                holder = new ViewHolder();
                holder.name = (MyTextView) vi.findViewById(R.id.name);
                holder.address = (MyTextView) vi.findViewById(R.id.address);
                holder.num = (MyTextView) vi.findViewById(R.id.num);
                holder.city = (MyTextView) vi.findViewById(R.id.city);
                holder.more = (MyTextView) vi.findViewById(R.id.more);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.name.setText(item.getName());
            holder.address.setText(item.getDetail());
            holder.city.setText(item.getCity());
            // The counter is 1-based, so position 0 shows "1".
            holder.num.setText((position + 1) + "");

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(m_activity, BranchesSingle.class);
                    // The whole BranchesItem is passed as an extra to the detail screen.
                    i.putExtra("item", item);
                    startActivity(i);
                }
            });

            if (position == 0) {
                first_target = vi;
                second_target = holder.more;
            }

            return vi;
        }

        public class ViewHolder {

            MyTextView name;
            MyTextView address;
            MyTextView num;
            MyTextView city;
            MyTextView more;

        }

    }

    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays "false" unless the code reaches the end of a parsed reply, and any exception
            // is swallowed with this value kept.
            String strReturn = "false";
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                String online = APP.online;
                URL url = new URL(online);
                conn = (HttpURLConnection) url.openConnection();
                // Allows 10 s for reading and 15 s for connecting.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                String response = "";
                // readLine drops line breaks, so a body of "ONLINE\n" becomes "ONLINE" and passes
                // the exact-match check below.
                while ((line = reader.readLine()) != null) {
                    response = response + line;
                }
                if (response.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    String xml;
                    Document doc;
                    List<NameValuePair> sendPost;
                    sendPost = new ArrayList<NameValuePair>();
                    // Every value is passed through APP.base64Encode. The user id is sent as "0"
                    // when APP.main_user is null.
                    sendPost.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    sendPost.add(new BasicNameValuePair("param2", APP.base64Encode(lat + "")));
                    sendPost.add(new BasicNameValuePair("param3", APP.base64Encode(lon + "")));
                    sendPost.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    sendPost.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                    xml = APP.post2(sendPost, APP.path+"/get_branches_data_list.php");
                    // A null reply or the literal text "fail" is treated as failure and leaves
                    // strReturn as "false".
                    if(xml != null && !xml.contentEquals("fail")){
                        // Cuts the text through the first '>' before parsing. For a reply such as
                        // <?xml version="1.0"?><rows>..., parsing begins at <rows>.
                        xml = xml.substring(xml.indexOf(">") + 1);
                        doc = parser.getDomElement(xml);
                        results = new ArrayList<BranchesItem>();
                        NodeList nl = null;
                        if (doc != null)
                            nl = doc.getElementsByTagName("row");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // Decodes the Base64 value and splits it on the literal "[##]", whose
                            // brackets are escaped because split takes a regex.
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                        }
                        // Splitting an empty string gives [""], so an empty first record means
                        // there are no branches; results then stays empty and the empty view
                        // shows.
                        if (!part1[0].contentEquals("")) {
                            BranchesItem item;
                            for (int i = 0; i < part1.length; i++) {
                                // Splits each record on "[#]", and any field index past the end
                                // becomes "". For example, "A[#]B[#]C" fills the first three
                                // fields and the other six are "". Because split drops trailing
                                // empty strings, the padding also covers those.
                                String[] temp_p = part1[i].split("\\[#\\]");
                                item = new BranchesItem(temp_p.length > 0 ? temp_p[0] : "",
                                        temp_p.length > 1 ? temp_p[1] : "",
                                        temp_p.length > 2 ? temp_p[2] : "",
                                        temp_p.length > 3 ? temp_p[3] : "",
                                        temp_p.length > 4 ? temp_p[4] : "",
                                        temp_p.length > 5 ? temp_p[5] : "",
                                        temp_p.length > 6 ? temp_p[6] : "",
                                        temp_p.length > 7 ? temp_p[7] : "",
                                        temp_p.length > 8 ? temp_p[8] : "");
                                results.add(item);
                            }
                        }
                        // Reaching this line counts as success even when zero items were added.
                        strReturn = "true";
                    }
                }
            } catch (Exception e) {
            } finally {
                // The finally block closes the reader and disconnects on every path, including
                // after an exception.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
            return strReturn;
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (s.contentEquals("true")) {
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else {
                // Any failure, whether the status reply was wrong, the post failed or an exception
                // occurred, ends in the same error-style banner.
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

}
