/*
 * Shows the signed-in user's chat friends in a list and lets the user delete a conversation or
 * open one. Each time the screen resumes, Connection checks the APP.online address and posts to
 * the friends-list service. It then parses the XML rows into ChatFriendItem objects and binds them
 * through the lazy adapter. A row's delete icon records the row in selected_item and, after
 * confirmation, runs Connection2 against the remove service; on success Connection reloads the
 * list. Results and failures appear in the sliding lay_status bar through net_error, which hides
 * it again after three seconds or when tapped.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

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

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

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

import tr.brirovex.classes.ChatFriendItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendChat extends Activity {

    Activity m_activity;
    MyTextView tv_baslik;
    /**
     * Screen title read from the "title" intent extra in onCreate and shown in tv_baslik.
     */
    String baslik = "";
    /**
     * Filled by Connection2 from the last returned row; deletePart1 holds the status, and when it
     * is not "OK" its text becomes the warning message.
     */
    public String deletePart1, deletePart2, sendPart1;
    private TransparentProgressDialog pd;
    /**
     * Rebuilt from scratch by every Connection run and handed to a new adapter in onPostExecute.
     */
    ArrayList<ChatFriendItem> results;
    /**
     * Entries of the last row's decoded part1 after splitting on "[##]"; null until Connection has
     * parsed at least one row.
     */
    public String[] part1;
    public lazy adapter;
    LinearLayout top_left;
    private LinearLayout top_right;
    LinearLayout lay_status;
    private ListView list;
    private TextView tv_status_baslik, tv_status_message;
    ImageView img_status;
    /**
     * Set by a row's delete icon before Connection2 starts; Connection2 reads its id on the
     * background thread, so it must be set first.
     */
    private ChatFriendItem selected_item;
    /**
     * True from the start of the show animation until the end of the hide animation; hideSetting
     * does nothing while it is false.
     */
    boolean show_status = false;


    /**
     * Runs on first display and on every return from FriendChatNew or Messaging, so the list is
     * reloaded each time. Any visible status bar is dropped without animation before the progress
     * dialog covers the load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        // pd is created in onCreate, which always runs before the first onResume.
        pd.show();
        new Connection()
                .execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Expects a "title" extra; getExtras() returns null when the intent carries no extras at
        // all.
        super.onCreate(savedInstanceState);
        m_activity = this;
        Bundle extras = getIntent().getExtras();
        baslik = extras.getString("title");

        // Built here rather than in onResume so both background tasks and the delete dialog share
        // one progress dialog.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.z_menu_chat);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(m_activity, FriendChatNew.class)
                        .putExtra("title", getString(R.string.s_yeni_sohbet)));
            }
        });

        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);

        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list_view));

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the bar dismisses it before the three-second timer does.
        lay_status.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);

    }

    /**
     * Runs the top slide-out only while the bar is shown. Clicks are disabled for the length of
     * the animation, and the view becomes GONE and clickable again only in onAnimationEnd.
     */
    protected void hideSetting() {

        if (show_status) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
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
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }
            });
            lay_status.startAnimation(slideDown);

        }
    }

    /**
     * The bar is made visible and flagged as shown when the animation starts, not when it ends.
     * That lets a tap or timer call to hideSetting act even while the slide-in is still running.
     */
    protected void showSetting() {

        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                lay_status.setVisibility(View.VISIBLE);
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
        lay_status.startAnimation(slideDown);

    }

    /**
     * tip selects the look: 0 gives success, 1 gives error, and any other value gives warning. For
     * example, Connection2 passes 2 with the server's own text, and both tasks pass 1 with the
     * generic retry message.
     */
    public void net_error(int tip, String message) {

        if (tip == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(this.getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (tip == 1) {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(this.getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        } else {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(this.getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }

        tv_status_message.setText(message);
        showSetting();
        // Auto-hide after 3000 ms; hideSetting checks show_status itself, so an earlier tap makes
        // this call a no-op.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideSetting();

            }
        }, 3000);

    }

    /**
     * Deletes the conversation with selected_item on the server and returns "true", "error" or
     * "false" to onPostExecute. Any exception, an offline answer or an empty or "fail" reply all
     * end as "false".
     */
    private class Connection2 extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... arg0) {

            String sonuc = "false";
            URL aURL;
            try {
                // once web sitesini kontol ederiz.
                String checkURL = APP.online;
                aURL = new URL(checkURL);
                HttpURLConnection conn = (HttpURLConnection) aURL
                        .openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                String temp, response = "";
                while ((temp = reader.readLine()) != null) {
                    // Lines are joined without separators, so a body of "ONLINE" followed by a
                    // newline still matches below.
                    response += temp;
                }
                reader.close();
                conn.disconnect();

                if (response.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String xml = null;
                    Document doc = null;
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    // Every value is base64-encoded before posting; "0" is sent as the user id
                    // when no user is signed in.
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode(selected_item.getId())));
                    param.add(new BasicNameValuePair("param3", APP.base64Encode("ALL")));
                    param.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    param.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                    // bağlanmaya çalışıyoruz.
                    xml = APP.post2(param, APP.path + "/friendship_services/remove_chat_messages.php");

                    String content;

                    // nothing returned from server
                    if (xml == null || xml.contentEquals("fail")) {
                        sonuc = "false";
                    } else {
                        // Drops everything up to and including the first '>', for example an XML
                        // declaration, before parsing. When there is no '>', indexOf gives -1 and
                        // the whole reply is kept.
                        content = xml
                                .substring(xml.indexOf(">") + 1);

                        doc = parser.getDomElement(content); // getting DOM
                        // element
                        deletePart1 = null;
                        if (doc != null) {
                            NodeList nl = doc
                                    .getElementsByTagName("row");
                            if (nl != null) {
                                // looping through all row nodes <row>
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Element e = (Element) nl.item(i);
                                    deletePart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                    deletePart2 = APP.base64Decode(parser.getValue(e, "part2"));

                                }
                            }
                        }
                        // eğer başarılı ise diğerlerine geçiyoruz.
                        if (deletePart1 != null
                                && deletePart1
                                .contentEquals("OK")) {

                            sonuc = "true";
                        } else {
                            sonuc = "error";
                        }
                    }
                }

            } catch (Exception ex) {
            }
            return sonuc;
        }

        @Override
        protected void onPostExecute(String permission) {


            // The progress dialog stays up on success because Connection's onPostExecute dismisses
            // it after reloading.
            if (permission.contentEquals("true")) {

                new Connection()
                        .execute("");


            } else if (permission.contentEquals("error")) {
                if (pd != null)
                    pd.dismiss();
                net_error(2, deletePart1);
            } else { // hata
                if (pd != null)
                    pd.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }

    }

    /**
     * List adapter over the ChatFriendItem list; item ids are simply positions.
     */
    public class lazy extends BaseAdapter {

        private ArrayList<ChatFriendItem> data;
        private LayoutInflater inflater = null;

        public lazy(ArrayList<ChatFriendItem> d) {
            data = d;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ChatFriendItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // Captured as final so the click listeners below act on this row's item even after the
            // view is recycled.
            final ChatFriendItem item = data.get(position);
            // A freshly inflated row gets a ViewHolder stored as its tag; recycled rows reuse it
            // and skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout.z_chat_friends_row, null);
                holder.name = (MyTextView) vi.findViewById(R.id.name);
                holder.badge = (MyTextView) vi.findViewById(R.id.badge);
                holder.city = (MyTextView) vi.findViewById(R.id.city);
                holder.img_action = (ImageView) vi.findViewById(R.id.img_action);
                holder.img = (ShapedImageView) vi.findViewById(R.id.img);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());

            holder.city.setText(item.getCity());
            holder.badge.setText(item.getBadge());
            // getBadge() must hold a decimal integer, otherwise parseInt throws. "0" hides the
            // badge and "3" shows it; both branches set visibility because recycled views keep the
            // old state.
            if(Integer.parseInt(item.getBadge())<1){
                holder.badge.setVisibility(View.GONE);
            }else {
                holder.badge.setVisibility(View.VISIBLE);
            }

            Main.imageLoadeCircler.DisplayImage(item.getImage(), holder.img);
            // Listeners are reattached on every bind so a recycled view deletes or opens its
            // current item, not the one it last showed.
            holder.img_action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selected_item = item;
                    // Trailing true and the two button labels are passed through to MyAlertDialog
                    // as given.
                    final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.ic_delete_chat, getString(R.string.s_silme_talebi_chat), getString(R.string.s_silme_talebi_aciklama_chat), getString(R.string.s_sil), getString(R.string.s_vazgec), true);

                    alert.setNegativeClicl(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    // Confirming shows the shared progress dialog and starts the delete task,
                    // which reads selected_item set just above.
                    alert.setPositiveClicl(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            pd.show();
                            new Connection2()
                                    .execute("");
                        }
                    });

                    alert.show();
                }
            });
            vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        // Messaging opens only when the signed-in user's chat flag is anything
                        // other than "1". It receives the friend's name, id and image plus the
                        // user's id.
                        if (!APP.main_user.getChat().contentEquals("1")) {

                            Intent intent = new Intent(m_activity, Messaging.class);
                            intent.putExtra("title", item.getName());
                            intent.putExtra("receiver", item.getId());
                            intent.putExtra("image", item.getImage());
                            intent.putExtra("user_id", APP.main_user.id);
                            startActivity(intent);

                        }

                }
            });

            return vi;
        }

        public class ViewHolder {
            MyTextView name, city, badge;
            ShapedImageView img;
            ImageView img_action;
        }

    }

    /**
     * Loads the chat friends list into results and returns "true" or "false"; exceptions, an
     * offline answer or an empty or "fail" reply give "false".
     */
    private class Connection extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... arg0) {

            String sonuc = "false";
            URL aURL;
            try {
                // once web sitesini kontol ederiz.
                String checkURL = APP.online;
                aURL = new URL(checkURL);
                HttpURLConnection conn = (HttpURLConnection) aURL
                        .openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                String temp, response = "";
                while ((temp = reader.readLine()) != null) {
                    response += temp;
                }
                reader.close();
                conn.disconnect();

                if (response.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String xml = null;
                    Document doc = null;
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    param.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    // Parameters are sent by name, so their order in the list does not matter.
                    // param2 is sent as the base64 form of an empty string.
                    param.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    param.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                    param.add(new BasicNameValuePair("param2", APP.base64Encode("")));
                    // bağlanmaya çalışıyoruz.
                    xml = APP.post2(param, APP.path + "/friendship_services/get_friends_list_for_chat.php");

                    String content;

                    // nothing returned from server
                    if (xml == null || xml.contentEquals("fail")) {
                        sonuc = "false";
                    } else {
                        content = xml
                                .substring(xml.indexOf(">") + 1);

                        doc = parser.getDomElement(content); // getting DOM
                        // element

                        results = new ArrayList<ChatFriendItem>();
                        // If the reply could not be parsed, doc is null and nl stays null. The
                        // getLength call then throws, the catch below swallows it, and the task
                        // returns "false".
                        NodeList nl = null;

                        // looping through all row nodes <row>
                        if (doc != null) {
                            nl = doc
                                    .getElementsByTagName("row");


                        }

                        part1 = null;
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // Only the last row's part1 survives. It is base64-decoded and split
                            // on the literal "[##]" into one string per friend.
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");

                        }
                        // eğer sonuç varsa yüklüyoruz.

                        if (part1 != null && !part1[0].contentEquals("")) {

                            for (int i = 0; i < part1.length; i++) {
                                // Each entry splits on the literal "[#]" into positional fields
                                // passed in order to ChatFriendItem. Missing trailing fields
                                // become "": an entry with three parts gets "" for the fourth and
                                // fifth. The third field is base64-decoded twice.
                                String[] title = part1[i].split("\\[#\\]");
                                ChatFriendItem ustcat = new ChatFriendItem(title.length > 0 ? title[0] : "", title.length > 1 ? title[1] : "", (APP.base64Decode(APP.base64Decode(title.length > 2 ? title[2] : ""))), title.length > 3 ? title[3] : "", title.length > 4 ? title[4] : "");

                                results.add(ustcat);

                            }

                        }
                        // Reached even when no friends were added, so an empty list is still a
                        // success.
                        sonuc = "true";
                    }
                }

            } catch (Exception ex) {
            }
            return sonuc;
        }

        @Override
        protected void onPostExecute(String permission) {

            // Dismissed for both outcomes, which also ends the dialog kept open by a successful
            // delete.
            if (pd != null)
                pd.dismiss();

            if (permission.contentEquals("true")) {

                // A new adapter is set on each load instead of updating the old one, because
                // results is a new list every run.
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            } else { // hata
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }

    }


}
