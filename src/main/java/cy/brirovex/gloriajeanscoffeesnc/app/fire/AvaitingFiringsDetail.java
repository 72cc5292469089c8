/*
 * Shows the detail of one awaiting gift, using the item and remaining milliseconds that the list
 * screen passes in the intent extras "item" and "time". The screen shows a description with the
 * friend's name, a countdown that closes the screen when it ends, and an auto-scrolling pager of
 * product images taken from the item's comma-separated products string. The cancel button asks for
 * confirmation and then runs Connection2, which posts the user, item id, block, language and
 * platform values to the cancel endpoint. The reply's message is shown to the user.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;

import cn.iwgang.countdownview.CountdownView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.viewpagerindicator.CirclePageIndicator;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tr.brirovex.classes.AwaitngFiringItem;
import tr.brirovex.extras.AutoScrollViewPager;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.views.MyApproveDialog;

public class AvaitingFiringsDetail extends Activity {
    // Değişkenler
    Activity m_activity; String[] results_images;
    /**
     * remaining_time stays 0 if the "time" extra is absent.
     */
    AwaitngFiringItem item; long remaining_time=0;
    TransparentProgressDialog pd;
    String acceptPart1, acceptPart2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        item = (AwaitngFiringItem) getIntent().getSerializableExtra("item");
        remaining_time = getIntent().getLongExtra("time",0);
        // Each comma-separated piece becomes the image URI of one pager page, so "a,b" gives two
        // pages. An empty products string still splits into one empty element, giving one page.
        results_images = item.getProducts().split(",");
        pd = new TransparentProgressDialog(m_activity, "", true);

        setContentView(R.layout._z_awaiting_firing_detail);

        ViewStub stub = (ViewStub) findViewById(R.id.lay_stub); stub.setLayoutResource(R.layout._b_top_img_txt_emp); stub.inflate(); // Üst Layout
        TextView baslik = (TextView) findViewById(R.id.tv_baslik); baslik.setText(getString(R.string.s_awaiting_approval)); baslik.setTextColor(getResources().getColor(R.color.a_white11)); // Başlık
        LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left); top_left.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {finish();}}); // Üst Sol Butun
        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The positive button closes the dialog, shows the progress dialog and starts the
            // cancel request; the negative button only closes the dialog.
            final MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_cancel_request), getString(R.string.s_your_request_will_be_processed_do_you_approve), getString(R.string.s_gonder), getString(R.string.s_vazgec),true);
            alert.setNegativeClicl(new View.OnClickListener() {@Override public void onClick(View v4) {alert.dismiss();}});
            alert.setPositiveClicl(new View.OnClickListener() {@Override public void onClick(View v4) {alert.dismiss(); pd.show(); new Connection2().execute();}});
            alert.show();
        }});

        // When the countdown ends the screen closes, and the list screen's onResume then reloads
        // the list.
        CountdownView timer = (CountdownView) findViewById(R.id.timer); timer.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {@Override public void onEnd(CountdownView cv) {finish();}});
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        // The countdown starts from the value the list computed at tap time, so it matches the row
        // the user tapped.
        timer.start(remaining_time);
        ((ImageView) findViewById(R.id.img_left)).setImageResource(R.drawable.b_prew); // Üst Sol Buton
        ((TextView) findViewById(R.id.desc)).setText(getString(R.string.s_your_coffess_was_fired_to_your_friend_named_x_your_friends_approval_is_awaiting_for_the_progress_to_complete, item.getName()));

        AutoScrollViewPager pager = (AutoScrollViewPager) findViewById(R.id.pager); CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator); pageAdapter mAdapter = new pageAdapter(); // Page Views
        // The pager scrolls to the next image every 5000 ms.
        pager.setAdapter(mAdapter); indicator.setViewPager(pager); pager.setInterval(5000); pager.startAutoScroll();
    }

    private class pageAdapter extends PagerAdapter
    {

        public pageAdapter() {} // Contsructor

        /**
         * Each page inflates its own layout and adds it to the container. The view itself is
         * returned as the page key, which matches the identity check in isViewFromObject.
         */
        public Object instantiateItem(ViewGroup container, int position) { // Elemanı oluştur
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); // Resource okuma değişkeni
            View pager_view = inflater.inflate(R.layout._c_item_awaiting_firings_detail, null); // Sayfa düzeni
            SimpleDraweeView img = (SimpleDraweeView) pager_view.findViewById(R.id.img);
            img.setImageURI(results_images[position]);
            container.addView(pager_view); // Elemanı ekle
            return pager_view;
        }
        public int getCount(){ // Eleman Sayısını getir
            return results_images.length;
        }
        public boolean isViewFromObject(View pager, Object obj) {return pager == obj;} // View Doğru Seçildi mi kontrolü
        public void destroyItem(ViewGroup container, int position, Object object) { // View Edilen elemanı sil
            container.removeView((RelativeLayout) object);
        }
    } // Slider

   class Connection2 extends AsyncTask<String, Void, String> // Sayfa Arka Planda Yüklensin
    {
        @Override protected String doInBackground(String... params) {
            List<Pair<String, String>> pairs = new ArrayList<>(); // Post edilecek değerler
            pairs.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0"))); // Kullanıcı ID
            pairs.add(new Pair("param2", APP.base64Encode(item.getId()))); // Öğe ID
            pairs.add(new Pair("param3", APP.base64Encode(item.getBlock()))); // Blok
            pairs.add(new Pair("param4", APP.base64Encode(APP.language_id))); // Dil ID
            pairs.add(new Pair("param5", APP.base64Encode("A"))); // platform
            try{
                String data = APP.base64Decode(APP.post1(pairs, APP.path + "/cart_controls/send_gift_cancel_request.php")); // Veriyi çek
                // An "OK" part1 gives "true" and a "FAIL" part1 gives "error"; any other part1 or
                // an empty reply gives "false", and any exception gives "catch".
                if (data != null && !data.contentEquals("")) {
                    JSONObject object1 = new JSONObject(data);
                    acceptPart1 = object1.getString("part1"); // Response for accepting approve
                    acceptPart2 = object1.getString("part2"); // message of response
                    if (acceptPart1.contentEquals("OK")) {return "true";}
                    else if (acceptPart1.contentEquals("FAIL")) {return "error";}
                    return "false";
                }
                return "false";
            } catch (Exception e) {return "catch";}
        }
        @Override protected void onPostExecute(String result) {
            if (pd != null) {pd.dismiss();} // Kapatma
            // Success shows the server's part2 message with status 0 and FAIL shows part2 with
            // status 2; every other result shows the generic retry text. The screen stays open in
            // all cases.
            if (result.contentEquals("true")) {APP.show_status(m_activity, 0, acceptPart2);}
            else if (result.contentEquals("error")) {APP.show_status(m_activity, 2, acceptPart2);}
            else {APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));}
        }
    }
}
