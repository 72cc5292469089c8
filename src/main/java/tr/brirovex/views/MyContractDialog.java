/*
 * Collects a phone number and a ticked user-agreement checkbox in a no-title dialog, and on a tap
 * of the contract text fetches the agreement from the server in the background and opens it in a
 * MyWebviewDialog. The constructor wires all listeners: the positive button dismisses only when
 * the typed text is long enough and the box is ticked, otherwise it shows a shaken error message.
 * Callers read return_code after dismissal, where the close icon leaves it empty. Connection4
 * first checks a status URL, then posts encoded parameters and keeps the decoded contract in
 * contPart1 for onPostExecute.
 */
package tr.brirovex.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lguipeng.library.animcheckbox.AnimCheckBox;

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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyContractDialog extends Dialog {
    /**
     * Decoded contract body from the last successful fetch; written on the background thread in
     * doInBackground and read in onPostExecute, which runs after it finishes.
     */
    private String contPart1;
    /**
     * Result for the caller after dismissal: the phone text when accepted, or an empty string when
     * closed through the close icon.
     */
    public String return_code = "";
    AppCompatActivity m_activity;
    TransparentProgressDialog pd;
    private Animation shake;
    EditText et_phone ;
    TextView tv_error;
    /**
     * Mirror of the checkbox state, kept in step by the AnimCheckBox listener so the positive
     * button can test it without querying the view.
     */
    boolean is_check;
    AnimCheckBox acb;

    public MyContractDialog(AppCompatActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        // Fully transparent background (ARGB 0), so only the layout's own drawing shows over the
        // activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout._a_my_contract_dialog);
        this.m_activity = activity;
        // The back key and outside taps cannot close the dialog; the only exits are the close icon
        // and an accepted positive button, and both set return_code first.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Created once and reused for every contract fetch.
        pd = new TransparentProgressDialog(m_activity, "", true);
        shake = AnimationUtils.loadAnimation(m_activity, R.anim.shake);
        ImageView img_close = (ImageView) findViewById(R.id.img_close);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing before dismiss lets the dismiss listener tell a closed dialog from an
                // accepted one.
                return_code = "";
                dismiss();
            }
        });

        et_phone = (EditText) findViewById(R.id.et_phone);
        tv_error = (TextView) findViewById(R.id.tv_error);

        TextView positive = (TextView) findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // return_code is overwritten before validation, so a rejected tap still leaves the
                // typed text in it until the next close or accept.
                return_code = et_phone.getText().toString();

                // Only the length is checked: "12345" (5 characters) gets the phone message, while
                // "123456" passes on to the checkbox test.
                if (return_code.length() > 5) {
                    if (is_check) {
                        dismiss();
                    } else {
                        error(m_activity.getResources().getString(R.string.s_kullanici_sozlesmesi_hata_aciklama), tv_error);
                    }
                } else {
                    error(m_activity.getResources().getString(R.string.s_telefon_gir), tv_error);
                }

            }
        });

        MyTextView tv_contract = (MyTextView) findViewById(R.id.tv_contract);
        tv_contract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner shown here is dismissed in onPostExecute whatever the result; each
                // tap starts a new task.
                pd.show();
                Connection4 conn = new Connection4();
                conn.execute();
            }
        });

        is_check = false;
        acb = (AnimCheckBox) findViewById(R.id.acb);
        acb.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox animCheckBox, boolean is_checked) {
                is_check = is_checked;

            }
        });

    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setCustomDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

    /**
     * Sets the message at once and starts the shake 150 ms later through a Handler on the calling
     * thread's looper; both callers run on the UI thread. The single shake Animation is shared, so
     * repeated errors restart the same animation.
     */
    protected void error(String s, final TextView tv_error) {

        tv_error.setText(s);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                tv_error.startAnimation(shake);
            }
        }, 150);

    }

    /**
     * doInBackground returns a status word that onPostExecute turns into UI: "true" opens the
     * contract, while "hata", "bos" and "false" all show the same retry message. execute() is
     * called without arguments, so the urls parameter is unused.
     */
    private class Connection4 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String resultString = "";
            try {
                String ONLINE_URL = APP.online;
                java.net.URL url = new java.net.URL(ONLINE_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 10 s for data and 15 s for the connection before throwing, which the
                // outer catch turns into "false".
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream i = urlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(i, "UTF-8"));
                String line = "";
                // The finally closes the reader and disconnects even when a read fails; the
                // exception still reaches the outer catch.
                try {
                    // readLine strips line breaks, so a reply of "ONLINE\n" becomes exactly
                    // "ONLINE" and a multi-line reply is joined without separators.
                    while ((line = r.readLine()) != null) {
                        resultString += line;
                    }
                } finally {
                    r.close();
                    urlConnection.disconnect();
                }
                // Anything other than the exact text "ONLINE" skips the contract request and
                // yields "bos".
                if (resultString.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                    // Every value is Base64 encoded through the APP helper; param1 falls back to
                    // "0" when main_user is null.
                    params2.add(new BasicNameValuePair("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
                    params2.add(new BasicNameValuePair("param2", APP.base64Encode(APP.android_id)));
                    params2.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    params2.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                    String response = APP.post2(params2, APP.path + "/account_panel/get_user_agreement_contract.php");
                    if (response != null && !response.contentEquals("fail")) {
                        // Skips everything up to and including the first '>', so "<?xml
                        // ...?><rows>" continues from "<rows>"; with no '>', indexOf gives -1 and
                        // substring(0) keeps the whole reply.
                        response = response.substring(response.indexOf(">") + 1);
                        org.w3c.dom.Document doc = parser.getDomElement(response);
                        NodeList nl = doc.getElementsByTagName("row");
                        if (nl != null) {
                            // With several row elements each one overwrites contPart1, so the last
                            // row's part1 wins.
                            for (int i1 = 0; i1 < nl.getLength(); i1++) {
                                Element e = (Element) nl.item(i1);

                                contPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            }
                            // An empty decoded contract counts as a failure.
                            if (contPart1.contentEquals("")) {
                                return "hata";
                            } else {
                                return "true";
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
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // Opens a separate dialog on top with the fetched contract; this dialog stays
                // showing underneath it.
                final MyWebviewDialog webviewDialog = new MyWebviewDialog(m_activity, m_activity.getString(R.string.s_contract), contPart1);
                webviewDialog.show();
            } else {
                APP.show_status(m_activity, 2, m_activity.getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

}
