/*
 * Shows a list of notification settings, each with a switch, and sends every change of a switch to
 * the server. onCreate builds the screen and starts Connection, which checks the server's online
 * flag, downloads the options, parses them into NotificationSettingItem objects in results and
 * gives them to the lazy adapter. When a switch is changed, the checked or click listener stores
 * the switch, its setting id and the new state in shared fields, shows the progress dialog and
 * starts Connection2. Connection2 posts the change and then either keeps it or flips the switch
 * back. net_error shows a colored status banner that slides in and hides again on a tap or after
 * three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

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

import tr.brirovex.classes.NotificationSettingItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * The launching intent must carry extras, because onCreate reads the "title" string from them for
 * the header.
 */
public class NotificationSettings extends Activity {

	Activity m_activity;

    private ListView list;
    /**
     * Stays null until a load succeeds; Connection.onPostExecute creates a new one each time.
     */
    public lazy adapter;
    /**
     * Filled by Connection on its background thread and given to the adapter by reference. Each
     * row's switch tag is an index into this list, so it must match the adapter's order.
     */
    ArrayList<NotificationSettingItem> results;
    /**
     * Entries split on "[##]" from the decoded part1 of the last row that Connection read.
     */
    public String[] part1;
    /**
     * Decoded part1 of the last row in Connection2's reply; only "OK" counts as success.
     */
    public String sendPart1;

    /**
     * Together with selection and selected_toggle, this is the pending change. A listener writes
     * it on the UI thread before starting Connection2, and Connection2 reads it in doInBackground
     * and onPostExecute.
     */
    public String selected_toggle_type;
    protected boolean selection;
    private SwitchButton selected_toggle;
    /**
     * One listener shared by all the rows' switches. It is built in onCreate before Connection can
     * bind any row.
     */
    private CompoundButton.OnCheckedChangeListener listener;

	private TransparentProgressDialog pd;
	
	LinearLayout top_left;
	MyTextView tv_baslik;
	String baslik = "";
	
	LinearLayout lay_status;
	/**
	 * True from the start of the slide-in until the slide-out ends; hideSetting does nothing while
	 * it is false.
	 */
	boolean show_status = false;

	ImageView img_status;
	private TextView tv_status_baslik;
	private TextView tv_status_message;

	@Override
	protected void onResume() {
		super.onResume();
		
		// Removes a banner still showing when the screen comes back, without animating it.
		if(lay_status!=null){
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_activity = this;

		// A missing "title" gives null here, which leaves the header text empty.
		baslik = getIntent().getExtras().getString("title");

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_menu);
		
		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);

