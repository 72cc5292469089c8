/*
 * Lists the user's past gift sends, with two tabs that pick which set the server returns. Each
 * onResume and each tab tap shows the progress dialog and starts a Connection that posts the
 * current selection; pull-to-refresh starts one without the dialog. On success the task swaps its
 * own parsed list into results, creates the single adapter on first use, and sets the tabs'
 * selected state and bold label to match selection. The adapter reads results directly, so
 * replacing that field and calling notifyDataSetChanged is what refreshes the rows.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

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

import tr.brirovex.classes.FiringHistoryItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class FiringHistory
        extends Activity {
    TextView tv_radio1;
    TextView tv_radio2;
    /**
     * Created empty in onCreate and replaced as a whole by each successful load.
     */
    ArrayList<FiringHistoryItem> results;
    /**
     * Runs after onCreate on first start and again each time the screen returns, so the list
     * reloads every time with the current selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pd.show();
        new FiringHistory.Connection().execute();
    }


    /**
     * Either 0 or 1, sent as the text "0" or "1" in param2. It is read when the task builds its
     * parameters.
     */
    protected int selection = 0;
    Activity m_activity;
    TransparentProgressDialog pd;
    /**
     * Created once, on the first successful load; later loads only notify it.
     */
    private FiringHistory.lazy adapter;
    private String part1[];
    JazzyListView list;
    private LinearLayout radio1,radio2;
    RefreshLayout refreshLayout;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_activity = this;
        pd = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout._z_firing_history);
        ViewStub stub = findViewById(R.id.lay_stub);
        stub.setLayoutResource(R.layout._b_top_img_txt_emp);
        stub.inflate();
        TextView tv_title = (TextView) findViewById(R.id.tv_baslik);
        tv_title.setText(getString(R.string.s_past_firing));
        tv_title.setTextColor(getResources().getColor(R.color.a_white11));
        LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView img_top_left = (ImageView) findViewById(R.id.img_left);
        img_top_left.setImageResource(R.drawable.b_prew);


        tv_radio1 = (TextView) findViewById(R.id.tv_radio1);
        tv_radio2 = (TextView) findViewById(R.id.tv_radio2);
        radio1 = (LinearLayout) findViewById(R.id.radio1);
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection changes at once, but the tab highlight changes only after a
                // successful load, so a failed load leaves the previous tab highlighted while
                // selection holds the new value.
                selection = 0;
                pd.show();
                // The "" argument is not read by doInBackground.
                new FiringHistory.Connection().execute("");
            }
        });
        radio2 = (LinearLayout) findViewById(R.id.radio2);
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 1;
                pd.show();
                new FiringHistory.Connection().execute("");
            }
        });
        // Initial tab look before the first load, which onResume starts.
        selection = 0;
        tv_radio1.setTypeface(null, Typeface.BOLD);
        tv_radio2.setTypeface(null, Typeface.NORMAL);

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new WaterDropHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                new FiringHistory.Connection().execute();
            }
        });
        list = (JazzyListView) findViewById(R.id.list);
        list.setTransitionEffect(10);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.a_black12)));
        list.setDividerHeight(((int) getResources().getDimension(R.dimen.dp_half)));
        list.setEmptyView(findViewById(android.R.id.empty));
        results=new ArrayList<>();
    }



    /**
     * Has no copy of its own; every call reads the activity's results field as it is at that
     * moment.
     */
    public class lazy extends BaseAdapter {
        ArrayList<FiringHistoryItem> data;
        private LayoutInflater inflater = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public FiringHistoryItem getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder holder;
            final FiringHistoryItem item = results.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout._c_item_firing_history, null);
                holder.name = (TextView) vi.findViewById(R.id.name);
                holder.detail = (TextView) vi.findViewById(R.id.detail);
                holder.date = (TextView) vi.findViewById(R.id.date);
                holder.status = (TextView) vi.findViewById(R.id.status);
                holder.img = (SimpleDraweeView) vi.findViewById(R.id.img);
                holder.img_status = (ImageView) vi.findViewById(R.id.img_status);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(item.getName());
            holder.detail.setText(item.getDetail());
            holder.date.setText(item.getDate());
            holder.status.setText(item.getStatus());
            holder.img.setImageURI(item.getImage());
            // "#FF" makes the colour opaque, so "00A0E0" becomes "#FF00A0E0". getColor must return
            // exactly six hex digits, or Color.parseColor throws IllegalArgumentException.
            holder.status.setTextColor(Color.parseColor("#FF" + item.getColor()));
            // The same colour tints the status icon so that it matches the status text.
            holder.img_status.setColorFilter(Color.parseColor("#FF" + item.getColor()));
            return vi;
        }

        public class ViewHolder {
            TextView name, detail, date, status;
            ImageView img_status;
            SimpleDraweeView img;
        }
    }


    class Connection extends AsyncTask<String, Void, String> {
        // Each task fills its own list, so overlapping loads never share one.
        ArrayList<FiringHistoryItem> results_temp;

        @Override
        protected String doInBackground(String... params) {
            results_temp = new ArrayList<>();
            FiringHistoryItem obj_temp;
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            // Appending "" turns selection into "0" or "1".
            parameters.add(new Pair("param2", APP.base64Encode(selection + "")));
            parameters.add(new Pair("param3", APP.base64Encode(APP.language_id)));
            parameters.add(new Pair("param4", APP.base64Encode("A")));
            try {
                String cevap = APP.post1(parameters, APP.path + "/cart_controls/get_gift_history_data_list.php");
                cevap = APP.base64Decode(cevap);
                if (cevap != null && !cevap.contentEquals("")) {
                    JSONObject jsonObj = new JSONObject(cevap);
                    JSONArray part1 = jsonObj.getJSONArray("part1");
                    for (int j = 0; j < part1.length(); j++) {
                        // Each row is an array of up to seven values; missing positions become ""
                        // rather than failing.
                        JSONArray obj_jsonArray = new JSONArray(part1.get(j).toString());
                        obj_temp = new FiringHistoryItem
                                (
                                        obj_jsonArray.length() > 0 ? obj_jsonArray.get(0).toString() : "",
                                        obj_jsonArray.length() > 1 ? obj_jsonArray.get(1).toString() : "",
                                        obj_jsonArray.length() > 2 ? obj_jsonArray.get(2).toString() : "",
                                        obj_jsonArray.length() > 3 ? obj_jsonArray.get(3).toString() : "",
                                        obj_jsonArray.length() > 4 ? obj_jsonArray.get(4).toString() : "",
                                        obj_jsonArray.length() > 5 ? obj_jsonArray.get(5).toString() : "",
                                        obj_jsonArray.length() > 6 ? obj_jsonArray.get(6).toString() : ""
                                );
                        results_temp.add(obj_temp);
                    }
                    // An empty part1 still counts as success and clears the list.
                    return "true";
                }
                return "false";
            } catch (Exception e) {
                return "catch";
            }
        }

        @Override
        protected void onPostExecute(String sonuc) {
            if (pd != null) {
                pd.dismiss();
            }
            if(refreshLayout!=null){
                refreshLayout.finishRefresh();
            }
            if (sonuc.contentEquals("true")) {
                // The swap happens on the UI thread, so the adapter never sees a half-built list.
                results=results_temp;
                // The adapter is attached only once; later loads keep it and just notify.
                if (adapter == null) {
                    adapter = new FiringHistory.lazy();
                    list.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                // The tab visuals follow selection only after data for that tab has arrived.
                if (selection == 0) {
                    radio1.setSelected(true);
                    radio2.setSelected(false);
                    tv_radio1.setTypeface(null, Typeface.BOLD);
                    tv_radio2.setTypeface(null, Typeface.NORMAL);
                } else {
                    radio2.setSelected(true);
                    radio1.setSelected(false);
                    tv_radio2.setTypeface(null, Typeface.BOLD);
                    tv_radio1.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                // Any failure keeps the old list and tab state and shows the generic retry
                // message.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

}
