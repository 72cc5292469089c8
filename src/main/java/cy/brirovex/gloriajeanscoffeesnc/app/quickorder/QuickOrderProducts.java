/*
 * Shows the quick-order products for one branch and lets the user pick a quantity of each before
 * going on to the note or options screen. onCreate reads the branch from the intent and starts
 * Connection, which checks the online endpoint, posts for the product list and fills the shared
 * results list. Its onPostExecute calls fillComponents only on success, so rows are never built
 * from an unfilled list. Each row's plus, minus and done controls change the item in results and
 * record selected_pos, which Connection2 later reads to post an order. net_error, showSetting and
 * hideSetting drive a status banner that hides itself three seconds after it is shown.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.quickorder;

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
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.QrKod;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;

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
import tr.brirovex.classes.QuickOrderProductItem;
import tr.brirovex.extras.HorizontalListView;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Fields here are shared between the UI thread and the two AsyncTask classes: results, part1,
 * selected_pos and sendPart1/sendPart2 are written in one place and read in another.
 */
public class QuickOrderProducts extends FragmentActivity {

    /**
     * Holds the lay_target of the row built for position 0; it is reassigned each time that row is
     * inflated.
     */
    public LinearLayout first_target;
    LinearLayout top_left;
    private LinearLayout top_right;
    private LinearLayout main;
    /**
     * Replaced with a new instance on every fillComponents call.
     */
    private lazy adapter;
    public MyTextView adres;
    public MyTextView name;
    /**
     * Replaced with a new list in Connection.doInBackground once the online check passes, then
     * read by index from lazy and Connection2.
     */
    public ArrayList<QuickOrderProductItem> results;
    Activity m_activity;
    private TransparentProgressDialog progressDialog;
    BranchesItem item;
    /**
     * Holds the entries of the last "row" element's decoded part1, split on "[##]".
     */
    public String[] part1;
    public String sendPart1;
    public String sendPart2;
    /**
     * Request code for BluredMessageMenu2, matched in onActivityResult.
     */
    final int REQUEST_MESSAGE = 1;
    /**
     * Set when a row's done button is tapped, and used to pick the row from results.
     */
    private int selected_pos;

    private TextView tv_status_baslik;
    private TextView tv_status_message;
    LinearLayout lay_status;
    ImageView img_status;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * does nothing while it is false.
     */
    boolean show_status = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_activity = this;

        // Shown just before Connection starts and dismissed in its onPostExecute.
        progressDialog = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a BranchesItem under "item"; its name, detail and id are
        // all read from it below and in the request tasks.
        item = (BranchesItem) bundle.getSerializable("item");

