/*
 * Entry screen that shows a progress dialog, starts an intro-item fetch, then immediately opens
 * Main and finishes. Connection3 checks that APP.online answers "ONLINE", posts user, device and
 * language identifiers, and turns the reply into InitItem objects. If the fetch does not return
 * "true" and the activity is not finishing, a dialog offers to retry, which runs Connection3
 * again, or to give up, which finishes the activity.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cy.brirovex.gloriajeanscoffeesnc.app.Main;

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

import tr.brirovex.classes.InitItem;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Start extends Activity {

    private Activity m_activity;
    public TransparentProgressDialog pd;
    /**
     * Entries of the last row received, split on "[##]"; every Connection3 writes to this same
     * field, so the value carries across retries.
     */
    public String[] part1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        pd.show();
        new Connection3().execute("");
        // Main opens right after the fetch starts, without waiting for its result.
        startActivity(new Intent(m_activity, Main.class));
        finish();
    }

    private class Connection3 extends AsyncTask<String, Void, String> {
        /**
         * Filled only by a complete parse; each attempt that passes the availability check starts
         * a new list.
         */
        private ArrayList<InitItem> results;

        /**
         * Returns "true" on a full parse or an empty first entry, "bos" when the reply is null or
         * "fail", "hata" when the service is not "ONLINE", and "false" after any exception.
         */
        protected String doInBackground(String... p1) {
            String result = "false";
            try {
                XMLParser parser = new XMLParser();
                URL url = null;
                String online = "";
                online = APP.online;
                url = new URL(online);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                String inputline, resp = "";
                try {
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.connect();
                    InputStream str = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(str, "UTF-8"));
                    while ((inputline = reader.readLine()) != null) {
                        resp += inputline;
                    }
                    reader.close();
                } finally {
                    con.disconnect();
                }
                if (resp.contentEquals("ONLINE")) {
                    results = new ArrayList<InitItem>();
                    String response = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Without a logged-in user the id is sent as "0"; every value is
                    // base64-encoded.
                    params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user == null ? "0" : APP.main_user.id)));
                    params.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
                    params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    params.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));
                    try {

                        response = APP.post2(params, APP.path + "/get_intro_screen_items.php");
                        if (response == null || response.contentEquals("fail")) {
                            return "bos";
                        }
                        // Skips everything up to and including the first ">" so a leading XML
                        // declaration is not parsed; with no ">" the whole reply is used.
                        Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
                        NodeList items = null;
                        items = doc.getElementsByTagName("row");
                        if (items == null) {
                            return "hata";
                        }
                        // With several rows the last one overwrites part1. With none, part1 keeps
                        // the value from an earlier attempt, and if it is still null the next
                        // access throws and the result stays "false".
                        for (int i = 0; i < items.getLength(); i++) {
                            Element e = (Element) items.item(i);
                            part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                        }
                        // Splitting an empty string gives one empty entry, so an empty list counts
                        // as success with no items.
                        if (part1[0].contentEquals("")) {
                            return "true";
                        }
                        for (int i = 0; i < part1.length; i++) {
                            // Each entry holds up to three "[#]"-separated fields and missing ones
                            // become "". For example "a[#]b[##]c" gives InitItem("a","b","") and
                            // InitItem("c","","").
                            String[] metin = part1[i].split("\\[#\\]");
                            InitItem mi = new InitItem((metin.length > 0 ? metin[0] : ""), (metin.length > 1 ? metin[1] : ""), (metin.length > 2 ? metin[2] : ""));
                            results.add(mi);
                        }
                        result = "true";
                    } catch (Exception e) {
                    }
                } else {
                    result = "hata";
                }
            } catch (Exception e) {
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (pd != null) pd.dismiss();
            // The dialog appears only when the activity is not finishing.
            if (!result.contentEquals("true") && !m_activity.isFinishing()) {
                if (pd != null) pd.dismiss();
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog
                        .setTitle(getResources().getString(R.string.s_baglanti_hatasi))
                        .setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
                        .setPositiveButton(
                                getResources().getString(R.string.s_yenile),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                        pd.show();
                                        // Retry shows the progress dialog again and starts a fresh
                                        // task; doInBackground does not read its argument.
                                        new Connection3().execute("IMAGE_IDS");
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.s_vazgec),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                        finish();
                                    }
                                })
                        .show();
            }
        }
    }
}
