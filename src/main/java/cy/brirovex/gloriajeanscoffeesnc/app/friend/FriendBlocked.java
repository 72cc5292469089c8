/*
 * Shows the signed-in user's blocked friends in a list, with one switch per row that sends a
 * blocked-user request for that row. Each resume shows a progress dialog and runs Connection.
 * Connection checks a status page, posts to the blocked-list service, splits the decoded reply
 * into FriendBlockedItem rows and installs them in a new lazy adapter. Toggling a row stores that
 * row's switch and id in shared fields and runs Connection2; an "OK" reply reloads the list, and
 * any other outcome switches the row back on and shows a status banner. The request_running flag
 * keeps a second Connection2 from starting while one is pending.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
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

import tr.brirovex.classes.FriendBlockedItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendBlocked extends Activity {
    LinearLayout top_left;
    Activity m_activity;
    MyTextView tv_baslik;

    /**
     * Replaced after each successful load; the shared checked-change listener reads it to turn a
     * switch tag back into an item.
     */
    public lazy adapter;
    private ListView list;
    ArrayList<FriendBlockedItem> results;
    /**
     * part1 holds the entry strings of the last list reply; sendPart1 and sendPart2 hold the
     * status word and message of the last toggle reply.
     */
    public String selected_toggle_type,part1[],sendPart1,sendPart2;
    private TransparentProgressDialog pd;

    private TextView tv_status_baslik,tv_status_message;
    LinearLayout lay_status;
    ImageView img_status;
    /**
     * True from the start of the show animation until the hide animation ends; hideSetting does
     * nothing while it is false.
     */
    boolean show_status=false;

    @Override
    protected void onResume() {
        super.onResume();
        if (lay_status != null) {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        pd.show();
        new Connection().execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Created before any request can run, because onResume and both click paths call pd.show()
        // without a null check.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz),true);
        setContentView(R.layout.z_menu);

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_engellenenler));

        list = (ListView)findViewById(R.id.list);
        // The empty view appears whenever the adapter has zero rows, which includes a successful
        // load with no blocked friends.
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
    }

    /**
     * The banner is disabled and not clickable during the animation, so a tap cannot start it
     * again part way. It is hidden and re-enabled only in onAnimationEnd.
     */
    protected void hideSetting() {
        if (show_status){
            Animation hide_menu;
            hide_menu = AnimationUtils.loadAnimation(this,R.anim.grow_from_top);
            hide_menu.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lay_status.setEnabled(false);
                    lay_status.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    show_status=false;
                    lay_status.setVisibility(View.GONE);
                    lay_status.setEnabled(true);
                    lay_status.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lay_status.startAnimation(hide_menu);
        }
    }

    /**
     * Unlike hideSetting it does not check show_status, so calling it while the banner is showing
     * plays the animation again. Clicks are blocked until the animation ends.
     */
    protected void showSetting() {
        Animation show_menu;
        show_menu = AnimationUtils.loadAnimation(this,R.anim.grow_from_bottom);
        show_menu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                lay_status.setVisibility(View.VISIBLE);
                show_status=true;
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
        lay_status.startAnimation(show_menu);
    }

    /**
     * type 0 gives success styling, 1 gives error styling, and any other value gives warning
     * styling; Connection2 passes 2 together with the server's own message. A Handler on the
     * calling thread runs hideSetting 3000 ms later; if the user has already dismissed the banner,
     * show_status is false and that call does nothing.
     */
    public void net_error(int type,String msg){
        if(type==0)
        {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        }
        else if(type==1)
        {
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        }
        else
        {
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        tv_status_message.setText(msg);
        showSetting();
        final Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                hideSetting();
            }
        };
        handler.postDelayed(r, 3000);
    }

    /**
     * Sends the request for the row in selected_id and returns "true" when the server answers OK,
     * "error" when it answers FAIL, and "false" for anything else, including exceptions and a
     * closed service.
     */
    private class Connection2 extends AsyncTask<String, Void, String>
    {
        InputStream iS = null;
        @Override
        protected String doInBackground(String... params) {
            String isOnline = "false";
            HttpURLConnection urlConnection = null;
            try{
                String urlString = APP.online;
                int jTimeOut = 10000;
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(jTimeOut);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                iS = urlConnection.getInputStream();
                BufferedReader reader0 = new BufferedReader(new InputStreamReader(iS, "UTF-8"));
                String str="",temp="";
                while ((str = reader0.readLine()) != null) {
                    temp += str;
                }
                // The status page's lines are joined without separators, and the whole body must
                // equal ONLINE exactly; otherwise nothing is posted.
                if(temp.contentEquals("ONLINE")){
                    XMLParser parser = new XMLParser();
                    NodeList nl = null;
                    Document doc = null;
                    List<NameValuePair> nameValuePairs;
                    nameValuePairs = new ArrayList<NameValuePair>();
                    // Each value is passed through APP.base64Encode. param2 is the id taken from
                    // the tapped row, and param3 and param5 are fixed values.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(selected_id)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("0")));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    String s = APP.post2(nameValuePairs,APP.path+"/friendship_services/send_blocked_user_request.php");
                    if(s != null && !s.contentEquals("fail")){
                        // Everything up to and including the first '>' is dropped before parsing.
                        // If there is no '>', indexOf gives -1 and substring(0) keeps the whole
                        // reply.
                        int start = s.indexOf(">");
                        s = s.substring(start + 1);
                        doc = parser.getDomElement(s);
                        if(doc != null) nl = doc.getElementsByTagName("row");
                        sendPart1 = null;
                        // If the reply has several rows, the last row's part1 and part2 win.
                        for (int j = 0; j < nl.getLength(); j++) {
                            Element e = (Element) nl.item(j);
                            sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }
                        if(sendPart1.contentEquals("OK")){
                            isOnline = "true";
                        }else if(sendPart1.contentEquals("FAIL")){
                            isOnline = "error";
                        }else{
                            isOnline = "false";
                        }
                    }else{
                        isOnline = "false";
                    }
                }
                else
                    isOnline="false";
            }
            catch(Exception e){
                isOnline="false";
            }
            finally{
                // Runs on every path, so the stream is closed and the connection dropped even
                // after an exception.
                try{ if(iS != null) iS.close(); }catch(Exception e){}
                if(urlConnection != null) urlConnection.disconnect();
            }
            return isOnline;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before any branch, so the next switch change can start a request whatever
            // the outcome.
            request_running = false;
            if(result.contentEquals("true")){
                // The progress dialog stays up here; Connection's onPostExecute dismisses it after
                // the reload.
                new Connection().execute("");
            }
            else if(result.contentEquals("error")){
                if(pd!=null)pd.dismiss();
                // The listener is detached before setChecked(true), so putting the switch back on
                // does not fire onCheckedChanged and start another request.
                selected_toggle.setOnCheckedChangeListener(null);
                selected_toggle.setChecked(true);
                selected_toggle.setOnCheckedChangeListener(listener);
                // Shows the message the server returned in part2 as a warning.
                net_error(2,sendPart2);
            }
            else{
                if(pd!=null)pd.dismiss();
                net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
                // After a failed request the switch that started it is turned back on and the
                // shared listener is set on it again.
                selected_toggle.setOnCheckedChangeListener(null);
                selected_toggle.setChecked(true);
                selected_toggle.setOnCheckedChangeListener(listener);
            }
        }
    }

    /**
     * Adapter for the blocked-friend rows; it keeps the list it is given and reads from it on
     * every call.
     */
    public class lazy extends BaseAdapter {
        private ArrayList<FriendBlockedItem> data;
        private LayoutInflater inflater = null;

        public lazy(ArrayList<FriendBlockedItem> d) {
            data = d;
            inflater = (LayoutInflater) LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }

        public FriendBlockedItem getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        public class ViewHolder {
            MyTextView name;
            SwitchButton toggle;
            SimpleDraweeView img; }

        /**
         * Rows are inflated once and reused through a ViewHolder stored in the row's tag. A new
         * click listener and fresh state are set on every bind.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            lazy.ViewHolder holder;
            if (convertView == null) {
                holder = new lazy.ViewHolder();
                convertView = inflater.inflate(R.layout.z_friend_blocked_row, null);
                holder.name = (MyTextView) convertView.findViewById(R.id.name);
                holder.toggle = (SwitchButton) convertView.findViewById(R.id.toggle);
                holder.img = (SimpleDraweeView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // the tag must follow the row's current position, also for recycled views
            holder.toggle.setTag(position+"");

            holder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap can reach both this click listener and the checked-change listener.
                    // Whichever runs first sets request_running, so the other one returns without
                    // starting a second request.
                    if (request_running) return;
                    request_running = true;
                    boolean selection = true;
                    SwitchButton tb = (SwitchButton) view;
                    selection = tb.isChecked();
                    // Writes back the state the switch already has, so selection and the switch
                    // agree.
                    tb.setChecked(selection);
                    FriendBlocked.this.selection = selection;
                    selected_toggle = tb;
                    // The row index comes back out of the switch tag set during binding, so it
                    // always points into this adapter's list.
                    selected_id = getItem(Integer.parseInt(tb.getTag().toString())).getId();
                    pd.show();
                    new Connection2().execute("IMAGE_IDS");
                }
            });
            // The listener is removed before the forced setChecked(true), so binding a row never
            // sends a request. Every row therefore starts in the on state.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(true);
            holder.toggle.setOnCheckedChangeListener(listener);
            holder.name.setText(data.get(position).getName());
            // SimpleDraweeView loads the image from the item's URI string.
            holder.img.setImageURI(data.get(position).getImage());
            return convertView; }
    }

    /**
     * The next four fields are shared between the click handlers and Connection2. selected_id is
     * sent as param2, and selected_toggle is the switch that gets reset after a failure.
     */
    protected boolean selection;
    /**
     * Set to true by either handler when a request starts, and cleared only in Connection2's
     * onPostExecute.
     */
    private boolean request_running;
    private SwitchButton selected_toggle;
    protected String selected_id;
    /**
     * Shared by every row's switch; getView attaches it after setting the switch's state.
     */
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            if (request_running) return;
            request_running = true;
            ((SwitchButton) v).setChecked(isChecked);
            selection = isChecked;
            selected_toggle = (SwitchButton) v;
            // Reads the adapter field rather than a captured one, so the tag is looked up in the
            // most recently loaded list.
            selected_id = adapter.getItem(Integer.parseInt(selected_toggle.getTag().toString())).getId();
            pd.show();
            new Connection2().execute("IMAGE_IDS");
        }
    };

    /**
     * Loads the blocked list. It returns "true" once a reply has been parsed, even when the reply
     * is empty, and "false" when the status check, the post or the parsing fails.
     */
    private class Connection extends AsyncTask<String, Void, String>
    {
        InputStream iS = null;
        @Override
        protected String doInBackground(String... params) {
            String isOnline = "false";
            HttpURLConnection urlConnection = null;
            try{
                String urlString = APP.online;
                int jTimeOut = 10000;
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(jTimeOut);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                iS = urlConnection.getInputStream();
                BufferedReader reader0 = new BufferedReader(new InputStreamReader(iS, "UTF-8"));
                String str="",temp="";
                while ((str = reader0.readLine()) != null) {
                    temp += str;
                }
                if(temp.contentEquals("ONLINE")){
                    XMLParser parser = new XMLParser();
                    NodeList nl = null;
                    Document doc = null;
                    List<NameValuePair> nameValuePairs;
                    nameValuePairs = new ArrayList<NameValuePair>();
                    // Sends "0" as the user id when there is no signed-in user.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    String s = APP.post2(nameValuePairs,APP.path+"/friendship_services/get_blocked_friends_list.php");
                    if(s != null && !s.contentEquals("fail")){
                        int start = s.indexOf(">");
                        s = s.substring(start + 1);
                        doc = parser.getDomElement(s);
                        FriendBlockedItem map;
                        // A new list is built on each call; the old adapter keeps its old list
                        // until onPostExecute replaces it.
                        results = new ArrayList<FriendBlockedItem>();
                        if(doc != null) nl = doc.getElementsByTagName("row");
                        // As in Connection2, only the last row's part1 is kept.
                        for (int j = 0; j < nl.getLength(); j++) {
                            Element e = (Element) nl.item(j);
                            // Entries are separated by "[##]" and fields within an entry by "[#]".
                            // For example, "a[#]b[##]c" gives the entries "a[#]b" and "c", which
                            // split into the fields a,b and c.
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                        }
                        // Splitting an empty string yields one empty entry, so an empty first
                        // entry is read as no blocked friends. results stays empty and the load
                        // still counts as a success.
                        if(!part1[0].contentEquals(""))
                            for(int i=0;i<part1.length;i++){
                                String sub_part[] = part1[i].split("\\[#\\]");
                                // At most five fields are used: extra fields are ignored and
                                // missing ones become "". For example, the entry "c" becomes an
                                // item with "c" first and four empty strings.
                                map = new FriendBlockedItem(sub_part.length>0?sub_part[0]:"", sub_part.length>1?sub_part[1]:"",sub_part.length>2?sub_part[2]:"", sub_part.length>3?sub_part[3]:"", sub_part.length>4?sub_part[4]:"");
                                results.add(map);
                            }
                        isOnline = "true";
                    }else{
                        isOnline = "false";
                    }
                }
                else
                    isOnline="false";
            }
            catch(Exception e){
                isOnline="false";
            }
            finally{
                try{ if(iS != null) iS.close(); }catch(Exception e){}
                if(urlConnection != null) urlConnection.disconnect();
            }
            return isOnline;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed on both outcomes; this also closes the dialog that a successful
            // Connection2 left open.
            if(pd!=null)pd.dismiss();
            if(result.contentEquals("true"))
            {
                // A new adapter is bound on each successful load, so all rows are rebound and each
                // switch is forced on again.
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else{net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));}
        }
    }
}
