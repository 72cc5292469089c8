/*
 * Runs a profile screen: a list of menu rows loaded from a server, under a header with the current
 * user's picture, name and mail and two links. onCreate builds the views and starts Connection,
 * which fills results, part2 and part3 and then sets a new lazy adapter on the list. Switch rows
 * share one listener that records the switch and its state and starts Connection2 to save the
 * setting; Connection3 sends the text typed in the note dialog. Each task first reads APP.online
 * and only goes on when that body is "ONLINE". Outcomes appear in a status banner that net_error
 * slides in and then hides after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kyleduo.switchbutton.SwitchButton;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.CallCenter;
import cy.brirovex.gloriajeanscoffeesnc.QrKod;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Major;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.FiringHistory;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendMenu;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.Friends;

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

import tr.brirovex.classes.FriendMenuItem;
import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyApproveDialog;

public class Home extends AppCompatActivity {
    AppCompatActivity m_activity;
    /**
     * Replaced by a new instance each time Connection succeeds, so it always wraps the results
     * list from the latest load.
     */
    public lazy adapter;
    private ListView list;
    LinearLayout top_right,top_left;
    MyTextView tv_baslik,tv_mail,tv_name,tv_major,tv_friend;
    private TransparentProgressDialog pd;
    Dialog code_dialog;
    /**
     * Toggle code of the row whose switch changed, read from that row's FriendMenuItem and sent by
     * Connection2; a value of "1" makes Connection2 update the profile flag, and anything else
     * updates the chat flag.
     */
    public String selected_toggle_type;
    /**
     * Checked state the user picked; Connection2 sends it as "1" or "0" and restores the opposite
     * state when the request does not succeed.
     */
    protected boolean selection;
    SimpleDraweeView img;
    /**
     * Written by Connection on its background thread and read by row binding, by the switch
     * listeners and by the top-right button; it is null until the first load finishes.
     */
    ArrayList<FriendMenuItem> results;
    /**
     * Header texts from the last "row" element of the settings reply, shown in tv_major and
     * tv_friend.
     */
    public String part2,part3;
    /**
     * Menu entries of the settings reply, split on [##]; each entry is split again on [#] into one
     * FriendMenuItem.
     */
    public String [] part1;
    /**
     * Text of the note dialog; requestDialog clears it, and Connection3 sends it.
     */
    protected String note="";
    LinearLayout lay_status;
    ImageView img_status;
    /**
     * The row views last bound for the invoices entry and the order history entry, set in getView.
     */
    View first_target,second_target;
    /**
     * Switch whose request is in flight; Connection2 reads it after the reply to revert it or to
     * reattach the listener.
     */
    private SwitchButton selected_toggle;
    private CompoundButton.OnCheckedChangeListener listener;
    private TextView tv_status_baslik,tv_status_message;
     /**
      * True from the start of the show animation until the end of the hide animation; hideSetting
      * does nothing while it is false.
      */
     boolean show_status=false;
    /**
     * Decoded reply fields: sendPart1 decides Connection2's result, notePart1 decides
     * Connection3's result, and notePart2 is the message Connection3 shows.
     */
    public String sendPart1,notePart1,notePart2;

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any banner left from before the screen was paused, and resets the flag so
        // hideSetting will not animate a banner that is already gone.
        if(lay_status != null){
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        // Reads the header fields again from APP.main_user on every resume, so changes stored
        // there while another screen was open appear here.
        img.setImageURI(APP.main_user.getImage());
        tv_mail.setText(APP.main_user.email);
        tv_name.setText(APP.main_user.name+" "+APP.main_user.surname);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Created before anything else because onCreate shows it at once, and each task's
        // onPostExecute dismisses it.
        pd=new TransparentProgressDialog(m_activity,this.getString(R.string.s_bekleyiniz),true);
        setContentView(R.layout.z_profil_home);
        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {  @Override  public void onClick(View arg0) { finish(); } });
        top_right = (LinearLayout) findViewById(R.id.top_right);
        // Opens profile editing with the first row's name as title; the check keeps the button
        // inert until Connection has loaded at least one row.
        top_right.setOnClickListener(new View.OnClickListener() {  @Override  public void onClick(View arg0) { if (results != null && !results.isEmpty()) startActivity(new Intent(m_activity,ProfilUpdate.class).putExtra("title",results.get(0).getName())); } });
        tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(this.getString(R.string.s_profil_ayarlarim));
        list=(ListView)findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list_view));
        LayoutInflater inflater = LayoutInflater.from(m_activity);
        // The header is inflated without a parent and added through addHeaderView, so it scrolls
        // with the list and is not part of the adapter's data.
        View headerView = inflater.inflate(R.layout.z_head_row, null);
        tv_name = (MyTextView) headerView.findViewById(R.id.tv_name);
        tv_mail = (MyTextView) headerView.findViewById(R.id.tv_mail);
        img = (SimpleDraweeView) headerView.findViewById(R.id.img);
        tv_major = (MyTextView) headerView.findViewById(R.id.tv_major);
        tv_major.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {  startActivity(new Intent(m_activity,Major.class).putExtra("title",getString(R.string.s_major))) ;  } });
        tv_friend = (MyTextView) headerView.findViewById(R.id.tv_friend);
        tv_friend.setOnClickListener(new View.OnClickListener() {  @Override  public void onClick(View v) {  startActivity(new Intent(m_activity,Friends.class).putExtra("title",getString(R.string.s_arkadaslar))) ;  } });
        list.addHeaderView(headerView);
        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);
        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner hides it before the three-second timer does.
        lay_status.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { hideSetting();  } });
        img_status = (ImageView) findViewById(R.id.img_status);
        // Shared by every switch row. The switch's tag holds its row index, so a tag of "3" reads
        // the toggle code from results.get(3).
        listener = new CompoundButton.OnCheckedChangeListener() {  @Override  public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            SwitchButton btn = (SwitchButton)buttonView;
            selection =  isChecked;
            selected_toggle = btn;
            selected_toggle_type = results.get(Integer.parseInt(selected_toggle.getTag().toString())).getToggle();
            pd.show();
            new Connection2().execute("IMAGE_IDS");
            btn.setChecked(isChecked);
            // Detaches the listener until Connection2's onPostExecute attaches it again, so the
            // setChecked call that reverts a failed change there does not send a second request.
            selected_toggle.setOnCheckedChangeListener(null);
        } };
        // Stays on screen until Connection's onPostExecute dismisses it.
        pd.show();
        new Connection().execute("");
    }

    /**
     * Builds a full-screen note dialog with a transparent background; the back button and a tap
     * outside both cancel it.
     */
    protected void requestDialog(final String title) {
        note="";
        code_dialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
        code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_dailog_request);
        code_dialog.setCancelable(true);
        code_dialog.setCanceledOnTouchOutside(true);
        final ActionEditText et_message = (ActionEditText) code_dialog.findViewById(R.id.et_message);
        final LinearLayout  top_right= (LinearLayout) code_dialog.findViewById(R.id.top_right);
        final LinearLayout  top_left = (LinearLayout) code_dialog.findViewById(R.id.top_left);
        final MyTextView tv_baslik = (MyTextView) code_dialog.findViewById(R.id.tv_baslik);
        top_left.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View arg0) {  code_dialog.dismiss(); } });
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {  note=et_message.getText().toString();
                // Blank input, such as "   ", trims to length 0 and just closes the dialog.
                // Otherwise the dialog stays open while Connection3 runs, and that task closes it
                // only on success.
                if(note.trim().length()>0){
                    pd.show();
                    new Connection3().execute("");
                } else code_dialog.dismiss();
            }
        });
        tv_baslik.setText(title);
        code_dialog.show();
    }

    protected void hideSetting() {
        // Only hides a banner that showSetting has shown; the banner is disabled during the
        // animation so a tap cannot start a second hide.
        if(show_status){
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {  lay_status.setEnabled(false);lay_status.setClickable(false); }
                // show_status is cleared only when the animation ends, so a call made during the
                // animation passes the check and restarts it.
                @Override  public void onAnimationEnd(Animation animation) { show_status = false; lay_status.setVisibility(View.GONE);lay_status.setEnabled(true);lay_status.setClickable(true);
                }
                @Override  public void onAnimationRepeat(Animation animation) { } });
            lay_status.startAnimation(anim);
        }
    }

    protected void showSetting() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            // The banner becomes visible and show_status is set when the animation starts, so a
            // hideSetting call made soon after will act on it.
            @Override public void onAnimationStart(Animation animation) { lay_status.setVisibility(View.VISIBLE); show_status = true; lay_status.setClickable(false);lay_status.setEnabled(false); }
            @Override  public void onAnimationEnd(Animation animation) {  lay_status.setEnabled(true);lay_status.setClickable(true); }
            @Override  public void onAnimationRepeat(Animation animation) { } });
        lay_status.startAnimation(anim);
    }

    /**
     * header picks the banner style: 0 gives the success icon, color and title, 1 the error set,
     * and any other value the warning set; Connection3 passes 2 for that case.
     */
    public void net_error(int header,String message) {
        if(header==0){
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if(header==1){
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
        // Each call posts its own hide after 3000 ms on the thread that made the call; the
        // onPostExecute callers run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { hideSetting(); }
        }, 3000);
    }


    /**
     * Adapter over the menu rows. It keeps the list it was given, so the rows it shows are the
     * results list from the load that created it.
     */
    public class lazy extends BaseAdapter {
        private ArrayList<FriendMenuItem> data;
        private LayoutInflater inflater=null;

        public lazy(ArrayList<FriendMenuItem> d) {
            data=d;
            inflater = LayoutInflater.from(m_activity);
        }
        public int getCount() {
            return data.size();
        }
        public FriendMenuItem getItem(int position) {
            return data.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getViewTypeCount() {
            // Two layouts are used, so the list recycles a view only into rows that use the same
            // layout.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            // Type "1" maps to view type 0 (_c_item_home); every other type maps to 1
            // (_c_item_home2). This matches the layout choice in getView.
            return data.get(position).getType().contentEquals("1") ? 0 : 1;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FriendMenuItem item = data.get(position);
            if (convertView == null){
                if (item.getType().contentEquals("1")) {
                    convertView = inflater.inflate(R.layout._c_item_home, null);
                } else {
                    convertView = inflater.inflate(R.layout._c_item_home2, null);
                }
                // The tag is set only when a view is first inflated, so a recycled view keeps the
                // position it was created for.
                convertView.setTag(""+position);
            }
            final MyTextView badge=(MyTextView)convertView.findViewById(R.id.badge);
            final MyTextView title=(MyTextView)convertView.findViewById(R.id.title);
            final SimpleDraweeView img=(SimpleDraweeView)convertView.findViewById(R.id.img);
            final SwitchButton toggle=(SwitchButton)convertView.findViewById(R.id.toggle);
            title.setText(item.getName());
            badge.setText(item.getBadge());
            // A badge of "0" or less hides the badge view; any positive count shows it.
            if (Integer.parseInt(item.getBadge()) > 0) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
            // Reads from results at the same position, which here is the list this adapter holds.
            img.setImageURI(results.get(position).getImage());
            // Only type "2" rows get switch handling. The position is stored as a string tag that
            // the listeners parse back into a results index.
            if (item.getType().contentEquals("2")) {
                toggle.setTag(""+position);
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        SwitchButton btn = (SwitchButton) v;
                        // The change listener has already sent this switch's request.
                        if (btn == selected_toggle) return;
                        // Repeats the change listener's steps for a tap on a switch whose change
                        // the listener did not handle, using the switch's current checked state as
                        // the selection.
                        boolean tl = btn.isChecked();
                        selection = tl;
                        selected_toggle = btn;
                        selected_toggle_type = results.get(Integer.parseInt(selected_toggle.getTag().toString())).getToggle();
                        pd.show();
                        new Connection2().execute("IMAGE_IDS");
                        btn.setChecked(tl);
                    }
                });
                // The shared listener is attached on every bind, including when a row view is
                // reused.
                toggle.setOnCheckedChangeListener(listener);
            }
            // Dispatches on the row's prep text with contains, checked in the order written, so
            // the first code found in the text decides the target screen.
            convertView.setOnClickListener( new View.OnClickListener() {  @Override  public void onClick(View arg0) {
                if (item.getPrep().contains("SEGUEFORINVOCESVIEW")) {
                    startActivity(new Intent(m_activity,Invoices.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("SEGEUFORFRIENDSETTINGSVIEW")) {
                    startActivity(new Intent(m_activity,FriendMenu.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("PRESENTFORFFIRINGHISTORYVIEW")) {
                    startActivity(new Intent(m_activity,FiringHistory.class));
                } else if (item.getPrep().contains("PRESENTFORQRCODEVIEW")) {
                    startActivity(new Intent(m_activity,QrKod.class));
                } else if (item.getPrep().contains("PRESENTFORPROFILESETTINSVIEW")) {
                    startActivity(new Intent(m_activity,ProfilUpdate.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("SEGUEFORNOTIFICATIONSETTINGSVIEW")) {
                    startActivity(new Intent(m_activity,NotificationSettings.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("SEGUEFORCHECKINHISTORYVIEW")) {
                    startActivity(new Intent(m_activity,CheckInHistory.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("SEGUEFORORDERHISTORY")) {
                    startActivity(new Intent(m_activity,OrderHistory.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("SEGUEFORUSERAGREEMENTSVIEW")) {
                    startActivity(new Intent(m_activity,UserGuide.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("PRESENTFORADDINGNOTEVIEW")) {
                    startActivity(new Intent(m_activity,CallCenter.class));
                } else if (item.getPrep().contains("SEGUEFORHELPINGVIEW")) {
                    startActivity(new Intent(m_activity,Help.class).putExtra("title",item.getName()));
                } else if (item.getPrep().contains("PASSTODEVICESETTINGSVIEW")) {
                    // Opens the system details page for APP.package_name; when no activity handles
                    // that, the general app management list opens instead.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + APP.package_name));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                    }
                } else if (item.getPrep().contains("TOSIGNOUTFROMAPP")) {
                    // Sign-out asks for confirmation first; the cancel button only closes the
                    // dialog.
                    final MyApproveDialog alert = new MyApproveDialog(m_activity,0,getString(R.string.s_hesap_cikis), getString(R.string.s_hesap_cikis_aciklama),getString(R.string.s_cikis) , getString(R.string.s_vazgec),true);
                    alert.setNegativeClicl(new View.OnClickListener() { @Override public void onClick(View v) { alert.dismiss(); }});
                    alert.setPositiveClicl(new View.OnClickListener() {  @Override public void onClick(View v) {
                        alert.dismiss();
                        // Clears the in-memory user and the stored "USER" entry and commits it
                        // before this screen closes and the login screen opens.
                        APP.main_user = null;
                        APP.e.putString("USER", null);
                        APP.e.commit();
                        finish();
                        startActivity(new Intent(m_activity, NewLogin.class));
                    }
                    } );
                    alert.show();
                }
            }
            });
            // Records the bound view for these two prep codes; a later bind of the same row
            // replaces it.
            if (item.getPrep().contains("SEGUEFORINVOCESVIEW")) {
                first_target = convertView;
            } else if (item.getPrep().contains("SEGUEFORORDERHISTORY")) {
                second_target = convertView;
            }
            return convertView;
        }
    }

    /**
     * Loads the menu rows and header texts in the background; the result string is "true" only
     * when the whole load finished.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... param) {
            String success = "false";
            try {
                HttpURLConnection conn;
                String url = APP.online;
                URL url_ = new URL(url);
                conn = (HttpURLConnection)url_.openConnection();
                // Waits at most 15 seconds to connect and 10 seconds between reads; a timeout
                // throws, and the catch below then leaves the result at "false".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader rd;
                String line="", allText="";
                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // Lines are joined without separators, so a body of "ONLINE" followed by a line
                // break still equals "ONLINE".
                while ((line = rd.readLine()) != null)
                    allText += line;
                rd.close(); conn.disconnect();

                // the service is only called when the status check answers "ONLINE"
                if(allText.contentEquals("ONLINE")){
                String serviceUrl = APP.path + "/account_panel/get_profile_settings_data_list.php";
                XMLParser parser = new XMLParser();
                NodeList nl = null;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Sends "0" as the user id when no user is set. Every value passes through
                // APP.base64Encode before it is posted.
                params.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                params.add(new BasicNameValuePair("param2",APP.base64Encode(APP.language_id)));
                params.add(new BasicNameValuePair("param3",APP.base64Encode("A")));
                String xml = APP.post2(params,serviceUrl);
                // A null reply or the literal "fail" ends the task as "false".
                if (xml == null ||xml.contentEquals("fail") ) { return success; }
                // Drops the text through the first '>', so a reply that starts with "<?xml ...?>"
                // is parsed from the next tag on. With no '>', indexOf gives -1 and the whole text
                // is kept.
                xml = xml.substring(xml.indexOf(">")+1);
                Document doc = parser.getDomElement(xml);
                // A new list is built on each load and replaces the one the old adapter holds.
                results=new ArrayList<FriendMenuItem>();
                if(doc != null){
                    nl = doc.getElementsByTagName("row");
                }
                // Each row overwrites part1, part2 and part3, so the values of the last row are
                // the ones kept.
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                    part2 = APP.base64Decode(parser.getValue(e, "part2"));
                    part3 = APP.base64Decode(parser.getValue(e, "part3"));
                    }
                // menu entries are separated by [##], their fields by [#]
                if (!part1[0].contentEquals("")) {
                    for (int i = 0; i < part1.length; i++) {
                            String [] temp = part1[i].split("\\[#\\]");
                        // Missing trailing fields become "": the entry "a[#]b" gives {"a","b"},
                        // and the other five constructor arguments are "".
                        FriendMenuItem item=new FriendMenuItem(temp.length > 0 ? temp[0] : "", temp.length > 1 ? temp[1] : "", temp.length > 2 ? temp[2] : "", temp.length > 3 ? temp[3] : "", temp.length > 4 ? temp[4] : "", temp.length > 5 ? temp[5] : "", temp.length > 6 ? temp[6] : "");
                            results.add(item);
                        }
                    }
                success = "true";
                }
            } catch (Exception e) {  }
            return success;
        }

        /**
         * Runs on the main thread, which is why it is the only place the fetched data is put into
         * views.
         */
        @Override protected void onPostExecute(String result) {
            if (pd != null) { pd.dismiss();   }
            if (result.contentEquals("true")) {
                tv_major.setText(part2);
                tv_friend.setText(part3);
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                net_error(1,m_activity.getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }


    /**
     * Saves one switch setting; the result is "true" when the reply's part1 is "OK", "no" for any
     * other reply, and "false" when the request does not finish.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
      protected String doInBackground(String... param) {
          String success = "false";
          try {
              HttpURLConnection conn;
              String url = APP.online;
              URL url_ = new URL(url);
              conn = (HttpURLConnection)url_.openConnection();
              conn.setReadTimeout(10000);
              conn.setConnectTimeout(15000);
              conn.setRequestMethod("GET");
              conn.setDoInput(true);
              conn.connect();
              InputStream is = conn.getInputStream();
              BufferedReader rd;
              String line="", allText="";
              rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
              while ((line = rd.readLine()) != null)
                  allText += line;
              rd.close(); conn.disconnect();

              if(allText.contentEquals("ONLINE")){
              String serviceUrl = APP.path + "/friendship_services/send_close_setting_request.php";
              XMLParser parser = new XMLParser();
              NodeList nl = null;
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              // Posts the user id, the toggle code, the new state as "1" or "0", the constant "A",
              // and the language id, each passed through APP.base64Encode.
              params.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
              params.add(new BasicNameValuePair("param2",APP.base64Encode(selected_toggle_type)));
              params.add(new BasicNameValuePair("param3",APP.base64Encode(selection ? "1" : "0")));
              params.add(new BasicNameValuePair("param4",APP.base64Encode("A")));
              params.add(new BasicNameValuePair("param5",APP.base64Encode(APP.language_id)));
              String xml = APP.post2(params,serviceUrl);
              if (xml == null ||xml.contentEquals("fail") ) { return success; }
              xml = xml.substring(xml.indexOf(">")+1);
              Document doc = parser.getDomElement(xml);
              if(doc != null){
                  nl = doc.getElementsByTagName("row");
              }
              // Starts empty, so a reply without rows gives "no" instead of "true".
              sendPart1 = "";
              for (int i = 0; i < nl.getLength(); i++) {
                  Element e = (Element) nl.item(i);
                  sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                  }
              if (sendPart1.contentEquals("OK")) {
                  success ="true";
              } else {
                  success ="no";
              }
              }
          } catch (Exception e) { }
          return success;
      }

      /**
       * On "true" the new state is copied into APP.main_user; on "no" and "false" the switch goes
       * back to its previous state and an error is shown.
       */
      @Override protected void onPostExecute(String result) {
          if (pd != null) { pd.dismiss();   }
          if (result.contentEquals("true")) {
              if (selected_toggle_type.contentEquals("1")) {
                  APP.main_user.setProfile(selection ? "1" : "0");
              } else {
                  APP.main_user.setChat(selection ? "1" : "0");
              }
              selected_toggle.setOnCheckedChangeListener(listener);
          } else { selected_toggle.setChecked(!selection);
              net_error(1,m_activity.getResources().getString(R.string.s_tekrar_deneyiniz));
              selected_toggle.setOnCheckedChangeListener(listener);
          }
      }
}


    /**
     * Sends the dialog's note; the server's part2 text is the message shown for both the "OK"
     * reply and any other reply.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... param) {
            String success = "false";
            try {
                HttpURLConnection conn;
                String url = APP.online;
                URL url_ = new URL(url);
                conn = (HttpURLConnection)url_.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader rd;
                String line="", allText="";
                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = rd.readLine()) != null)
                    allText += line;
                rd.close(); conn.disconnect();

                if(allText.contentEquals("ONLINE")){
                String serviceUrl = APP.path + "/send_note.php";
                XMLParser parser = new XMLParser();
                NodeList nl = null;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The parameters are matched by name, so param4 being added before param3 does not
                // change what the server receives.
                params.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
                params.add(new BasicNameValuePair("param2",APP.base64Encode(note)));
                params.add(new BasicNameValuePair("param4",APP.base64Encode( "A")));
                params.add(new BasicNameValuePair("param3",APP.base64Encode(APP.language_id)));
                String xml = APP.post2(params,serviceUrl);
                if (xml == null ||xml.contentEquals("fail") ) { return success; }
                xml = xml.substring(xml.indexOf(">") +1 );
                Document doc = parser.getDomElement(xml);
                if(doc != null){
                    nl = doc.getElementsByTagName("row");
                }
                // Reset before parsing so values from an earlier send are not reused.
                notePart1 = null;
                notePart2 = null;
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    notePart1 = APP.base64Decode(parser.getValue(e, "part1"));
                    notePart2 = APP.base64Decode(parser.getValue(e, "part2"));
                    }
                if (notePart1.contentEquals("OK")) {
                    success ="true";
                } else {
                    success ="no";
                }
                }
            } catch (Exception e) {  }
            return success;
        }

        @Override protected void onPostExecute(String result) {
            if (pd != null) { pd.dismiss();   }
            // Success closes the dialog and shows the server's text as a success banner. "no"
            // keeps the dialog open with that text as a warning, and any failure keeps it open
            // with the retry message.
            if (result.contentEquals("true")) {
                code_dialog.dismiss();
                net_error(0,notePart2);
            } else if (result.contentEquals("no")){
                net_error(2,notePart2);
            } else{
                net_error(1,m_activity.getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
