/*
 * Shows a pull-to-refresh list of gifts awaiting a friend's approval, each row with a live
 * countdown. The first load happens in onResume, and a reload starts again on pull-to-refresh and
 * whenever any row's countdown ends. Each load runs Connection, which posts the base64-encoded
 * user, language and platform values, parses the "part1" array into items and turns each item's
 * seconds into an absolute end time. On success, onPostExecute swaps the shared static results
 * list, which the static lazy adapter reads for every row. A row tap stores the item and its
 * remaining milliseconds in static fields and signals the static handler, which opens the detail
 * screen.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import cn.iwgang.countdownview.CountdownView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.twotoasters.jazzylistview.JazzyListView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.brirovex.classes.AwaitngFiringItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class AvaitingFirings extends Activity
{
    // Değişkenler
    RefreshLayout refreshLayout;
    Activity m_activity;
    /**
     * These fields are static so the static adapter and its row holders can reach them: results is
     * replaced on each successful load, and selected_item and remaining_time are written by a row
     * click just before handler message 2 reads them.
     */
    TransparentProgressDialog pd; lazy adapter; JazzyListView list; static ArrayList<AwaitngFiringItem> results,results_temp; static Handler mHandler; static long remaining_time;
    private String acceptPart1, acceptPart2; static AwaitngFiringItem selected_item;

    /**
     * The first load runs here rather than in onCreate, so the list also reloads each time the
     * user comes back from the detail screen.
     */
    @Override protected void onResume() {super.onResume(); pd.show(); new Connection().execute();} // Sayfa açıldığında

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); m_activity = this; pd = new TransparentProgressDialog(m_activity, "", true);

        // Message 1 reloads with the progress dialog and is sent by a row whose countdown reaches
        // zero. Message 2 opens the detail screen with the item and time that the click listener
        // has just stored.
        setContentView(R.layout._z_awaiting_firing); mHandler = new Handler()
        {
            @Override public void handleMessage(Message msg)
            {
                if (msg.what == 1) {pd.show(); new Connection().execute();}
                else if (msg.what == 2) {{startActivity(new Intent(m_activity, AvaitingFiringsDetail.class).putExtra("item", selected_item).putExtra("time",remaining_time));}}
            }
        }; // Refresh işleminde kullanılacak

        ViewStub stub = (ViewStub) findViewById(R.id.lay_stub); stub.setLayoutResource(R.layout._b_top_img_txt_emp); stub.inflate(); // Üst Layout
        TextView baslik = (TextView) findViewById(R.id.tv_baslik); baslik.setText(getString(R.string.s_awaiting_approval)); baslik.setTextColor(getResources().getColor(R.color.a_white11)); // Başlık
        LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left); top_left.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {finish();}}); // Üst Sol Butun
        ((ImageView)findViewById(R.id.img_left)).setImageResource(R.drawable.b_prew); // Üst Sol Buton

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout); refreshLayout.setRefreshHeader(new WaterDropHeader(this)); // Refresh Layout
        // A pull-to-refresh reload skips the progress dialog, because the refresh header is
        // already showing; onPostExecute calls finishRefresh to close it.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() { @Override public void onRefresh(RefreshLayout refreshlayout) {new Connection().execute();}}); // Refresh Layout

        list = (JazzyListView) findViewById(R.id.list); list.setTransitionEffect(10); // Liste
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.a_black12))); list.setDividerHeight((int) getResources().getDimension( R.dimen.dp_half)); // Liste
        list.setEmptyView(findViewById(android.R.id.empty));
        // The list starts empty, and the adapter is only attached after the first successful load.
        results = new ArrayList<AwaitngFiringItem>();
    }

    class Connection extends AsyncTask<String, Void, String> // Sayfa Arka Planda Yüklensin
    {
        /**
         * Items are collected in a fresh local list and only published to results in onPostExecute
         * on the UI thread, so the adapter never reads a half-filled list.
         */
        private ArrayList<AwaitngFiringItem> loaded; @Override protected String doInBackground(String... params) {loaded = new ArrayList<AwaitngFiringItem>(); // Dönüş değeri
            List<Pair<String, String>> pairs = new ArrayList<>(); // Post edilecek değerler
            // If no user is logged in, "0" is sent as the user id. Every value is base64-encoded,
            // and the reply is base64-decoded before it is parsed.
            pairs.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0"))); // Kullanıcı ID
            pairs.add(new Pair("param2", APP.base64Encode(APP.language_id))); // Dil ID
            pairs.add(new Pair("param3", APP.base64Encode("A"))); // platform
            try{
                String data = APP.base64Decode(APP.post1(pairs, APP.path + "/cart_controls/get_gift_approvals_data_list.php")); // Veriyi çek
                // A null or empty reply gives "false", and any exception, including a JSON parse
                // error, gives "catch"; in both cases the retry message is shown and results is
                // left as it was.
                if (data != null && !data.contentEquals("")) {
                    JSONArray array = new JSONObject(data).getJSONArray("part1"); // array
                    for (int i = 0; i < array.length(); i++) // Elemanları arrayvalue e aktar
                    {
                        JSONArray jsonArrayvalue = new JSONArray(array.get(i).toString());
                        // Each element of part1 is itself a JSON array, and any position past its
                        // length becomes "". For example, a three-entry row fills the first three
                        // constructor arguments and the other five get "".
                        AwaitngFiringItem item = new AwaitngFiringItem(jsonArrayvalue.length() > 0 ? jsonArrayvalue.get(0).toString() : "", jsonArrayvalue.length() > 1 ? jsonArrayvalue.get(1).toString() : "", jsonArrayvalue.length() > 2 ? jsonArrayvalue.get(2).toString() : "", jsonArrayvalue.length() > 3 ? jsonArrayvalue.get(3).toString() : "", jsonArrayvalue.length() > 4 ? jsonArrayvalue.get(4).toString() : "", jsonArrayvalue.length() > 5 ? jsonArrayvalue.get(5).toString() : "", jsonArrayvalue.length() > 6 ? jsonArrayvalue.get(6).toString() : "", jsonArrayvalue.length() > 7 ? jsonArrayvalue.get(7).toString() : ""); // Değişkenleri aktar
                        // The time field is read as seconds, and a non-numeric value falls back to
                        // 0. For example, "90" gives a countdown of 90000 ms and an end time 90000
                        // ms from now, while 0 makes the row show zeros at once.
                        int time_number = 0; try {time_number = Integer.parseInt(item.getTime());} catch (NumberFormatException e) { e.printStackTrace();} // Süreyi aktar
                        // Storing an absolute end time lets each row work out its true remaining
                        // time whenever it is bound or reattached, however long ago the data was
                        // loaded.
                        item.setCountdown(time_number * 1000); item.setEndTime(System.currentTimeMillis() + item.getCountdown()); loaded.add(item); // Bitiş zamanını hesapla dizide topla
                    }
                    return "true";
                } return "false";
            } catch (Exception e) {return "catch";}
        }
        @Override protected void onPostExecute(String result) {if (pd != null) {pd.dismiss();} if (refreshLayout != null) {refreshLayout.finishRefresh();} // Kapatma
            // The adapter is created and attached on the first success only; later loads just
            // replace results and notify the adapter.
            if (result.contentEquals("true")) {results_temp = loaded; results = results_temp; if(adapter==null){adapter=new lazy(m_activity); list.setAdapter(adapter);} adapter.notifyDataSetChanged();} // Listeyi dönecek diziye göre güncelle
            else {APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));}
        }
    }

    /**
     * The adapter counts and binds from the static results list rather than a list of its own, so
     * calling notifyDataSetChanged after results is replaced shows the new data.
     */
    public static class lazy extends BaseAdapter // Listeyi doldurmak için kullanılacak
    {
        private LayoutInflater inflater = null; ArrayList<AwaitngFiringItem> data;
        public lazy(Context context) {inflater = LayoutInflater.from(context);} // Constructor
        public int getCount() {return results.size();} public AwaitngFiringItem getItem(int position) {return results.get(position);} public long getItemId(int position) {return position;} // Elemanları döndür
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // Each recycled row view keeps its holder in its tag, so findViewById runs only once
            // per inflated view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout._c_item_awaiting_firings,parent, false);
                holder = new MyViewHolder();
                //Initializing the views
                holder.initView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }
            //Binding data and updating the views
            holder.bindData(results.get(position));
            //Update Item for countdown
            dealWithLifeCycle(holder, position);
            // The listener is set again on every bind so it captures the current position. The
            // remaining time is measured at click time from the stored end time, not from the time
            // of the load.
            convertView.setOnClickListener (new View.OnClickListener() {
                @Override public void onClick (View view)
                {selected_item = results.get(position); remaining_time = results.get(position).getEndTime()-System.currentTimeMillis(); mHandler.sendEmptyMessage(2);}});
            return convertView;
        }
        /**
         * The null check attaches the listener once per holder, so recycled views do not stack
         * listeners. The listener reads holder.mItem, the item bound most recently, rather than
         * the position it first saw.
         */
        private void dealWithLifeCycle(final MyViewHolder holder, final int position) {
            //Listen to when this View is attached to Window
            //and it can be added to count down again
            if (holder.attachListener == null) {
            // On reattach, the countdown restarts from the time still left. On detach it stops, so
            // off-screen rows do not keep ticking.
            holder.attachListener = new View.OnAttachStateChangeListener() { @Override public void onViewAttachedToWindow(View v) { AwaitngFiringItem item = holder.mItem; if (item != null) {holder.refreshTime(item.getEndTime()-System.currentTimeMillis());}}
            @Override public void onViewDetachedFromWindow(View v) {holder.getCvCountdownView().stop();} };
            holder.getCvCountdownView().addOnAttachStateChangeListener(holder.attachListener);}
        }
        static class MyViewHolder {
            private AwaitngFiringItem mItem;
            View.OnAttachStateChangeListener attachListener;
            TextView detail, name, status;
            SimpleDraweeView img;
            CountdownView timer;

            public void initView(View view) { detail = (TextView) view.findViewById(R.id.detail); name = (TextView) view.findViewById(R.id.name); status = (TextView) view.findViewById(R.id.status); img = (SimpleDraweeView) view.findViewById(R.id.img);timer = (CountdownView) view.findViewById(R.id.timer);}
            public void bindData(AwaitngFiringItem item) {
                mItem = item;
                name.setText(mItem.getName());
                detail.setText(mItem.getDetail());
                status.setText(mItem.getStatus());
                img.setImageURI(mItem.getImage());
                // The end listener is set again on every bind. When a visible row reaches zero it
                // sends message 1, which reloads the whole list from the server.
                timer.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {@Override public void onEnd(CountdownView cv) {mHandler.sendEmptyMessage(1);}});
                refreshTime(mItem.getEndTime()-System.currentTimeMillis());
            }
            /**
             * A positive value starts the countdown with that many milliseconds; zero or a
             * negative value stops it and shows all zeros.
             */
            public void refreshTime(long millisUntilFinished) {if (millisUntilFinished > 0) {timer.start(millisUntilFinished);} else { timer.stop(); timer.allShowZero(); }}
            public CountdownView getCvCountdownView() {return timer;}}}

    class Connection2 extends AsyncTask<String, Void, String> // Sayfa Arka Planda Yüklensin
    {
        @Override protected String doInBackground(String... params) {
            List<Pair<String, String>> pairs = new ArrayList<>(); // Post edilecek değerler
            pairs.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0"))); // Kullanıcı ID
            pairs.add(new Pair("param2", APP.base64Encode(selected_item.getId()))); // Öğe ID
            pairs.add(new Pair("param3", APP.base64Encode(selected_item.getBlock()))); // Blok
            pairs.add(new Pair("param4", APP.base64Encode(APP.language_id))); // Dil ID
            pairs.add(new Pair("param5", APP.base64Encode("A"))); // platform
            try{
                String data = APP.base64Decode(APP.post1(pairs, APP.path + "/cart_controls/send_gift_cancel_request.php")); // Veriyi çek
                if (data != null && !data.contentEquals("")) {
                    JSONObject object1 = new JSONObject(data);
                    acceptPart1 = object1.getString("part1"); // Response for accepting approve
                    acceptPart2 = object1.getString("part2"); // message of response
                    if (acceptPart1.contentEquals("OK")) {return "true";}
                    else if (acceptPart1.contentEquals("FAIL")) {return "error";} return "false";
                } return "false";
            } catch (Exception e) {return "catch";}
        }
        @Override protected void onPostExecute(String result) {if (pd != null) {pd.dismiss();} if (refreshLayout != null) {refreshLayout.finishRefresh();} // Kapatma
            if (result.contentEquals("true")) {results = results_temp; if(adapter==null){adapter=new lazy(m_activity); list.setAdapter(adapter);} adapter.notifyDataSetChanged();}
            else {APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));}
        }}
}