		list = (ListView)findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list_view));

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSetting();
			}
		});
		img_status = (ImageView) findViewById(R.id.img_status);

        // The listener detaches itself from the switch after it starts the request. That way
        // neither setChecked below nor the revert in Connection2 sends a second request.
        // Connection2.onPostExecute attaches it again.
        listener = new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                SwitchButton s = (SwitchButton)buttonView;

                selection = isChecked;
                selected_toggle = s;
                // The tag is the row position set in getView, so a tag of "2" selects
                // results.get(2).getId().
                selected_toggle_type = results.get(Integer.parseInt(s.getTag().toString())).getId();

                pd.show();
                new Connection2().execute("IMAGE_IDS");

                s.setChecked(isChecked);
                selected_toggle.setOnCheckedChangeListener(null);
            }
        };

		// The dialog stays up until Connection.onPostExecute dismisses it.
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Both a tap on the banner and the timer in net_error call this. When the banner is already
	 * hidden, the call does nothing. Clicks are turned off during the slide-out so that a second
	 * tap cannot restart it.
	 */
	protected void hideSetting() {

		if(show_status){

			Animation slide = AnimationUtils.loadAnimation(NotificationSettings.this, R.anim.grow_from_top);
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
				public void onAnimationRepeat(Animation animation) {}
			});
			lay_status.startAnimation(slide);

		}
	}

	/**
	 * The banner becomes visible and show_status turns true as the slide-in starts. Clicks stay
	 * off until it ends, so a tap during the animation cannot hide the banner halfway in.
	 */
	protected void showSetting() {
		Animation slide = AnimationUtils.loadAnimation(NotificationSettings.this, R.anim.grow_from_bottom);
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
			public void onAnimationRepeat(Animation animation) {}
		});

		lay_status.startAnimation(slide);
	}

	/**
	 * An error_level of 0 means success, 1 means error, and any other value means warning. Both
	 * tasks pass 1 together with the retry message.
	 */
	public void net_error(int error_level, String message){

		if(error_level==0){
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}else if(error_level==1){
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		}else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(message);

		showSetting();

		// The Handler binds to the calling thread's looper. This runs from onPostExecute, so the
		// delayed hide also runs on the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				hideSetting();
			}
		}, 3000);

	}

    /**
     * Loads the settings list: an online check over GET, then a POST whose reply is XML rows with
     * base64 fields.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Stays "false" if the server is not online, the post fails, or any step throws.
            String return_value = "false";

            try {

                String cayintolink = APP.online;
                URL url = new URL(cayintolink);
                // Open a connection to that URL.
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setReadTimeout(10000 /* milliseconds */);
                ucon.setConnectTimeout(15000 /* milliseconds */);
                ucon.setRequestMethod("GET");

                ucon.setDoInput(true);
                ucon.connect();

                InputStream isi = ucon.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(isi, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    br.close();
                    ucon.disconnect();
                }

                String result = sb.toString();

                // Lines are joined without separators, so the whole body must be exactly ONLINE to
                // go on.
                if (result.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nodes;
                    Element e;

                    List<NameValuePair> postValues = new ArrayList<NameValuePair>();
                    // Without a logged-in user, "0" is sent as the user id.
                    String userid = "0";
                    if(APP.main_user!=null){
                        userid = APP.main_user.id;
                    }
                    postValues.add(new BasicNameValuePair("param1", APP.base64Encode(userid)));
                    postValues.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
                    postValues.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
                    result = APP.post2(postValues, APP.path + "/notifications/get_notification_setting_options.php");

                    if (result != null && !result.contentEquals("fail")) {

                        // Drops everything up to and including the first '>'. When there is no
                        // '>', indexOf gives -1 and the whole string is kept.
                        result = result.substring(result.indexOf(">") + 1);

                        doc = parser.getDomElement(result);
                        results = new ArrayList<>();

                        nodes = null;
                        if (doc != null) {
                            nodes = doc.getElementsByTagName("row");
                        }

                        // part1 is overwritten on each pass, so only the last row's entries are
                        // kept.
                        for (int i = 0; i < nodes.getLength(); i++) {
                            e = (Element) nodes.item(i);
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                        }

                        // An empty first entry means there are no settings. results then stays
                        // empty but "true" is still returned, so the list shows its empty view.
                        if (part1 != null && !part1[0].contentEquals("")) {
                            for (int i = 0; i < part1.length; i++) {
                                String[] details = part1[i].split("\\[#\\]");

                                // Each entry gives up to three "[#]" fields, in order, to the
                                // item, with "" for any field that is missing. For example,
                                // "5[#]News[#]1[##]6[#]Offers" gives two items, and the second one
                                // has an empty third field.
                                NotificationSettingItem p = new NotificationSettingItem(details.length > 0 ? details[0] : "", details.length > 1 ? details[1] : "", details.length > 2 ? details[2] : "");
                                results.add(p);
                            }
                        }

                        return_value = "true";
                    }

                }

            } catch (Exception ex) {
                return_value = "false";
            }

            return return_value;

        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null)
                pd.dismiss();

            // On success the list is rebound with a new adapter; any other result shows the error
            // banner.
            if (result.contentEquals("true")) {

                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            } else {
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }

        }

    }

    /**
     * Posts one switch change, built from the shared pending fields. It returns "true" for an OK
     * reply, "no" for any other reply, and "false" when it cannot reach or parse the server.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String return_value = "false";

            try {

                String cayintolink = APP.online;
                URL url = new URL(cayintolink);
                // Open a connection to that URL.
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setReadTimeout(10000 /* milliseconds */);
                ucon.setConnectTimeout(15000 /* milliseconds */);
                ucon.setRequestMethod("GET");

                ucon.setDoInput(true);
                ucon.connect();

                InputStream isi = ucon.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(isi, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    br.close();
                    ucon.disconnect();
                }

                String result = sb.toString();

                if (result.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nodes;
                    Element e;

                    List<NameValuePair> postValues = new ArrayList<NameValuePair>();
                    // The setting id and the requested state ("1" or "0") come from the fields the
                    // listener set before it started this task.
                    postValues.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                    postValues.add(new BasicNameValuePair("param2", APP.base64Encode(selected_toggle_type)));
                    postValues.add(new BasicNameValuePair("param3", APP.base64Encode(selection ? "1" : "0")));
                    postValues.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                    postValues.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    result = APP.post2(postValues, APP.path + "/notifications/send_notification_setting_option_request.php");

                    if (result != null && !result.contentEquals("fail")) {

                        result = result.substring(result.indexOf(">") + 1);

                        doc = parser.getDomElement(result);

                        nodes = null;
                        if (doc != null) {
                            nodes = doc.getElementsByTagName("row");
                        }

                        // Reset first, so a reply with no rows ends as "no".
                        sendPart1 = "";
                        for (int i = 0; i < nodes.getLength(); i++) {
                            e = (Element) nodes.item(i);
                            sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                        }
                        
                        if (sendPart1.contentEquals("OK")) {
                        	return_value = "true";
                        }else{
                        	return_value = "no";
                        }
                        
                    }

                }

            } catch (Exception ex) {
                return_value = "false";
            }

            return return_value;

        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null)
                pd.dismiss();

            // On success the new state is kept and the switch listens for changes again.
            if (result.contentEquals("true")) {

                selected_toggle.setOnCheckedChangeListener(listener);

            } else {
                // On failure the switch is put back to its previous state before the listener is
                // attached again, and then the error banner is shown.
                selected_toggle.setChecked(!selection);
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
                selected_toggle.setOnCheckedChangeListener(listener);
            }

        }

    }

    /**
     * List adapter that keeps the list reference it is given rather than a copy, so row positions
     * match results.
     */
    public class lazy extends BaseAdapter {

        private ArrayList<NotificationSettingItem> data;
        private LayoutInflater inflater = null;

        public lazy(ArrayList<NotificationSettingItem> d) {
            data = d;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public NotificationSettingItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, because the items are looked up by index only.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            final ViewHolder holder;
            NotificationSettingItem x = getItem(position);

            // A recycled row already has its holder in its tag; only a new row is inflated and
            // looked up.
            if (convertView == null) {

                holder = new ViewHolder();
                // Inflated without a parent, so the row's layout parameters come from the
                // ListView.
                vi = inflater.inflate(R.layout.z_notification_settings_row, null);

                holder.title = (MyTextView) vi.findViewById(R.id.title);
                holder.toggle = (SwitchButton) vi.findViewById(R.id.toggle);

                vi.setTag(holder);

            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.title.setText(x.getTitle());

            // The row position is kept as the tag to look up the setting on click
            holder.toggle.setTag(position+"");
            // A tap sends the switch's new state through the same shared fields the checked
            // listener uses, unless the checked listener has already sent it for this switch.
            holder.toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    if (v == selected_toggle) return;
                    SwitchButton s = (SwitchButton)v;
                    boolean isChecked = s.isChecked();

                    selection = isChecked;
                    selected_toggle = s;
                    selected_toggle_type = results.get(Integer.parseInt(s.getTag().toString())).getId();

                    pd.show();
                    new Connection2().execute("IMAGE_IDS");

                    s.setChecked(isChecked);
                }
            });

			// The listener is detached while the switch is set from the item's value, so binding
			// or recycling a row does not post a change. Only "1" counts as on.
			holder.toggle.setOnCheckedChangeListener(null);
			holder.toggle.setChecked(x.getValue().contentEquals("1"));
			holder.toggle.setOnCheckedChangeListener(listener);

            return vi;
        }

        /**
         * Caches the row's title and switch views so getView does not search the row again.
         */
        public class ViewHolder{
            MyTextView title;
            SwitchButton toggle;
        }

    }

}
