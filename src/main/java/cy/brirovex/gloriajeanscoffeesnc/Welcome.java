/*
 * Plays a raw-resource video behind an intro pager whose pages are fetched from a server. onCreate
 * starts the video, shows a progress dialog and runs Connection3. Connection3 checks an
 * online-status URL, then posts device and language parameters and parses the XML reply into the
 * shared results list, which pageAdapter reads for both its page count and page contents. On
 * success the adapter and indicator are attached and the "welcome" key is stored; on failure a
 * retry/cancel dialog appears. The skip label appears only on the last page, and it closes this
 * screen and opens LoginNew, passing the video's current position.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.ion.Ion;
import com.viewpagerindicator.CirclePageIndicator;

import cy.brirovex.gloriajeanscoffeesnc.app.LoginNew;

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
import tr.brirovex.extras.AutoScrollViewPager;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TextureVideoView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Welcome extends Activity {
    AutoScrollViewPager mJazzy;
    CirclePageIndicator circleIndicator;
    public ArrayList<InitItem> results;
    /**
     * Hold the "[##]"-separated fields of the XML reply; they are rewritten for every row, so only
     * the last row's values survive the loop.
     */
    public String part3[], part4[];
    private Activity m_activity;
    public TransparentProgressDialog pd;
    private TextureVideoView mTextureVideoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_welcome);

        mTextureVideoView = (TextureVideoView) findViewById(R.id.cropTextureView);
        mTextureVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.videowall);
        mTextureVideoView.setDataSource(afd);
        try {
            // A failure to close the descriptor is ignored, so playback still starts.
            afd.close();
        } catch (Exception e) {
        }
        mTextureVideoView.play();

        final MyTextView tv_skip = (MyTextView)findViewById(R.id.tv_skip);
        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read before finish() and passed to LoginNew under the "time"
                // extra.
                int timeInMillis = mTextureVideoView.getCurrentPosition();
                finish();
                startActivity(new Intent(m_activity, LoginNew.class).putExtra("time", timeInMillis));
            }
        });

        mJazzy = (AutoScrollViewPager) findViewById(R.id.jazzy_pager);
        mJazzy.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            // This can only fire after the adapter is set, which happens only once results has
            // been filled, so results is non-null here.
            @Override
            public void onPageSelected(int i) {
                // The skip button is shown only on the last intro page
                if (i == (results.size() - 1)) {
                    tv_skip.setVisibility(View.VISIBLE);
                }else{
                    tv_skip.setVisibility(View.GONE);
                }
            }
        });

        circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        pd.show();

        // The argument is ignored by doInBackground; the task takes all its inputs from APP.
        new Connection3().execute("");

    }

    /**
     * Returns a status word to onPostExecute: "true" on a parsed reply, "bos" on a null or "fail"
     * reply, "hata" when the status check is not exactly ONLINE, and "false" on any exception.
     * Only "true" shows the pages.
     */
    private class Connection3 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Check whether the service is online
                String url_adress = APP.online;
                URL url = new URL(url_adress);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 seconds and connect timeout is 15 seconds; hitting either
                // throws and ends in "false".
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                // Reading data from URL
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                String result = "";
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators, and readLine drops line endings, so
                        // a body of "ONLINE\n" becomes "ONLINE" and still passes the check below.
                        result += line;
                    }
                } finally {
                    bufferedReader.close();
                    connection.disconnect();
                }
                // The match is exact and case-sensitive; any other body skips this block and
                // reaches the final return of "hata".
                if (result.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    // Both lists are recreated on every run, so a retry never appends to an
                    // earlier attempt's items. They are assigned from the background thread and
                    // read later on the main thread.
                    results = new ArrayList<InitItem>();
                    APP.countries = new ArrayList<>();

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // Every parameter is base64-encoded; param1 and param3 both carry the device
                    // id.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id)));

                    // Fetching the intro screen items
                    String my_url = APP.post2(nameValuePairs, APP.path + "/get_intro_screen_items.php");
                    if (my_url != null) {
                        // A null reply or the literal "fail" both return "bos", which shows the
                        // retry dialog.
                        if (my_url.contentEquals("fail")) {
                            return "bos";
                        }
                    } else {
                        return "bos";
                    }
                    // Drops everything up to and including the first '>'. For a reply beginning
                    // "<?xml ...?><rows>", the declaration is removed. With no '>', indexOf gives
                    // -1, beg becomes 0 and the whole string is kept.
                    int beg = my_url.indexOf(">") + 1;
                    String xml = my_url.substring(beg, my_url.length());
                    Document doc = parser.getDomElement(xml);

                    // If no row exists on the first run, part3 stays null, the part3[0] read
                    // throws, and the catch returns "false".
                    NodeList nl = doc.getElementsByTagName("row");
                    if (nl != null) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // "[##]" separates items inside the decoded field; it is escaped
                            // because split takes a regex.
                            part3 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                            part4 = APP.base64Decode(parser.getValue(e, "part2")).split("\\[##\\]");
                        }
                        // An empty first item leaves results empty, but the task still returns
                        // "true", which gives a pager with no pages.
                        if(!part3[0].contentEquals("")) {
                            for (int i = 0; i < part3.length; i++) {
                                String part = part3[i];
                                // Each item splits on "[#]" into up to three fields. Missing ones
                                // become "", so "A[#]B" yields "A", "B" and "" as the constructor
                                // arguments.
                                String part_2[] = part.split("\\[#\\]");
                                InitItem item = new InitItem(part_2.length > 0 ? part_2[0] : "",
                                        part_2.length > 1 ? part_2[1] : "",
                                        part_2.length > 2 ? part_2[2] : "");
                                results.add(item);
                            }
                        }

                        return "true";
                    } else {
                        return "hata";
                    }
                }

            } catch (Exception e) {
                return "false";
            }
            return "hata";
        }

        @Override
        protected void onPostExecute(String result) {
            if(pd!=null){
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                // Binding data to adapter
                mJazzy.setAdapter(new pageAdapter());
                circleIndicator.setViewPager(mJazzy);
                // The "welcome" key is set to "no" only after a successful load, so a failed
                // attempt leaves it unchanged.
                APP.e.putString("welcome", "no");
                APP.e.commit();


            }else{
                if(pd!=null){
                    pd.dismiss();
                }
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi)).setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
                        .setPositiveButton(getResources().getString(R.string.s_yenile), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();

                                // An AsyncTask instance can execute only once, so a retry needs a
                                // new Connection3. The same progress dialog is shown again and
                                // dismissed by the next onPostExecute.
                                pd.show();
                                new Connection3().execute("IMAGE_IDS");
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.s_vazgec), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                // Cancelling closes this screen without opening LoginNew.
                                finish();
                            }
                        })
                        .show();

            }
        }
    }
    /**
     * Pages map one-to-one onto results by position, so results must not change while the adapter
     * is attached.
     */
    private class pageAdapter extends PagerAdapter{

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = new View(Welcome.this);
            // Inflated without a parent because the view is added to the container by hand below.
            view = inflater.inflate(R.layout.z_welcome_row, null);
            TextView wt = (TextView) view.findViewById(R.id.wt);
            TextView wd = (TextView) view.findViewById(R.id.wd);
            ImageView image = (ImageView)view.findViewById(R.id.wp);
            wt.setText(results.get(position).getTitle());
            wd.setText(results.get(position).getDesc());
            // The image loads asynchronously from the item's link, and the logo drawable is shown
            // if loading fails.
            Ion.with(image).error(R.drawable.logo).load(results.get(position).getLink());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of z_welcome_row to be a RelativeLayout, otherwise
            // removing a page throws.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is enough to match a key
            // to its view.
            return view == object;
        }
    }
}
