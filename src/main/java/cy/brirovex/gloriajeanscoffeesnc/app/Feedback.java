/*
 * Sends a written note for the signed-in user and reports the server's answer. The top_right
 * button copies the text into note; Connection then posts the user id, note, language and
 * platform, Base64-encoded, and decodes part1 and part2 of the reply into notePart1 and notePart2.
 * onPostExecute maps the outcome to a status panel: success closes the screen once dismissed, a
 * refused note shows the server's text as a warning, and anything else shows a generic error.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Feedback screen opened from Main (extra "title"): the signed-in user writes a note that is sent
 * through send_note.php, as Home's request dialog sends it. A blank note just closes the screen.
 */
public class Feedback extends Activity {
    Activity m_activity;
    private TransparentProgressDialog pd;
    EditText et_message;
    /**
     * Copied from the field on the UI thread before the task starts, so the task reads a fixed
     * value.
     */
    String note = "";
    public String notePart1, notePart2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_feedback);
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        ((MyTextView) findViewById(R.id.tv_baslik)).setText(getIntent().getStringExtra("title"));
        et_message = (EditText) findViewById(R.id.et_message);
        ((LinearLayout) findViewById(R.id.top_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((LinearLayout) findViewById(R.id.top_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note = et_message.getText().toString();
                // Whitespace-only text counts as blank.
                if (note.trim().length() > 0) {
                    pd.show();
                    new Connection().execute("");
                } else finish();
            }
        });
    }

    private class Connection extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... param) {
            // Stays "false" for a null or fail reply and for any exception, including no signed-in
            // user or a reply without rows, where notePart1 stays null.
            String success = "false";
            try {
                XMLParser parser = new XMLParser();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
                params.add(new BasicNameValuePair("param2", APP.base64Encode(note)));
                params.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                params.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
                String xml = APP.post2(params, APP.path + "/send_note.php");
                if (xml == null || xml.contentEquals("fail")) return success;
                // Text up to the first > is skipped before parsing.
                Document doc = parser.getDomElement(xml.substring(xml.indexOf(">") + 1));
                NodeList nl = doc.getElementsByTagName("row");
                // Cleared before reading, so nothing from an earlier send carries over; each row
                // overwrites both and the last row counts.
                notePart1 = null;
                notePart2 = null;
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    notePart1 = APP.base64Decode(parser.getValue(e, "part1"));
                    notePart2 = APP.base64Decode(parser.getValue(e, "part2"));
                }
                // "OK" means accepted; any other part1 gives "no", shown as a warning with the
                // server's part2.
                success = notePart1.contentEquals("OK") ? "true" : "no";
            } catch (Exception e) {
            }
            return success;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) pd.dismiss();
            if (result.contentEquals("true")) {
                // The screen closes only once the success panel is dismissed.
                APP.show_status_with_dismiss(m_activity, 0, notePart2, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if (result.contentEquals("no")) {
                APP.show_status(m_activity, 2, notePart2);
            } else {
                APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
