/*
 * Shows the signed-in user's promotions in two tabs, active and passive, and lets the user scan a
 * QR code or ask for a usage code. Each server exchange runs in an AsyncTask that first does a GET
 * to APP.online and continues only when the body is exactly "ONLINE". After that it posts
 * base64-encoded parameters and parses the XML reply's "row" elements, keeping the results in
 * activity fields. onResume starts Connection, whose result fills the list through fillComponents
 * and the lazy adapter. A show tap starts Connection2, and a scan result from DecoderActivity
 * starts Connection3. Outcomes appear in a sliding status banner that hides itself, driven by
 * net_error.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.Gift;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.PromotionItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.QRCodeEncoder;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PromotionMyProms extends Activity
{
    LinearLayout lay_status, radio1, radio2;
    ImageView img_status;
    private TextView tv_status_baslik, tv_status_message;
    MyTextView tv_radio1, tv_radio2;
    Activity m_activity;
    ListView list;
    /**
     * Parsed promotions for the two tabs. Connection replaces both lists with new instances before
     * parsing, so an adapter built earlier keeps pointing at the old lists until fillComponents
     * runs again.
     */
    ArrayList<PromotionItem> active = new ArrayList<PromotionItem>(), passive = new ArrayList<PromotionItem>();
    /**
     * Tab index: 0 shows active and the show button, any other value shows passive. The row click
     * handlers read it when the row is bound, not when it is clicked.
     */
    int selection=0;
    private lazy adapter;
    private String returnCode;
    /**
     * Record strings from the last Connection reply, split on "[##]". They are only reassigned
     * when a row element arrives.
     */
    public String[] part1,part2;
    /**
     * Decoded fields of the last scan-check row. qrPart1 equal to "OK" means accepted, qrPart2 is
     * the message shown to the user, qrPart3 equal to "YES" leads to the Gift screen, and qrPart4
     * is passed to that screen.
     */
    public String qrPart1,qrPart2,qrPart3,qrPart4;
    Handler handler;
    private TransparentProgressDialog pd;
    LinearLayout top_left,top_right;
    /**
     * Id of the promotion whose show button was tapped. It is set just before Connection2 starts
     * and read in that task's background thread.
     */
    String request_id;
    /**
     * First part of the last set_promotion_usage_code reply. When it is non-empty it is passed to
     * BluredMessageMenu2 as the "item" extra.
     */
    public String showPart1;
    /**
     * True while the status banner is visible or sliding in. hideSetting animates only when this
     * is set, and the flag is cleared when the hide animation ends.
     */
    boolean show_status = false;
    /**
     * Request code for the scanner started from top_right. onActivityResult acts only on this code
     * together with RESULT_OK.
     */
    protected final int CHECK_REQUEST_CODE = 150;
    /**
     * Wi-Fi details sent as param7 to param9 when the list loads. onResume overwrites them only
     * while connected with a completed handshake, so otherwise the previous values, initially
     * empty, are sent.
     */
    private String wifi_ssid = "";
    private String wifi_bssid = "";
    private String wifi_ssiddata = "";
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_prom_gift);

        // Built once and reused by every request. Each task shows it before starting and dismisses
        // it in its completion path.
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        radio1 = (LinearLayout) findViewById(R.id.radio1);
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // Tab clicks only rebuild the adapter from the lists already loaded. They make no
                // network call.
                selection = 0;
                fillComponents();
            }
        });

        radio2 = (LinearLayout) findViewById(R.id.radio2);
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                selection = 1;
                fillComponents();
            }
        });

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                finish();
            }
        });

        top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // The scan result comes back through onActivityResult under CHECK_REQUEST_CODE.
                Intent decodeIntent = new Intent(m_activity, DecoderActivity.class);
                startActivityForResult(decodeIntent, CHECK_REQUEST_CODE);
            }
        });

        list = (ListView) findViewById(R.id.list);
        // Lets the list show the empty view when the selected tab has no items, including before
        // the first load finishes.
        list.setEmptyView(findViewById(R.id.empty_list_view));
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });

        tv_radio1 = (MyTextView) findViewById(R.id.tv_radio1);
        tv_radio2 = (MyTextView) findViewById(R.id.tv_radio2);

        tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView) findViewById(R.id.tv_status_message);

        lay_status = (LinearLayout) findViewById(R.id.lay_status);
        // Tapping the banner hides it early. The pending auto-hide from net_error then finds
        // show_status false and does nothing.
        lay_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                hideSetting();
            }
        });
        img_status = (ImageView) findViewById(R.id.img_status);
    }

    @Override protected void onResume()
    {
        super.onResume();
        // Every resume hides the banner at once without animating, resets to the active tab and
        // reloads from the server. Returning from the scanner or a detail screen therefore always
        // refreshes both lists.
        if (lay_status != null)
        {
            show_status = false;
            lay_status.setVisibility(View.GONE);
        }
        selection = 0;
        if (checkWifiOnAndConnected()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // COMPLETED means the Wi-Fi handshake has finished, so the SSID and BSSID describe the
            // current access point rather than one still being joined.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                wifi_ssid = wifiInfo.getSSID();
                wifi_bssid = wifiInfo.getBSSID();
                wifi_ssiddata = wifiInfo.getMacAddress();
            }
        }
        pd.show();
        new Connection().execute("");
    }



    /**
     * Builds a new adapter for whichever list selection picks, active for 0 and passive otherwise.
     * Until a Connection has succeeded, both lists are empty.
     */
    public void fillComponents ()
    {
        // A new adapter is created on every tab switch instead of swapping data, so getView always
        // works on the list that matches the current selection.
        adapter = null;
        if (selection == 0)
        {
            radio1.setSelected(true);
            radio2.setSelected(false);
            adapter = new lazy(active);
        }
        else
        {
            radio1.setSelected(false);
            radio2.setSelected(true);
            adapter = new lazy(passive);
        }

        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * List adapter over one list of PromotionItem. Each row shows the item's texts, a 1-based
     * number, a QR image of its code and a show button. The row's enabled state and its clicks
     * depend on the item's activation status.
     */
    public class lazy extends BaseAdapter
    {
        private LayoutInflater inflater = null;
        private ArrayList<PromotionItem> data ;
        public lazy (ArrayList<PromotionItem> home)
        {
            data = home;
            inflater = (LayoutInflater) LayoutInflater.from(m_activity);
        }
        public int getCount()
        {
            // The list is held by reference, not copied. If Connection later assigns new lists to
            // active and passive, this adapter still counts the old one.
            return data.size();
        }
        public PromotionItem getItem (int position)
        {
            return data.get(position);
        }
        public long getItemId (int position)
        {
            return position;
        }
        public View getView (final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder;
            // Rows are recycled: only a new row is inflated and has its child views looked up into
            // a ViewHolder stored as the tag. A reused row gets its holder back from getTag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.z_layout_prom_my_prom_row, null);
                holder.title = (MyTextView) row.findViewById(R.id.title);
                holder.num = (MyTextView) row.findViewById(R.id.num);
                holder.detail = (TextView) row.findViewById(R.id.detail);
                holder.show = (MyTextView) row.findViewById(R.id.show);
                holder.date_title = (MyTextView) row.findViewById(R.id.date_title);
                holder.date = (MyTextView) row.findViewById(R.id.date);
                holder.img = (ImageView) row.findViewById(R.id.img);
                row.setTag(holder);
            }
            else
                holder = (ViewHolder) row.getTag();

            holder.title.setText(data.get(position).getTitle());
            // Numbering is the position plus one, so the first row shows "1".
            holder.num.setText((position + 1) + "");
            holder.detail.setText(data.get(position).getDetail());
            holder.show.setText(data.get(position).getCode_title());
            holder.date_title.setText(data.get(position).getDate_detail());
            holder.date.setText(data.get(position).getDate());

            // Listeners are attached again on every bind, so a recycled row always acts on the
            // item at its current position. Only items with activation status "1" send a
            // usage-code request.
            holder.show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.get(position).getActivation_status().contentEquals("1")) {
                        request_id = data.get(position).getId();
                        pd.show();
                        new Connection2().execute("");
                    }
                }
            });

            // The show button is hidden in the passive tab, so usage codes can only be requested
            // for active items.
            if (selection == 0)
                holder.show.setVisibility(View.VISIBLE);
            else
                holder.show.setVisibility(View.GONE);

            // A 500-pixel QR bitmap of the item's code is generated on every bind. If encoding
            // fails, the stack trace is printed and the image is left as it was, which on a reused
            // row is the previous item's code.
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(data.get(position).getCode(), null, "TEXT_TYPE",  BarcodeFormat.QR_CODE.toString(), 500);
            try {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                holder.img.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }


            // Status "0" dims the row to half opacity and disables it. Any other value restores
            // full opacity, which a recycled row needs after showing a dimmed item.
            if (data.get(position).getActivation_status().contentEquals("0")) {
                row.setEnabled(false);
                row.setAlpha(0.5f);
            } else {
                row.setEnabled(true);
                row.setAlpha(1f);
            }


            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only status "1" opens the enlarged QR dialog, so dimmed rows and rows with
                    // other status values do nothing on click.
                    if(data.get(position).getActivation_status().contentEquals("1")) {
                        zoom(data.get(position));
                    }
                }
            });

            return row;
        }
        public class ViewHolder
        {
            MyTextView title,date_title,num,show,date;
            TextView detail;
            ImageView img;
        }

    }



    /**
     * Loads the user's promotions. It returns "true" only after the online check passes and a
     * reply other than "fail" is parsed. Every other outcome, including any exception thrown while
     * parsing, becomes "false".
     */
    private class Connection extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... arg0)
        {
            InputStream is;
            String result = "";
            try
            {
                URL url = new URL(APP.online);
                HttpURLConnection conna = (HttpURLConnection) url.openConnection();
                conna.setReadTimeout(10000);
                conna.setConnectTimeout(15000);
                conna.setRequestMethod("GET");
                conna.setDoInput(true);
                conna.connect();

                is = conna.getInputStream();
                String content = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                // Lines are joined with no separator, so a body of "ONLINE" followed by a newline
                // still matches the check below.
                while ((line = reader.readLine()) != null) {
                    content = content + line;
                }
                if (content.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();
                    // New lists are created here, on the background thread, and the fields are
                    // replaced while the old adapter may still hold the previous lists.
                    active=new ArrayList<PromotionItem>();
                    passive=new ArrayList<PromotionItem>();
                    PromotionItem item;

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
                    params.add(new BasicNameValuePair("param2",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param3",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param4",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param5",APP.base64Encode("A")));
                    params.add(new BasicNameValuePair("param6",APP.base64Encode(APP.language_id)));
                    // Android reports the SSID wrapped in double quotes, and those quotes are
                    // removed before encoding. A null value from WifiInfo is sent as an empty
                    // string.
                    params.add(new BasicNameValuePair("param7",APP.base64Encode(wifi_ssid != null ? wifi_ssid.replaceAll("\"", "") : "")));
                    params.add(new BasicNameValuePair("param8",APP.base64Encode(wifi_bssid != null ? wifi_bssid : "")));
                    params.add(new BasicNameValuePair("param9",APP.base64Encode(wifi_ssiddata != null ? wifi_ssiddata : "")));
                    String answer = APP.post2(params, APP.path + "/promotions/get_gifts_or_promotions.php");
                    if (answer != null) {
                        if (!answer.contentEquals("fail")) {
                            // Drops everything up to and including the first '>', such as an XML
                            // declaration, before DOM parsing. With no '>', indexOf gives -1, so
                            // begin is 0 and the whole reply is parsed.
                            int begin = answer.indexOf(">") + 1;
                            String answer2 = answer.substring(begin, answer.length());
                            Document doc = parser.getDomElement(answer2); // getting DOM element

                            NodeList nl = null;
                            if(doc != null)
                                nl = doc.getElementsByTagName("row");

                            // If several rows arrive, only the last row's part1 and part2 are
                            // kept, because each pass overwrites them.
                            for (int i = 0; i < nl.getLength(); i++)
                            {
                                Element e = (Element) nl.item(i);
                                part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                                part2 = APP.base64Decode(parser.getValue(e, "part2")).split("\\[##\\]");
                            }

                            // A first record of "" means there are no items, which is what
                            // splitting an empty decoded string gives.
                            if (part1 != null && !part1[0].contentEquals("")) {
                                for(int j=0; j<part1.length ; j++)
                                {
                                    // Each record holds up to eight "[#]"-separated fields in
                                    // PromotionItem constructor order, and missing trailing fields
                                    // become "". For example, "7[#]Latte" gives id "7", second
                                    // field "Latte" and six empty fields.
                                    String[] row = part1[j].split("\\[#\\]");
                                    item = new PromotionItem(row.length > 0 ? row[0] : "", row.length > 1 ? row[1] : "",row.length > 2 ? row[2] : "",row.length > 3 ? row[3] : "",row.length > 4 ? row[4] : "",row.length > 5 ? row[5] : "",row.length > 6 ? row[6] : "",row.length > 7 ? row[7] : "");
                                    active.add(item);
                                }
                            }
                            if (!part2[0].contentEquals("")) {
                                for(int j=0; j<part2.length ; j++)
                                {
                                    String[] row = part2[j].split("\\[#\\]");
                                    item = new PromotionItem(row.length > 0 ? row[0] : "", row.length > 1 ? row[1] : "",row.length > 2 ? row[2] : "",row.length > 3 ? row[3] : "",row.length > 4 ? row[4] : "",row.length > 5 ? row[5] : "",row.length > 6 ? row[6] : "",row.length > 7 ? row[7] : "");
                                    passive.add(item);
                                }
                            }
                            result= "true";
                        }
                        else
                            result= "false";
                    }
                    else
                        result= "false";
                }
                else
                    result = "false";

            }
            catch (Exception e)
            {
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The progress dialog is dismissed on both outcomes. Success fills the list for the
            // current selection, and failure only shows a dismissable connection error dialog
            // without clearing what is already shown.
            if (pd != null)
                pd.dismiss();
            if (result.contentEquals("true"))
                fillComponents();
            else
            {
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog
                        .setTitle(getResources().getString(R.string.s_baglanti_hatasi))
                        .setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).setCanceledOnTouchOutside(true).show();
            }
        }
    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == CHECK_REQUEST_CODE && resultCode == RESULT_OK) {
            // The scanner returns its decoded text in the "result" extra. A null or empty value
            // starts no request.
            returnCode = data.getStringExtra("result");
            if (returnCode != null && !returnCode.contentEquals("")) {
                pd.show();
                new Connection3().execute("IMAGE_IDS");
            }
        }
    }

    /**
     * Sends the scanned code with the user id, or "0" with no user, to check_scanned_qrcode. The
     * result codes are "true" for part1 "OK", "error" for any other part1, "bos" for a failed
     * online check, "hata" for a null, "fail" or unparsable reply, and "false" for an exception.
     */
    private class Connection3 extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... arg0)
        {
            InputStream is;
            String result = "";
            try
            {
                URL url = new URL(APP.online);
                HttpURLConnection conna = (HttpURLConnection) url.openConnection();
                conna.setReadTimeout(10000);
                conna.setConnectTimeout(15000);
                conna.setRequestMethod("GET");
                conna.setDoInput(true);
                conna.connect();

                is = conna.getInputStream();
                String content = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    content = content + line;
                }
                if (content.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(returnCode)));
                    params.add(new BasicNameValuePair("param3",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param4",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param5",APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param6",APP.base64Encode("A")));
                    params.add(new BasicNameValuePair("param7",APP.base64Encode(APP.language_id)));

                    String answer = APP.post2(params, APP.path + "/promotions/check_scanned_qrcode.php");
                    if (answer != null) {
                        if (!answer.contentEquals("fail")) {
                            int begin = answer.indexOf(">") + 1;
                            String answer2 = answer.substring(begin, answer.length());
                            Document doc = parser.getDomElement(answer2); // getting DOM element

                            NodeList nl = null;
                            if(doc != null)
                                nl = doc.getElementsByTagName("row");

                            // Cleared so that a reply with no rows leaves it null. contentEquals
                            // on null then throws, and the catch turns that into "false".
                            qrPart1 = null;
                            if (nl != null) {
                                for (int i = 0; i < nl.getLength(); i++)
                                {
                                    Element e = (Element) nl.item(i);
                                    qrPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                    qrPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                                    qrPart3 = APP.base64Decode(parser.getValue(e, "part3"));
                                    qrPart4 = APP.base64Decode(parser.getValue(e, "part4"));
                                }
                                if(qrPart1.contentEquals("OK"))
                                    result= "true";
                                else
                                    result= "error";
                            } else
                                result = "hata";
                        }
                        else
                            result= "hata";
                    }
                    else
                        result= "hata";
                }
                else
                    result = "bos";

            }
            catch (Exception e)
            {
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result.contentEquals("true"))
            {
                // A "YES" third part blurs the current screen and then opens Gift with the fourth
                // part as the "infos" extra. Any other value shows qrPart2 as a success banner and
                // reloads the list, since the scan may have changed it.
                if (qrPart3.contentEquals("YES"))
                {
                    try {
                        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                            @Override
                            public void onBlurComplete() {
                                Intent intent = new Intent(m_activity, Gift.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("infos", qrPart4);
                                startActivity(intent);
                                overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
                            }
                        });

                    } catch (Exception ignore) {
                    }
                }
                else
                {
                    net_error(0, qrPart2);
                    // The progress dialog stays up here because the reload's onPostExecute
                    // dismisses it.
                    new Connection().execute("");
                }
            }
            else if (result.contentEquals("error"))
            {
                if (pd != null)
                    pd.dismiss();
                // A rejected scan shows the server's message as a warning. Connection failures in
                // the branch below show a generic retry message as an error.
                net_error(2, qrPart2);
            }
            else
            {
                if (pd != null)
                    pd.dismiss();
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    protected void hideSetting() {

        // Does nothing unless the banner is showing. Clicks on the banner are disabled while it
        // slides out, and it is removed from the layout only when the animation ends.
        if (show_status) {
            Animation transition = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            transition.setAnimationListener(new Animation.AnimationListener() {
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
            lay_status.startAnimation(transition);
        }

    }

    protected void showSetting() {
        // Visibility and show_status are set when the animation starts, not when it ends, so a
        // hide requested mid-slide still runs. Clicks stay disabled until the banner is fully in.
        Animation transition = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
        transition.setAnimationListener(new Animation.AnimationListener() {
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
        lay_status.startAnimation(transition);
    }


    /**
     * Styles and shows the banner: state 0 is success, 1 is error, and any other value, such as 2,
     * is warning. The message text is set as given, then the banner slides in and hides after 3000
     * ms.
     */
    public void net_error(int state, String message) {
        if (state == 0) {
            img_status.setImageResource(R.drawable.s_success);
            lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
            tv_status_baslik.setText(getString(R.string.s_basarili));
        } else if (state == 1) {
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
        if (handler == null)
            handler = new Handler();
        // Cancels the hide left over from an earlier banner, so a new message always stays up for
        // the full three seconds.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                hideSetting();
            }
        }, 3000);


    }

    /**
     * Opens a full-screen, cancelable dialog with the item's code as a zoomable 500-pixel QR
     * image, and its title, detail and date on three lines below it.
     */
    private void zoom (PromotionItem val)
    {
        final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        // The color 0x000000 has zero alpha, so the window background is fully transparent rather
        // than black.
        code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x000000));
        code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
        code_dialog.setCancelable(true);
        code_dialog.setCanceledOnTouchOutside(true);

        final TouchImageView image = (TouchImageView) code_dialog.findViewById(R.id.img);
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(val.getCode(), null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }


        LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
        lyt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code_dialog.dismiss();
            }
        });

        MyTextView name = (MyTextView)code_dialog.findViewById(R.id.name);
        name.setText(val.getTitle() + "\n" + val.getDetail() + "\n" + val.getDate());


        image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {

            @Override public void onMove ()
            {
                image.getScrollPosition();
                image.getZoomedRect();
                image.getCurrentZoom();
                image.isZoomed();
            }
        });
        code_dialog.show();
    }

    /**
     * Checks only that Wi-Fi is on and associated with a network. onResume also requires a
     * completed handshake before reading the connection details.
     */
    private boolean checkWifiOnAndConnected() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }






    /**
     * Requests a usage code for request_id from set_promotion_usage_code. A non-empty part1 from
     * the last row gives "true", and an empty one gives "error". The other codes follow
     * Connection3: "bos" for a failed online check, "hata" for a bad reply, and "false" for an
     * exception.
     */
    private class Connection2 extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... arg0)
        {
            InputStream is;
            String result = "";
            try
            {
                URL url = new URL(APP.online);
                HttpURLConnection conna = (HttpURLConnection) url.openConnection();
                conna.setReadTimeout(10000);
                conna.setConnectTimeout(15000);
                conna.setRequestMethod("GET");
                conna.setDoInput(true);
                conna.connect();

                is = conna.getInputStream();
                String content = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    content = content + line;
                }
                if (content.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();


                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode(request_id)));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                    String answer = APP.post2(params, APP.path + "/promotions/set_promotion_usage_code.php");
                    if (answer != null) {
                        if (!answer.contentEquals("fail")) {
                            int begin = answer.indexOf(">") + 1;
                            String answer2 = answer.substring(begin, answer.length());
                            Document doc = parser.getDomElement(answer2); // getting DOM element

                            NodeList nl = null;
                            if (doc != null)
                                nl = doc.getElementsByTagName("row");

                            if (nl != null) {

                                for (int i = 0; i < nl.getLength(); i++) {
                                    Element e = (Element) nl.item(i);
                                    showPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                                }

                                // If no row element is present, showPart1 keeps the value from an
                                // earlier request, or stays null on the first one, in which case
                                // the call throws and the result is "false".
                                if (!showPart1.contentEquals(""))
                                    result = "true";
                                else
                                    result = "error";
                            } else
                                result = "hata";
                        } else
                            result = "hata";
                    } else
                        result = "hata";
                }
                else
                    result = "bos";

            }
            catch (Exception e)
            {
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The progress dialog is dismissed before any outcome is shown. On success the screen
            // is blurred first, and only when the blur completes does BluredMessageMenu2 open with
            // showPart1.
            if (pd != null)
                pd.dismiss();
            if (result.contentEquals("true"))
            {
                try {
                    BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
                        @Override
                        public void onBlurComplete() {
                            Intent intent = new Intent(m_activity, BluredMessageMenu2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("item", showPart1);
                            startActivity(intent);
                        }
                    });

                } catch (Exception ignore) {
                }

            }
            else if (result.contentEquals("error"))
            {
                // The warning shows qrPart2, which holds the message from the most recent scan
                // check, not a value from this reply.
                net_error(2, qrPart2);
            }
            else
                net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        }
    }









}