        setContentView(R.layout.z_quick_order_products);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A logged-in user goes to the QR screen, anyone else to the login screen.
                if (APP.main_user != null) {
                    startActivity(new Intent(m_activity, QrKod.class));
                } else {
                    startActivity(new Intent(m_activity, NewLogin.class));
                }
            }
        });

        main = (LinearLayout) findViewById(R.id.main);

        name = (MyTextView) findViewById(R.id.name);
        name.setTypeface(APP.type2);
        name.setText(item.getName());

        adres = (MyTextView) findViewById(R.id.adres);
        adres.setText(item.getDetail());

        //Status Messages
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner hides it before the three-second timer does.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSetting();
            }
        });

        img_status = (ImageView) findViewById(R.id.img_status);

        progressDialog.show();

        // The string argument is not read by doInBackground.
        new Connection().execute("");
    }

    /**
     * Hides the banner at once, without animation, and clears the flag, so a banner still up when
     * the screen was left is not shown on return.
     */
    protected void onResume() {
        super.onResume();

        if(lay_status != null){
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
    }

    /**
     * Plays grow_from_top on the banner, with clicks disabled during the animation so a tap cannot
     * restart it. Only the end callback hides the view and clears show_status, so the delayed call
     * from net_error does nothing if a tap has already hidden the banner.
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
            lay_status.startAnimation(animation);
        }

    }

    /**
     * Builds every row up front by calling the adapter's getView directly and adding the views to
     * the main LinearLayout, so no views are recycled. Earlier rows are removed first. The method
     * needs results to be filled, which is why only a "true" result from Connection calls it.
     */
    public void fillComponents() {

        adapter = new lazy();

        main.removeAllViewsInLayout();
        int c = adapter.getCount();
        for (int i = 0; i < c; i++) {

            View bailcii = adapter.getView(i, null, null);
            main.addView(bailcii);

        }

    }

    /**
     * Makes the banner visible and sets show_status at the start of grow_from_bottom, and keeps it
     * unclickable until the animation ends.
     */
    protected void showSetting() {

        Animation animation = AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status = true;
                lay_status.setClickable(false);
                lay_status.setEnabled(false);
            }

            public void onAnimationEnd(Animation animation) {
                lay_status.setEnabled(true);
                lay_status.setClickable(true);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        lay_status.startAnimation(animation);
    }

    /**
     * Status 0 picks the success icon, colour and title; 1 picks error; any other value picks
     * warning. For example, net_error(1, text) shows the error style with s_hata as the title. The
     * banner is then shown and hidden again after 3000 ms.
     */
    public void net_error(int status, String message) {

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

        tv_status_message.setText(message);


        showSetting();

        // A Handler built with no arguments posts to the calling thread's looper; every caller
        // here runs on the UI thread, so hideSetting runs there too.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSetting();

            }
        }, 3000);
    }

    /**
     * Adapter over results, used only through fillComponents rather than attached to a list view.
     */
    public class lazy extends BaseAdapter {

        private LayoutInflater inflater = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public QuickOrderProductItem getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Always inflates a new row; convertView and parent are not used.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {


            final QuickOrderProductItem item = results.get(position);

            View v;

            v = inflater.inflate(R.layout.z_row_quick_order_products, null);

            MyTextView tv_remain = (MyTextView) v.findViewById(R.id.remain);
            MyTextView tv_name = (MyTextView) v.findViewById(R.id.name);
            MyTextView tv_size = (MyTextView) v.findViewById(R.id.size);
            MyTextView tv_count = (MyTextView) v.findViewById(R.id.count);
            MyTextView tv_order = (MyTextView) v.findViewById(R.id.order);
            MyTextView tv_done = (MyTextView) v.findViewById(R.id.tv_done);

            final ImageView iv_minus = (ImageView) v.findViewById(R.id.img_minus);
            final ImageView iv_add = (ImageView) v.findViewById(R.id.img_add);

            final HorizontalListView hlv = (HorizontalListView) v.findViewById(R.id.list);

            final LinearLayout lay_target = (LinearLayout) v.findViewById(R.id.lay_target);

            // The product name carries the name and size separated by "[-]", with newlines
            // stripped first. For example, "Latte[-]Large" gives the name "Latte" and the size
            // "Large"; a name without the separator leaves the size empty.
            final String[] string = item.getRequest_product_name().replace("\n", "").split("\\[-\\]");
            tv_remain.setText(item.getRequest_remain_item());
            tv_name.setText(string.length > 0 ? string[0] : "");
            tv_size.setText(string.length > 1 ? string[1] : "");
            tv_order.setText(item.getRequest_order_unit());
            tv_count.setText(item.getUsed_amount() + "");

            // Each row has its own sub-adapter over the same item, so it shows one image for each
            // unit still available.
            final lazy_sub lazy_sub = new QuickOrderProducts.lazy_sub(item);
            hlv.setAdapter(lazy_sub);


            lazy_sub.notifyDataSetChanged();

            iv_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only lowers the amount while it is above zero; the value returned by the
                    // setter is what the counter shows.
                    if (item.getUsed_amount() > 0) {
                        tv_count.setText((item.setUsed_amount(2)) + "");
                    }
                    // Refreshes the horizontal list, whose count is the total balance minus the
                    // used amount.
                    lazy_sub.notifyDataSetChanged();
                }
            });

            iv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only raises the amount while units remain. For example, a balance of 3 with
                    // 3 used gives 0, so the count stays the same.
                    if ((item.getRequest_total_balance() - item.getUsed_amount()) > 0) {
                        tv_count.setText((item.setUsed_amount(1)) + "");
                    }
                    lazy_sub.notifyDataSetChanged();
                }
            });

            tv_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Recorded before the checks so that Connection2 posts this row's data.
                    selected_pos = position;

                    if (results.get(position).getUsed_amount() > 0) {

                        // Option status "0" goes to QuickOrderNote with five "[#]"-joined fields
                        // ending in "-". For example, product 12, price 3, amount 2 and branch 7
                        // give "12[#]3[#]2[#]7[#]-". Any other status goes to QuickOrderOptions
                        // with the first four fields only.
                        if (results.get(position).getProduct_option_status().contentEquals("0")) {

                            String coming_infos = results.get(selected_pos).getRequest_product_id() + "[#]" + results.get(selected_pos).getRequest_price_id() + "[#]" + results.get(selected_pos).getUsed_amount() + "[#]" + QuickOrderProducts.this.item.getId() + "[#]" + "-";

                            startActivity(new Intent(m_activity, QuickOrderNote.class).putExtra("coming_infos", coming_infos));
                        } else {
                            String coming_infos = results.get(selected_pos).getRequest_product_id() + "[#]" + results.get(selected_pos).getRequest_price_id() + "[#]" + results.get(selected_pos).getUsed_amount() + "[#]" + QuickOrderProducts.this.item.getId();

                            startActivity(new Intent(m_activity, QuickOrderOptions.class).putExtra("coming_infos", coming_infos));
                        }
                    } else {
                        // A zero amount is rejected with the error banner and no screen is opened.
                        net_error(1, getString(R.string.s_lutfen_satin_almak_istediginiz_miktari_seciniz));
                    }
                }
            });

            if (position == 0) {
                first_target = lay_target;
            }

            return v;
        }
    }

    /**
     * Shows one copy of the product image per unit still available for a single item.
     */
    public class lazy_sub extends BaseAdapter {

        private LayoutInflater inflater = null;
        private QuickOrderProductItem data;

        public lazy_sub(QuickOrderProductItem data) {
            this.data = data;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            // For example, a total balance of 5 with 2 used gives 3 cells; the count changes as
            // soon as the used amount changes and notifyDataSetChanged is called.
            return data.getRequest_total_balance()-data.getUsed_amount();
        }

        @Override
        public Object getItem(int i) {
            // Cells carry no data of their own; every cell shows the same product image.
            return "";

        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            ImageView img;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater mInflater = inflater;
            // Inflates a new cell on every call, with no reuse of convertView.
            View v = mInflater.inflate(R.layout.z_row_quick_order_products_single, null);
            holder = new QuickOrderProducts.lazy_sub.ViewHolder();
            holder.img = (ImageView) v.findViewById(R.id.img);

            // Ion loads the product image into the cell and shows logo2 both while it loads and if
            // it fails.
            Ion.with(holder.img)
                    .placeholder(R.mipmap.logo2)
                    .error(R.mipmap.logo2)
                    .load(data.getRequest_product_image());
            return v;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result from the BluredMessageMenu2 request, whatever its resultCode, brings Main
        // back to the front and clears the activities above it.
        if (requestCode == REQUEST_MESSAGE) {

            Intent i = new Intent(m_activity, Main.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);

        }
    }

    /**
     * Runs in two steps on a background thread: a GET to APP.online, whose body must be exactly
     * "ONLINE", then a post of base64-encoded user id ("0" when logged out), branch id, language
     * id and "A" to the product-list endpoint.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                String url = APP.online;

                String result = "";
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                // The nested finally blocks close the reader and disconnect even if reading
                // throws; the exception then reaches the outer catch and the task returns "false".
                try {
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    try {
                        String readLine = null;
                        while ((readLine = br.readLine()) != null) {
                            // Lines are joined without separators, so a body of "ONLINE" followed
                            // by a newline still matches.
                            result = result + readLine;
                        }
                    } finally {
                        br.close();
                    }
                } finally {
                    conn.disconnect();
                }

                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    // The list is replaced before the post is sent, so a later failure leaves
                    // results empty rather than holding the old rows.
                    results = new ArrayList();
                    List<NameValuePair> postData = new ArrayList<NameValuePair>();
                    postData.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    postData.add(new BasicNameValuePair("param2", APP.base64Encode(item.getId())));
                    postData.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    postData.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                    String data2 = APP.post2(postData, APP.path + "/cart_controls/get_quick_ordered_data_list.php");
                    if (data2 != null && !data2.contentEquals("fail")) {

                        String xml = data2;
                        // Drops everything up to and including the first ">" before parsing. If
                        // the text has no ">", indexOf returns -1 and substring(0) keeps the whole
                        // string.
                        xml = xml.substring(xml.indexOf(">") + 1);

                        Document doc = parser.getDomElement(xml); // getting DOM element

                        NodeList child = doc.getElementsByTagName("row");
                        if (child != null) {

                            for (int a = 0; a < child.getLength(); a++) {

                                final Element e = (Element) child.item(a);

                                // Each row overwrites part1, so only the last row's entries are
                                // turned into items below.
                                part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");

                            }
                            // part1 must have been set by at least one row; if it is null here,
                            // the exception is caught below. An empty first entry leaves results
                            // empty while still returning "true", so no rows are built.
                            if (!part1[0].contentEquals("")) {
                                for (int i = 0; i < part1.length; i++) {

                                    String[] list = part1[i].split("\\[#\\]");

                                    // Each entry is split on "[#]" into eight fields, and any
                                    // missing field becomes "". For example, "a[#]b" gives a and b
                                    // followed by six empty strings.
                                    QuickOrderProductItem item = new QuickOrderProductItem(list.length > 0 ? list[0] : "", list.length > 1 ? list[1] : "", list.length > 2 ? list[2] : "", list.length > 3 ? list[3] : "", list.length > 4 ? list[4] : "", list.length > 5 ? list[5] : "", list.length > 6 ? list[6] : "" , list.length > 7 ? list[7] : "");
                                    results.add(item);
                                }
                            }
                            // Return codes: "true" for success, "hata" for a null or "fail" reply,
                            // "bos" when the check is not "ONLINE", and "false" for any exception.
                            return "true";
                        } else {
                            return "hata";
                        }

                    } else {
                        return "hata";
                    }
                } else {
                    return "bos";
                }
            } catch (Exception e) {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // Close progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Every code other than "true" shows the same retry message.
            if (s.contentEquals("true")) {
                fillComponents();
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }

    }


    /**
     * Repeats the online check, then posts the selected row's product id, price id and used amount
     * with the branch id, an empty param6, the language id and "A" to the order-request endpoint.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = APP.online;

                String result = "";
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                // Unlike Connection, this closes the reader and disconnects only when reading
                // succeeds.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String readLine = null;
                while ((readLine = br.readLine()) != null) {
                    result = result + readLine;
                }
                br.close();
                conn.disconnect();

                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();

                    List<NameValuePair> postData = new ArrayList<NameValuePair>();
                    postData.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
                    // selected_pos must be a valid index into results, which holds once a done tap
                    // has set it after the list loaded.
                    postData.add(new BasicNameValuePair("param2", APP.base64Encode(results.get(selected_pos).getRequest_product_id())));
                    postData.add(new BasicNameValuePair("param3", APP.base64Encode((results.get(selected_pos).getRequest_price_id()))));
                    postData.add(new BasicNameValuePair("param4", APP.base64Encode(results.get(selected_pos).getUsed_amount() + "")));
                    postData.add(new BasicNameValuePair("param5", APP.base64Encode(item.getId())));
                    postData.add(new BasicNameValuePair("param6", APP.base64Encode("")));
                    postData.add(new BasicNameValuePair("param7", APP.base64Encode(APP.language_id)));
                    postData.add(new BasicNameValuePair("param8", APP.base64Encode("A")));

                    String data2 = APP.post2(postData, APP.path + "/cart_controls/send_quick_order_request.php");
                    if (data2 != null && !data2.contentEquals("fail")) {

                        String xml = data2;
                        xml = xml.substring(xml.indexOf(">") + 1);

                        Document doc = parser.getDomElement(xml); // getting DOM element

                        NodeList child = doc.getElementsByTagName("row");
                        if (child != null) {

                            for (int a = 0; a < child.getLength(); a++) {

                                final Element e = (Element) child.item(a);
                                // Each row overwrites both parts, so the last row decides the
                                // outcome.
                                sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));

                            }

                            // "OK" gives "true", and "FAIL" gives "error" with sendPart2 as the
                            // message. Any other value falls through to "hata" at the end of the
                            // method. If there are no rows and sendPart1 is null, the exception is
                            // caught and the task returns "false".
                            if (sendPart1.contentEquals("OK")) {
                                return "true";
                            } else if (sendPart1.contentEquals("FAIL")) {
                                return "error";
                            }

                        } else {
                            return "hata";
                        }

                    } else {
                        return "hata";
                    }
                } else {
                    return "bos";
                }
            } catch (Exception e) {
                return "false";
            }
            return "hata";
        }

        @Override
        protected void onPostExecute(String s) {

            // Close progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (s.contentEquals("true")) {

                try {

                    // BlurBehind blurs the current screen, and its callback opens
                    // BluredMessageMenu2 with sendPart2 under "item"; the result then comes back
                    // to onActivityResult. Any exception thrown here is swallowed without a
                    // message.
                    BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                        @Override
                        public void onBlurComplete() {

                            Intent i = new Intent(m_activity, BluredMessageMenu2.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("item", sendPart2);
                            startActivityForResult(i, REQUEST_MESSAGE);
                        }
                    });

                } catch (Exception e) {
                }
            } else if (s.contentEquals("error")) {
                // Shows the server's own message from part2.
                net_error(1, sendPart2);
            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
