/*
 * Shows the stored user's notifications as a list and lets the user delete them one at a time.
 * Each onResume shows the progress dialog and runs ConnectionMail. ConnectionMail checks that
 * APP.online answers "ONLINE", posts Base64-encoded parameters, splits the decoded part1 of the
 * XML reply into items in arraylist, and then rebuilds the lazy adapter on the UI thread. In edit
 * mode, tapping a row's lay_reddet stores that row in shared fields and runs ConnectionRemove,
 * which drops the row from arraylist when the server answers "OK". Errors and warnings appear in a
 * status bar that slides in and hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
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

import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.USER;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.BildirimlerItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class BildirimlerMain extends Activity {
    /**
     * A row click sets this and selected_pos before it starts ConnectionRemove. The task reads
     * selected_item on the background thread and selected_pos when it completes, because neither
     * is passed as a task parameter.
     */
    BildirimlerItem selected_item;

    int selected_pos;

    /**
     * Decides whether getView shows each row's lay_reddet delete area. The tv_edit click handler
     * flips it.
     */
    boolean edit = false;

    private LinearLayout top_left;
    MyTextView tv_baslik;
    private MyTextView tv_edit;

    private Activity m_activity;

    /**
     * Replaced by a new instance after each load and each successful delete, rather than updated
     * in place.
     */
    private lazy adapter;

    /**
     * Only ConnectionMail fills this, from the "USER" JSON in preferences. ConnectionRemove reads
     * main_user.id, so a delete depends on a load having run first.
     */
    private USER main_user;
    String user_id;
    /**
     * ConnectionMail assigns a new list to this on the background thread. The adapter reads
     * through this same list object.
     */
    ArrayList<BildirimlerItem> arraylist;
    private ListView list;
    private TransparentProgressDialog pd;

    public SharedPreferences myPrefs;
    public SharedPreferences.Editor e;

    /**
     * Holds the decoded part1 of the last "row" element in the most recent load reply.
     */
    public String respPart1;
    /**
     * Decoded from the last "row" of a delete reply. When delPart1 is not "OK", delPart2 is shown
     * as a warning message.
     */
    public String delPart1, delPart2;

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is built once, here rather than in onCreate. onResume always runs before any
        // row can be tapped, so the pd.show() in the row listener finds it set.
        if (pd == null) {
            pd = new TransparentProgressDialog(m_activity,
                    getString(R.string.s_bekleyiniz), true);
        }

        // Hides a status bar left over from before without animating it. Clearing show_status
        // makes a pending delayed hideSetting do nothing.
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

        pd.show();
        new ConnectionMail().execute("");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        myPrefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        m_activity = this;
        e = myPrefs.edit();

        setContentView(R.layout.z_bildirimler2);

        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_bildirim));

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_edit = (MyTextView) findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips edit mode and swaps the label. notifyDataSetChanged makes getView run
                // again so each visible row shows or hides its delete area.
                if (edit) {
                    edit = false;
                    tv_edit.setText(getString(R.string.s_duzenle));
                } else {
                    edit = true;
                    tv_edit.setText(getString(R.string.s_vazgec));
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        list = (ListView) findViewById(R.id.list);
        // The empty view appears whenever the adapter has no items, for example after a "bos"
        // load.
        list.setEmptyView(findViewById(R.id.empty_list_view));

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the status bar dismisses it before the three-second timer does.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);
    }

    private void componenets() {

        adapter = new lazy(m_activity, arraylist);

        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8. The "fail" fallback only runs if
     * the UTF-8 charset is reported unsupported, which the Java platform rules out.
     */
    public String base64Decode(String whatDecode) {
        byte[] data = Base64.decode(whatDecode, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            text = "fail";
        }
        return text;
    }

    /**
     * Base64.DEFAULT wraps long output and ends it with a newline, so every encoded request
     * parameter carries that trailing line break.
     */
    public String base64Encode(String whatEncode) {
        byte[] data = null;
        String base64 = "";
        try {
            data = whatEncode.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        base64 = Base64.encodeToString(data, Base64.DEFAULT);
        return base64;
    }

    /**
     * Binds notification rows. Every read goes through worldpopulationlist, which is the same list
     * object passed in from the activity.
     */
    public class lazy extends BaseAdapter {

        Context mContext;
        private List<BildirimlerItem> worldpopulationlist = null;
        private ArrayList<BildirimlerItem> arraylist;
        private LayoutInflater inflater = null;

        private Activity activity;

        public lazy(Context context, List<BildirimlerItem> worldpopulationlist) {
            mContext = context;
            this.worldpopulationlist = worldpopulationlist;
            this.arraylist = new ArrayList<BildirimlerItem>();
            // A separate copy of the items, taken when the adapter is built.
            this.arraylist.addAll(worldpopulationlist);
            inflater = LayoutInflater.from(mContext);

        }

        public class ViewHolder {
        	ImageView iv_letter;
            TextView tv_name;
            TextView tv_date;
            TextView tv_notification;
            LinearLayout lay_reddet;
         
        }

        @Override
        public int getCount() {
            return worldpopulationlist.size();
        }

        @Override
        public BildirimlerItem getItem(int position) {
            return worldpopulationlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.z_bildirimler_row, null);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
                holder.tv_notification = (TextView) view
                        .findViewById(R.id.tv_notification);

                holder.lay_reddet = (LinearLayout) view
                                        .findViewById(R.id.lay_reddet);
                holder.iv_letter = (ImageView) view
                .findViewById(R.id.iv_letter);
    
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Capture position and set results to the TextViews
            holder.tv_name.setText(worldpopulationlist.get(position).getTitle());
            holder.tv_notification.setText(worldpopulationlist.get(position).getText());
            holder.tv_date.setText(worldpopulationlist.get(position).getDate());

            // A fresh listener is attached on every bind and captures the current position, so a
            // recycled row always deletes the item it is now showing.
            holder.lay_reddet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selected_pos = position;
                    selected_item = worldpopulationlist.get(position);
                    pd.show();
                    new ConnectionRemove().execute("");
                }
            });

            // Visibility is set on every bind because recycled views keep the state of the row
            // they showed before.
            holder.iv_letter.setVisibility(View.VISIBLE);
            if (edit) {
                holder.lay_reddet.setVisibility(View.VISIBLE);
            } else {
                holder.lay_reddet.setVisibility(View.GONE);
            }

            return view;
        }
    }

    private class ConnectionRemove extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... URL) {
            String result = "false";
            HttpURLConnection conn = null;
            String urlString = "";

            try {
                // A GET to APP.online serves as a reachability check. Only a body exactly equal to
                // "ONLINE" goes on to the delete request; anything else leaves result as "false".
                urlString = APP.online;
                URL url = new URL(urlString);

                conn = (HttpURLConnection) url
                        .openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                InputStream stream = conn.getInputStream();

                BufferedReader rd;
                rd = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                String response_server = "";
                // Lines are joined without separators, so a body of "ONLINE" followed by a newline
                // still matches.
                while ((line = rd.readLine()) != null) {
                    response_server += line;
                }
                rd.close();
                final String cevap = response_server;

                if (cevap.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String URL_XML = "";
                    NodeList nl = null;

                    URL_XML = APP.path + "/notifications/send_remove_notification_request.php";
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Every value is Base64-encoded: param1 is the user id, param2 the
                    // notification id, param3 the language id and param4 the fixed "A".
                    nameValuePairs.add(new BasicNameValuePair("param1",
                            base64Encode(main_user.id)));
                    nameValuePairs.add(new BasicNameValuePair("param2",
                            base64Encode( selected_item.getId())));
                    nameValuePairs.add(new BasicNameValuePair("param4",
                            base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param3",
                            base64Encode(APP.language_id)));

                    String respPOST = APP.post2(nameValuePairs, URL_XML);

                    // A null reply or the literal "fail" both map to "hata", which onPostExecute
                    // shows as the generic retry error.
                    if (respPOST != null) {
                        if (respPOST.contentEquals("fail")) {
                            result = "hata";
                        } else {
                            // Parsing starts after the first '>'. For a reply of "<?xml
                            // version=\"1.0\"?><rows>…" that leaves "<rows>…". If there is no '>',
                            // indexOf gives -1, so the whole reply is parsed.
                            Document doc = parser.getDomElement(respPOST
                                    .substring(respPOST.indexOf(">") + 1));
                            if (doc != null) {
                                nl = doc.getElementsByTagName("row");
                            }
                            delPart1 = null;
                            // Every row overwrites delPart1 and delPart2, so only the last row
                            // decides the result.
                            for (int i = 0; i < nl.getLength(); i++) {

                                Element e = (Element) nl.item(i);
                                delPart1 = base64Decode(parser.getValue(e,
                                        "part1"));
                                delPart2 = base64Decode(parser.getValue(e,
                                        "part2"));

                            }

                            if (delPart1.contentEquals("OK")) {
                                result = "true";
                            } else {
                                result = "bos";
                            }
                        }
                    } else {
                        result = "hata";
                    }

                }

            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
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
                // Removes by index from the shared list and rebuilds the adapter, so the row
                // disappears without a reload.
                arraylist.remove(selected_pos);
                adapter = new lazy(m_activity, arraylist);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if (result.contentEquals("bos")) {
                // Type 2 makes net_error show the warning style with the server's own text.
                net_error(2, delPart2);

            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));

            }
        }
    }

    private class ConnectionMail extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... URL) {
            String result = "false";
            HttpURLConnection conn = null;
            String urlString = "";

            try {
                urlString = APP.online;
                URL url = new URL(urlString);

                conn = (HttpURLConnection) url
                        .openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                InputStream stream = conn.getInputStream();

                BufferedReader rd;
                rd = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                String response_server = "";
                while ((line = rd.readLine()) != null) {
                    response_server += line;
                }
                rd.close();
                final String cevap = response_server;

                if (cevap.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String URL_XML = "";
                    NodeList nl = null;

                    // Creating Gson object
                    Gson gson = new Gson();
                    String json1 = myPrefs.getString("USER", null);
                    // If no user is stored, the current main_user is kept. If main_user is still
                    // null, "0" is sent as the id.
                    if (json1 != null) { // pull objects from shared
                                             // preferences if any
                        main_user = gson.fromJson(json1,
                                USER.class);
                    }

                    URL_XML = APP.path + "/notifications/get_notifications.php";
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1",
                            base64Encode(main_user != null ? main_user.id : "0")));
                    nameValuePairs.add(new BasicNameValuePair("param2",
                            base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param3",
                            base64Encode(APP.language_id)));

                    String respPOST = APP.post2(nameValuePairs, URL_XML);

                    if (respPOST != null) {
                        if (respPOST.contentEquals("fail")) {
                            result = "hata";
                        } else {
                            BildirimlerItem item;
                            // The list is replaced before parsing, so even a "bos" result leaves
                            // an empty list, never the previous items.
                            arraylist = new ArrayList<BildirimlerItem>();

                            Document doc = parser.getDomElement(respPOST
                                    .substring(respPOST.indexOf(">") + 1));
                            if (doc != null) {
                                nl = doc.getElementsByTagName("row");
                            }
                            respPart1 = null;
                            // Only the last row's part1 is kept, and it carries every
                            // notification.
                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                respPart1 = base64Decode(parser.getValue(e,
                                        "part1"));
                            }

                            // The result is "bos" when no row arrived or part1 is empty.
                            // onPostExecute treats that as success and shows the empty list.
                            if (respPart1 == null || respPart1.contentEquals("")) {
                                result = "bos";
                            } else {
                                // Records are separated by "[##]" and fields by "[#]". For
                                // example, "a[#]b[#]c[#]d[#]e[##]f[#]g" gives two items:
                                // (a,b,c,d,e) and (f,g,"","",""). String.split drops trailing
                                // empty fields, and the length checks fill them in with "".
                                String[] arrr = respPart1.split("\\[##\\]");
                                for (int j = 0; j < arrr.length; j++) {
                                    String[] arr = arrr[j].split("\\[#\\]");
                                    item = new BildirimlerItem(arr.length > 0 ? arr[0] : "",
                                            arr.length > 1 ? arr[1] : "",
                                            arr.length > 2 ? arr[2] : "",
                                            arr.length > 3 ? arr[3] : "", arr.length > 4 ? arr[4] : "");
                                    arraylist.add(item);
                                }
                                result = "true";
                            }
                        }
                    } else {
                        result = "hata";
                    }

                }

            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null) {
                pd.dismiss();
            }

            // "bos" goes down the same path as success, so an empty server list shows the empty
            // view instead of an error.
            if (result.contentEquals("true") || result.contentEquals("bos")) {
                componenets();
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));

            }
        }
    }

    // Declaring all the elements needed in the layout
    private LinearLayout lay_status;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    ImageView img_status;

    // Whether the status bar is currently shown
    boolean show_status = false;

    /**
     * Only animates when the bar is marked as shown, so repeated calls, such as the timer firing
     * after a manual tap, do nothing.
     */
    protected void hideSetting() {
        if (show_status) {

            Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.grow_from_top);
            Animation.AnimationListener myAniListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Clicks are turned off while the animation plays, so a tap cannot start the
                    // hide again halfway through.
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The bar is removed from the layout only when the animation ends, which
                    // leaves it visible while it animates out.
                    show_status = false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            myFadeInAnimation.setAnimationListener(myAniListener);

            lay_status.startAnimation(myFadeInAnimation);
        }
    }

    protected void showSetting() {

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.grow_from_bottom);
        Animation.AnimationListener myAniListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                // show_status is set when the animation starts, not when it ends, so a hideSetting
                // call during the grow animation still runs.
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
        };
        myFadeInAnimation.setAnimationListener(myAniListener);
        lay_status.startAnimation(myFadeInAnimation);
    }

    /**
     * Type 0 selects the success style and type 1 the error style; any other value gets the
     * warning style. Only 1 and 2 are passed from the code here.
     */
    public void net_error(int type, String message) {

        if (type == 0) {
            // BAŞARI MESAJI
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(
                    R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));

        } else if (type == 1) {
            // HATA MESAJI
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(
                    R.color.a_error11));

            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            // UYARI MESAJI
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(
                    R.color.a_warning11));

            tv_status_baslik.setText(getString(R.string.s_uyari));
        }

        tv_status_message.setText(message);

        // DEĞERLERİ AYARLADIKTAN SONRA KULLANICIYA GÖSTERME SIRASINDA ANİMASYONLARI TEKRAR ETMEMESİ İÇİN
        // BUTONLARI KAPATIYORUZ VE AÇMA KAPAMA DEĞERİNİ SHOW OLARAK AYARLIYORUZ
        showSetting();

        // The Handler is created on the calling thread, which is the main thread when this is
        // called from onPostExecute. It hides the bar 3000 ms later unless a tap has already
        // hidden it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                hideSetting();

            }
        }, 3000);
    }
}
