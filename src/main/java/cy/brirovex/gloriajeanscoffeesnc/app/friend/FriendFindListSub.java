/*
 * Shows one person's picture, name and city over a blurred copy of the previous screen, and lets
 * the user send them a friend request. The incoming "item" and "type" extras decide which of the
 * item's values are shown and which id is sent. Sending runs Connection2, which checks an online
 * endpoint, posts the request and maps the reply to a result Intent. That Intent's "result" is
 * "OK" or "FAIL" and its "mes" holds the message, then the screen finishes. Tapping ok or the
 * surrounding area closes without sending.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;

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

import tr.brirovex.classes.FriendListItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendFindListSub extends Activity {

    private int type;
    protected String selected_id;
    FriendListItem item;
    ShapedImageView img;
    MyTextView name;
    MyTextView city;
    MyTextView ok;
    LinearLayout send;
    Activity m_activity;
    private TransparentProgressDialog pd;
    private Intent returnIntent;
    LinearLayout main;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A canceled result with empty extras is set up front, so leaving without sending hands
        // the caller RESULT_CANCELED.
        returnIntent = new Intent();
        returnIntent.putExtra("result","");
        returnIntent.putExtra("mes","");
        setResult(RESULT_CANCELED, returnIntent);


        m_activity=this;

        setContentView(R.layout.z_friend_find_list_sub);

        pd = new TransparentProgressDialog(m_activity,getString(R.string.s_bekleyiniz), true);

        //BACKGROUND BLUR
        BlurBehind.getInstance()
                .withAlpha(100)
                .withFilterColor(Color.parseColor("#ffffff"))
                .setBackground(this);

        //INITIALIZE ITEM AND TYPE
        item=(FriendListItem) getIntent().getExtras().getSerializable("item");
        // Defaults to 1 when the extra is absent. The same value is passed to each getter of item
        // below, and to getId when sending.
        type=getIntent().getIntExtra("type", 1);

        img=(ShapedImageView)findViewById(R.id.img);
        Main.imageLoadeCircler.DisplayImage(item.getImage(type), img);

        name=(MyTextView)findViewById(R.id.name);
        name.setText(item.getName(type));
        city=(MyTextView)findViewById(R.id.city);
        city.setText(item.getCity(type));

        ok=(MyTextView)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        //SEND FRIENDSHIP REQ
        send=(LinearLayout)findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The id is captured on the UI thread before the task starts; Connection2 reads
                // selected_id in the background.
                selected_id=item.getId(type);

                pd.show();
                new Connection2().execute("");
            }
        });
        main=(LinearLayout)findViewById(R.id.main);
        // Tapping outside the card closes the screen with the canceled result set in onCreate.
        main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });



    }

    /**
     * Set by Connection2 from the reply rows. sendPart1 is compared with "OK", and sendPart2 is
     * returned to the caller as the message.
     */
    public String sendPart1;
    public String sendPart2;



    /**
     * Returns "true" when part1 is "OK" and "error" for any other part1. It returns "false" when
     * offline, when the reply is null or "fail", or when an exception occurs.
     */
    private class Connection2 extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            String ret = "false";

            try
            {

                //TEST FOR ONLINE
                URL get_url=new URL(APP.online);
                HttpURLConnection urlConnection = (HttpURLConnection) get_url.openConnection();

                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();


                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new  InputStreamReader(stream, "UTF-8"));
                String line = null;
                String temp = "";

                while ((line = reader.readLine()) != null)
                {
                    temp=temp+line;

                }
                reader.close();
                // The check connection is closed right away; the request itself goes through
                // APP.post2.
                urlConnection.disconnect();

                if(temp.contentEquals("ONLINE"))
                {
                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    String xml;


                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    String data = APP.main_user != null ? APP.main_user.id : "0";

                    // Four base64-encoded parameters are sent: the user id (or "0" without a
                    // user), the selected id, the language id and "A".
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(data)));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(selected_id)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode("A")));

                    xml = APP.post2(nameValuePairs, APP.path+"/friendship_services/send_friend_request.php");

                    if(xml != null)
                        if(!xml.contentEquals("fail")) {

                            // Drops everything up to and including the first ">", so parsing
                            // begins at the element after any leading prolog.
                            xml=xml.substring(xml.indexOf(">")+1);

                            doc = parser.getDomElement(xml);

                            NodeList nl = null;
                            if(doc!=null)
                                nl = doc.getElementsByTagName("row");


                            for (int i = 0; i < nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                sendPart1=APP.base64Decode(parser.getValue(e, "part1"));
                                sendPart2=APP.base64Decode(parser.getValue(e, "part2"));

                            }


                            if(sendPart1.contentEquals("OK"))
                                ret="true";
                            else
                                ret="error";

                        }

                }

            } catch (Exception e)

            {
            }

            return ret;
        }


        /**
         * Every branch sets RESULT_OK and finishes, so the caller tells outcomes apart by
         * "result". "true" returns "OK" with the server message, "error" returns "FAIL" with the
         * server message, and "false" returns "FAIL" with the retry string.
         */
        @Override
        protected void onPostExecute(String result)
        {

            if(pd!=null)
                pd.dismiss();

            if(result.contentEquals("true"))
            {
                returnIntent = new Intent();
                returnIntent.putExtra("result","OK");
                returnIntent.putExtra("mes",sendPart2);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else if(result.contentEquals("error"))
            {
                returnIntent = new Intent();
                returnIntent.putExtra("result","FAIL");
                returnIntent.putExtra("mes", sendPart2);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else
            {
                returnIntent = new Intent();
                returnIntent.putExtra("result","FAIL");
                returnIntent.putExtra("mes",getResources().getString(R.string.s_tekrar_deneyiniz));
                setResult(RESULT_OK, returnIntent);
                finish();
            }

        }
    }

}
