/*
 * Shows the user's nearest branches for a quick order. Once a location is available, it checks a
 * server status URL, posts the coordinates to a branches endpoint, and fills a list whose header
 * holds a map and the selected branch. The AsyncTask Connection fills the shared results, part1
 * and part2 fields on a background thread. Its onPostExecute then does one of three things: builds
 * the header and adapter, hands a server message to BluredMessageMenu2 and closes, or shows a red
 * status banner through net_error. Tapping a row calls updateHead, which pins that branch on the
 * map, and tv_done opens QuickOrderProducts with the selected branch. updateHead depends on mMap
 * and the header views, which are set only once the map is ready.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.quickorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.BranchesItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.WorkaroundMapFragment;
import tr.brirovex.extras.XMLParser;

public class QuickOrderBranch extends FragmentActivity {

    private ListView list;
    /**
     * Created once the branch list has loaded; it wraps the same results list, so rows follow its
     * order.
     */
    private lazy adapter;
    /**
     * Shown while branches load and hidden once the list is ready; lay2 is handled the opposite
     * way.
     */
    private LinearLayout lay1;
    private RelativeLayout lay2;

    Activity m_activity;
    LinearLayout top_left;

    /**
     * Measured height of the list header, used as the top margin of temp_view.
     */
    protected int head_height;

    public GoogleMap mMap;
    public MyTextView name,adres,tv_done;
    public LinearLayout lay_head;
    /**
     * Branches in server order. Connection writes them on its background thread, and the UI thread
     * reads them after onPostExecute. Index 0 is the first record returned.
     */
    public ArrayList<BranchesItem> results;

    /**
     * Decoded part2 of the last parsed row. A non-empty value is a server message, which
     * Connection reports as "error" and passes to BluredMessageMenu2.
     */
    public String part2;
    /**
     * Decoded part1 of the last parsed row, split on "[##]" into one entry per branch record.
     */
    public String[] part1;
    public View temp_view;
    /**
     * The last row view built by the adapter for position 0.
     */
    public View first_target;

    GPSTracker gps;
    /**
     * Index into results of the branch shown in the header; tv_done sends this branch onward.
     */
    private int selected_pos;
    /**
     * True while the status banner is shown or appearing; hideSetting does nothing while it is
     * false.
     */
    boolean show_status = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_activity = this;
        this.setContentView(R.layout.z_quick_order_branch);

        lay1 = (LinearLayout)findViewById(R.id.lay1);
        lay2 = (RelativeLayout)findViewById(R.id.lay2);
        temp_view = (View)findViewById(R.id.temp_view);

        top_left = (LinearLayout)findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        list = (ListView)findViewById(R.id.list);
        // Position 0 is the map header added in setHeadRow, so branch rows start at 1 and position
        // 1 maps to results index 0. The list then scrolls back up so the updated header is
        // visible.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(position>0){
                    updateHead(position-1);
                    list.smoothScrollToPosition(0);
                }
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

            // The same tracker later supplies the coordinates that Connection sends. Without a
            // location no request is made, and only the settings dialog appears.
            gps = new GPSTracker(m_activity);

            if(gps.canGetLocation()){

                // lay1 stays up as the loading view until onPostExecute swaps it for lay2.
                lay1.setVisibility(View.VISIBLE);
                lay2.setVisibility(View.GONE);


                Connection connection = new Connection();
                connection.execute("IMAGE_IDS");


            }else{
                settingsAlert();
            }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops any status banner at once on returning to this screen. Clearing show_status also
        // turns a still-pending hideSetting into a no-op.
        if(lay_status!=null){
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }

    }

    /**
     * Asks the user to turn on location: one button only dismisses, the other opens the system
     * location settings. The dialog closes with Back but not with a tap outside it.
     */
    private void settingsAlert() {

        final Dialog callDialog;
        callDialog = new Dialog(m_activity);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this order must stay.
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(R.layout.z_dialog_selection);
        callDialog.setCancelable(true);
        callDialog.setCanceledOnTouchOutside(false);

        TextView cancel = (TextView) callDialog.findViewById(R.id.tv_cancel);
        cancel.setText(getString(R.string.s_vazgec));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDialog.dismiss();
            }
        });

        TextView call = (TextView) callDialog.findViewById(R.id.tv_call);
        call.setText(getString(R.string.s_ayarlara_git));
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                m_activity.startActivity(intent);
            }
        });

        ((TextView)callDialog.findViewById(R.id.txt_no)).setText(getString(R.string.s_konum_aciklama));

        callDialog.show();
    }

    /**
     * List adapter over the branches passed in. Each row shows a name and detail, and its lay_path
     * button starts navigation to that branch.
     */
    public class lazy extends BaseAdapter {

        private ArrayList<BranchesItem> data;
        private LayoutInflater inflater=null;

        public lazy(ArrayList<BranchesItem> branches_list) {

            this.data = branches_list;
            inflater = LayoutInflater.from(m_activity);

        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public BranchesItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift whenever the list contents change.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            convertView = inflater.inflate(R.layout.z_row_quick_order_branch, null);
            holder = new ViewHolder();
            holder.name = (MyTextView) convertView.findViewById(R.id.name);
            holder.adres = (MyTextView) convertView.findViewById(R.id.adres);
            holder.lay_path = (LinearLayout) convertView.findViewById(R.id.lay_path);

            holder.name.setText(data.get(position).getName());

            holder.adres.setText(data.get(position).getDetail());

            holder.lay_path.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double lat = Double.parseDouble(data.get(position).getLat());
                    double lng = Double.parseDouble(data.get(position).getLng());
                    String format = "http://maps.google.com/maps?daddr=%f,%f (%s)";
                    // Locale.ENGLISH keeps '.' as the decimal separator whatever the device
                    // locale. With lat 35.1234 and lng 33.5, %f gives six decimals:
                    // daddr=35.123400,33.500000, followed by the app name in parentheses as the
                    // label.
                    String uri = String.format(Locale.ENGLISH, format, lat, lng,
                            getString(R.string.app_name));
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    // Targets the Maps app's activity directly; if that app is absent, the catch
                    // below retries without a target.
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Google Maps app missing: fall back to any handler for the URI
                        try {
                            Intent unrestrictedIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(m_activity, "Google Haritalar yüklü değil...",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Records the row built for the first branch; getView can run for position 0 more than
            // once, and the last call wins.
            if(position==0){
                first_target = convertView;
            }

            return convertView;
        }

        public class ViewHolder {
            MyTextView name;
            MyTextView adres;
            LinearLayout lay_path;

        }

    }

    /**
     * Fills the default info window frame: because getInfoWindow returns null, Maps calls
     * getInfoContents. One inflated view is reused for every marker.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter(){
            myContentsView = getLayoutInflater().inflate(R.layout.n_layout_map_row, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            MyTextView tvTitle = ((MyTextView)myContentsView.findViewById(R.id.title));
            MyTextView tvSnippet = ((MyTextView)myContentsView.findViewById(R.id.detail));

            // This relies on the snippet being built in updateHead as "name#detail". The limit of
            // 2 keeps an empty detail and a '#' inside the detail; a '#' inside the name still
            // moves the split.
            String[] name_body = marker.getSnippet().split("#", 2);

            tvTitle.setText(name_body[0]);
            tvSnippet.setText(name_body[1]);

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    }

    /**
     * Shows results[pos] in the header and moves the map to it. It needs mMap, name and adres,
     * which are set in onMapReady, and pos must be a valid index into results.
     */
    public void updateHead(final int pos){

        selected_pos = pos;

        BranchesItem branchesItem = results.get(pos);

        name.setText(branchesItem.getName());
        adres.setText(branchesItem.getDetail());

        // Removes the previous branch's pin so only the selected branch is marked.
        mMap.clear();

        LatLng pinLatLng;

        pinLatLng = new LatLng(Double.parseDouble(branchesItem.getLat()), Double.parseDouble(branchesItem.getLng()));

        Bitmap bmp = null;
        try {

            // get() blocks the calling thread, the UI thread for both callers, until Ion has the
            // image. If loading is interrupted or fails, the catches skip the pin and camera move,
            // but the header text and the cleared map remain.
            bmp = Ion.with(m_activity).load(branchesItem.getImage()).asBitmap().get();

            BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, (int)getResources().getDimension(R.dimen.dp40), (int)getResources().getDimension(R.dimen.dp40), false));

            mMap.addMarker(new MarkerOptions().snippet(branchesItem.getName()+"#"+branchesItem.getDetail()).position(pinLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_branch_pin)));

            // Animates the camera to centre on the pin at zoom level 14.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pinLatLng, 14.0f));

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Reinstalled on every call, including calls where the pin could not be added.
        mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

    }

    /**
     * Loads branches off the UI thread and returns a status string. "true" means parsing finished,
     * and "error" means part2 holds a message. "hata" means a failed or unusable reply, and "bos"
     * means the status URL did not answer "ONLINE". "false" means an exception was thrown.
     */
    private class Connection extends AsyncTask<String, Void, String> {

        /**
         * Header view, inflated at most once per task by setHeadRow.
         */
        View head = null;

        @Override
        protected String doInBackground(String... param) {

            try {

                URL url = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A 10 s read timeout and a 15 s connect timeout; a timeout throws, and the task
                // returns "false".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                InputStream stream = conn.getInputStream();

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine drops line breaks, so a reply of "ONLINE" followed by a newline still
                // matches below.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                streamReader.close();
                conn.disconnect();

                String result = responseStrBuilder.toString();

                if (result.contentEquals("ONLINE")){


                    XMLParser parser = new XMLParser();

                    // A fresh list replaces any earlier one before parsing begins.
                    results = new ArrayList<BranchesItem>();

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    double lat,lng;
                    lat = gps.getLatitude();
                    lng = gps.getLongitude();
                    // Every value is sent base64-encoded through APP. param1 is the signed-in
                    // user's id, or "0" when there is no user.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(""+lat)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(""+lng)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode("A")));
                    String res = APP.post2(nameValuePairs, APP.path + "/cart_controls/get_nearest_branches_data_list.php");

                    if(res==null || res.contentEquals("fail")){
                        return "hata";
                    }

                    // Drops everything up to and including the first '>' before DOM parsing. With
                    // no '>' at all, indexOf gives -1 and the whole reply is kept.
                    res = res.substring(res.indexOf(">")+1);

                    Document document = parser.getDomElement(res);
                    NodeList nodeList = document.getElementsByTagName("row");
                    if (nodeList != null) {
                        // Each row overwrites part1 and part2, so only the last row counts. With
                        // zero rows, part2 keeps its previous value (null on the first run), and
                        // the contentEquals below then throws into the catch, giving "false".
                        for (int temp = 0; temp < nodeList.getLength(); temp++) {
                            Element e = (Element) nodeList.item(temp);

                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                            part2 = APP.base64Decode(parser.getValue(e, "part2"));

                        }
                    }else{
                        return "hata";
                    }

                    // A non-empty part2 takes precedence over any branch data in part1.
                    if(!part2.contentEquals("")){
                        return "error";
                    }else
                    if(!part1[0].contentEquals("")){
                        for(int i = 0;i<part1.length;i++){

                            String[] element = part1[i].split("\\[#\\]");

                            // Records hold up to nine fields separated by "[#]", and any missing
                            // field becomes "". For "a[#]b[#]c" the length is 3, so fields 0 to 2
                            // are filled and the rest are empty. The constructor receives fields 6
                            // and 7 before fields 4 and 5.
                            BranchesItem branchesItem = new BranchesItem(element.length>0?element[0]:"", element.length>1?element[1]:"", element.length>2?element[2]:"", element.length>3?element[3]:"", element.length>6?element[6]:"", element.length>7?element[7]:"", element.length>4?element[4]:"", element.length>5?element[5]:"", element.length>8?element[8]:"");

                            results.add(branchesItem);

                        }
                    }


                    return "true";

                }else{

                    return "bos";

                }


            } catch (Exception e) {

            }
            return "false";
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            if(result.contentEquals("true")){

                final Handler handler = new Handler();
                // Waits 1.5 s before swapping the loading view for the list.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // The header is started first, but addHeaderView runs only once the map is
                        // ready, while setAdapter follows right away.
                        setHeadRow();

                        lay1.setVisibility(View.GONE);
                        lay2.setVisibility(View.VISIBLE);

                        adapter=new lazy(results);
                        list.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                    }

                }, 1500);

            }else if(result.contentEquals("error")){


                try {
                    // Blurs the current screen, then opens BluredMessageMenu2 with the server
                    // message from part2 and the quick-order title as caller.
                    BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                        @Override
                        public void onBlurComplete() {

                            final Intent intent = new Intent(m_activity, BluredMessageMenu2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("item", part2);
                            intent.putExtra("caller", getString(R.string.s_hizli_siparis));
                            m_activity.startActivity(intent);
                            overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);

                        }
                    });
                } catch (Exception e) {
                }

                // Called right after starting the blur rather than from its callback, so this
                // screen closes whether or not the message screen opens.
                finish();

            }else{

                // Every other status ("hata", "bos" or "false") shows the error banner with the
                // s_tekrar_deneyiniz string.
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));

            }


        }

        /**
         * Inflates the header once, then waits for the map; all header wiring and the first
         * updateHead call happen inside onMapReady.
         */
        protected void setHeadRow(){

            if(head == null){
                head = LayoutInflater.from(m_activity).inflate(R.layout.z_quick_order_branch_head_row, null);

                // The map fragment is looked up in the activity layout, not inside head.
                final WorkaroundMapFragment supportMapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_map);

                supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        mMap = googleMap;

                        mMap.getUiSettings().setZoomControlsEnabled(false);

                        lay_head = (LinearLayout) head.findViewById(R.id.lay_head);

                        name = (MyTextView) head.findViewById(R.id.name);
                        adres = (MyTextView) head.findViewById(R.id.adres);
                        tv_done = (MyTextView) head.findViewById(R.id.tv_done);
                        tv_done.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The empty check keeps an empty result set away from results.get.
                                // Otherwise, selected_pos picks the branch currently shown in the
                                // header.
                                if (!results.isEmpty()) startActivity(new Intent(m_activity, QuickOrderProducts.class).putExtra("item", results.get(selected_pos)));

                            }
                        });

                        // content is laid out
                        head.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so that the measurement and margin change happen
                                // once, not on every layout pass.
                                head.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                head_height = head.getMeasuredHeight();

                                RelativeLayout.LayoutParams params_action_bar = (RelativeLayout.LayoutParams) temp_view.getLayoutParams();
                                // Pushes temp_view down by the header's height; for example, a
                                // measured 300 px header gives a 300 px top margin.
                                params_action_bar.setMargins(0, head_height, 0, 0);
                                temp_view.setLayoutParams(params_action_bar);
                            }
                        });
                        // Once added, the header takes list position 0, which the item click
                        // handler relies on.
                        list.addHeaderView(head);

                Animation anim = AnimationUtils.loadAnimation(m_activity, R.anim.pulse);

                tv_done.startAnimation(anim);

                        // Shows the first branch, which is the nearest one given the coordinates
                        // sent, as soon as the map is ready, when there is one.
                        if (!results.isEmpty()) updateHead(0);

                    }
                });
            }

        }

    }

    /**
     * Hides the banner with the grow_from_top animation. Taps are ignored while it runs, and
     * show_status drops only when the animation ends.
     */
    protected void hideSetting(){

        if(show_status){

            Animation myFadeInAnimation = AnimationUtils.loadAnimation(QuickOrderBranch.this, R.anim.grow_from_top);
            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(myFadeInAnimation);

        }

    }
    /**
     * Shows the banner with grow_from_bottom. Visibility and show_status are set at animation
     * start, and taps stay disabled until it ends, so the banner can't be dismissed mid-animation.
     */
    protected void showSetting(){

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(QuickOrderBranch.this, R.anim.grow_from_bottom);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        lay_status.startAnimation(myFadeInAnimation);

    }


    /**
     * Status banner views, found in onCreate and filled in by net_error.
     */
    LinearLayout lay_status;
    private TextView tv_status_baslik;
    private TextView tv_status_message;
    ImageView img_status;

    /**
     * report_type 0 selects the success look, 1 the error look, and any other value the warning
     * look. The banner shows at once and hides after 3000 ms. If a tap already hid it, show_status
     * is false and the delayed hideSetting does nothing.
     */
    public void net_error(int report_type, String message){

        if(report_type==0){

            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));

        }else if(report_type==1){
            img_status.setImageResource(R.drawable.s_error);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
            tv_status_baslik.setText(getString(R.string.s_hata));
        }else{
            img_status.setImageResource(R.drawable.s_warning);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
            tv_status_baslik.setText(getString(R.string.s_uyari));
        }

        tv_status_message.setText(message);

        showSetting();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                hideSetting();
            }
        }, 3000);

    }


}
