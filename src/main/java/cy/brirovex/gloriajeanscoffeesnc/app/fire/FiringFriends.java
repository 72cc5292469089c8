/*
 * Shows a searchable list of friends fetched from the server and, once the user confirms one,
 * posts a gift request for that friend carrying the gift details passed in by the launching
 * intent. onCreate sets up the views and starts a Connection, which parses the rows and, on
 * success, gives them to a new lazy adapter through the results field. Typing in the search box
 * narrows the adapter's own filtered copy of the list. Tapping a row stores selected_item, asks
 * for approval and runs Connection2. On an OK reply, Connection2 opens AvaitingFiringsDetail with
 * the returned data and a countdown in milliseconds, sets RESULT_OK and finishes.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.brirovex.classes.AwaitngFiringItem;
import tr.brirovex.classes.FiringFriendItem;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.views.MyApproveDialog;

public class FiringFriends extends Activity {

    Activity m_activity;
    /**
     * Read once in onCreate from the "gift_detail" extra and sent unchanged as param3 of the gift
     * request; it is null if the extra is missing.
     */
    String gift_detail;
    /**
     * Shown before the first load and before each gift request. Both onPostExecute methods dismiss
     * it, including after a pull-to-refresh that never showed it.
     */
    TransparentProgressDialog pd;
    JazzyListView list;
    /**
     * Stays null until the first successful load, which is why the search watcher checks it before
     * filtering.
     */
    lazy adapter;
    RefreshLayout refreshLayout;
    /**
     * The full, unfiltered list. Every filter call rebuilds its result from here, and only a
     * successful Connection replaces it.
     */
    ArrayList<FiringFriendItem> results;
    EditText et_search;
    /**
     * Countdown in seconds parsed from acceptPart4. It is multiplied by 1000 when passed to the
     * detail screen.
     */
    int remaining_time = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        gift_detail = getIntent().getStringExtra("gift_detail");
        pd = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout._z_firing_friend);
        ViewStub stub = findViewById(R.id.lay_stub);
        stub.setLayoutResource(R.layout._b_top_img_txt_emp);
        stub.inflate();
        TextView tv_title = (TextView) findViewById(R.id.tv_baslik);
        tv_title.setText(getString(R.string.s_fire_new_coffee));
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


        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new WaterDropHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A new task is needed for each refresh because an AsyncTask runs only once; its
                // onPostExecute calls finishRefresh to stop the header.
                new Connection().execute();
            }
        });
        list = (JazzyListView) findViewById(R.id.list);
        list.setTransitionEffect(10);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.a_black12)));
        list.setDividerHeight(((int) getResources().getDimension(R.dimen.dp_half)));
        // ListView shows this view whenever the adapter reports zero rows, so an empty reply or a
        // search with no matches displays it.
        list.setEmptyView(findViewById(android.R.id.empty));
        et_search = (EditText) findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pd.show();
        new Connection().execute();
    }


    /**
     * Loads the friend list. It returns "true" once the reply is parsed, "false" when the decoded
     * reply is null or empty, and "catch" when the request or the JSON parsing throws.
     */
    class Connection extends AsyncTask<String, Void, String> {
        private ArrayList<FiringFriendItem> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            // Rows are parsed into a private list; results is replaced on the UI thread only on
            // success, so a failed load leaves the previous list in place.
            FiringFriendItem obj_temp;
            List<Pair<String, String>> parameters = new ArrayList<>();
            // With no signed-in user the id "0" is sent. Every parameter is base64-encoded before
            // posting.
            parameters.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            parameters.add(new Pair("param2", APP.base64Encode(APP.language_id)));
            parameters.add(new Pair("param3", APP.base64Encode("A")));
            try {
                String cevap = APP.post1(parameters, APP.path + "/cart_controls/get_gift_to_friend_data_list.php");
                // The reply is base64-decoded before the emptiness check, so the check applies to
                // the decoded text.
                cevap = APP.base64Decode(cevap);
                if (cevap != null && !cevap.contentEquals("")) {
                    JSONObject jsonObj = new JSONObject(cevap);
                    JSONArray part1 = jsonObj.getJSONArray("part1");
                    for (int j = 0; j < part1.length(); j++) {
                        // Each element of part1 is itself an array, parsed again from its string
                        // form. Missing positions become "", so a row holding only two values
                        // gives empty third and fourth constructor arguments.
                        JSONArray obj_jsonArray = new JSONArray(part1.get(j).toString());
                        obj_temp = new FiringFriendItem
                                (
                                        obj_jsonArray.length() > 0 ? obj_jsonArray.get(0).toString() : "",
                                        obj_jsonArray.length() > 1 ? obj_jsonArray.get(1).toString() : "",
                                        obj_jsonArray.length() > 2 ? obj_jsonArray.get(2).toString() : "",
                                        obj_jsonArray.length() > 3 ? obj_jsonArray.get(3).toString() : ""
                                );
                        loaded.add(obj_temp);
                    }
                    // An empty part1 still counts as success; it yields an empty list and the
                    // empty view.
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
                results = loaded;
                // The new adapter starts from the full list, so text already in the search box is
                // only applied after it changes again.
                adapter = new lazy();
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                // Both "false" and "catch" end here with the generic retry message; the previous
                // list stays on screen.
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }


    /**
     * Set by a row click and read by Connection2 both in the background and in the dismiss
     * listener, so it must be set before Connection2 starts.
     */
    FiringFriendItem selected_item;

    /**
     * Keeps its own filteredList, copied from results in the constructor, so it may only be built
     * after results is assigned.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<FiringFriendItem> filteredList = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
            filteredList = new ArrayList<>();
            filteredList.addAll(results);
        }

        @Override
        public int getCount() {
            return filteredList.size();
        }

        @Override
        public FiringFriendItem getItem(int position) {
            return filteredList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position within the current filtered list, not a server id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder holder;
            // The row comes from filteredList, so positions refer to the current search result,
            // not to results.
            final FiringFriendItem item = filteredList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout._c_item_firing_friends, null);
                holder.name = vi.findViewById(R.id.name);
                holder.detail = vi.findViewById(R.id.detail);
                holder.img = vi.findViewById(R.id.img);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(item.getName());
            holder.detail.setText(item.getCity());
            holder.img.setImageURI(item.getImage());
            // The listener is replaced on each bind so that a recycled row acts on its current
            // position.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time, so it follows filteredList as it stands when the row is
                    // tapped.
                    selected_item = filteredList.get(position);
                    MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_fire), getString(R.string.s_do_you_want_to_fire_the_selected_coffees_to_a_friend_named_x, selected_item.getName()), getString(R.string.s_fire), getString(R.string.s_vazgec), true);
                    alert.setNegativeClicl(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    alert.setPositiveClicl(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The approval dialog closes first; the progress dialog then stays up
                            // until Connection2 finishes.
                            alert.dismiss();
                            pd.show();
                            new Connection2().execute();
                        }
                    });
                    alert.show();
                }
            });
            return vi;
        }

        /**
         * Matching ignores case under the default locale and looks for the text anywhere in the
         * name or the city. For example, "AN" becomes "an" and keeps a friend named "Joanna".
         * Empty text restores the full list.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            filteredList = new ArrayList<>();
            if (charText.length() == 0) {
                filteredList.addAll(results);
            } else {
                for (FiringFriendItem wp : results) {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText) ||
                            wp.getCity().toLowerCase(Locale.getDefault()).contains(charText)) {
                        filteredList.add(wp);
                    }
                }
            }
            // A new list object was assigned, so the ListView must be told to redraw.
            notifyDataSetChanged();
        }

        public class ViewHolder {
            TextView name, detail;
            SimpleDraweeView img;
        }
    }


    /**
     * Filled by Connection2 from the reply. acceptPart1 is the status, acceptPart2 the message
     * shown to the user, and acceptPart3 and acceptPart4 are passed into AwaitngFiringItem, with
     * acceptPart4 also parsed as seconds.
     */
    String acceptPart1, acceptPart2, acceptPart3, acceptPart4, acceptPart5;
    /**
     * Comma-joined entries of the reply's part5 array. It is reset for each reply before the
     * entries are joined.
     */
    String images = "";

    /**
     * Sends the gift request. It returns "true" for status OK, "error" for FAIL, "false" for any
     * other status or an empty reply, and "catch" on any exception.
     */
    class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
            parameters.add(new Pair("param2", APP.base64Encode(selected_item.getId())));
            parameters.add(new Pair("param3", APP.base64Encode(gift_detail)));
            parameters.add(new Pair("param4", APP.base64Encode(APP.language_id)));
            parameters.add(new Pair("param5", APP.base64Encode("A")));
            try {
                String cevap = APP.post1(parameters, APP.path + "/cart_controls/send_gift_products_request.php");
                cevap = APP.base64Decode(cevap);
                if (cevap != null && !cevap.contentEquals("")) {
                    JSONObject jsonObj = new JSONObject(cevap);
                    // getString throws when a key is absent, so a reply missing any of part1 to
                    // part5 ends in "catch".
                    acceptPart1 = jsonObj.getString("part1");
                    acceptPart2 = jsonObj.getString("part2");
                    acceptPart3 = jsonObj.getString("part3");
                    acceptPart4 = jsonObj.getString("part4");
                    // part5 is read twice: here as an array joined into images, and below as raw
                    // text into acceptPart5. For example, ["a","b"] gives images "a,b". An empty
                    // array gives empty images.
                    JSONArray part6 = jsonObj.getJSONArray("part5");
                    images = "";
                    for (int j = 0; j < part6.length(); j++) {
                        if (j == 0) {
                            images = part6.get(j).toString();
                        } else {
                            images = images + "," + part6.get(j).toString();
                        }
                    }
                    acceptPart5 = jsonObj.getString("part5");
                    // The comparison is exact and case-sensitive, so "ok" falls through to
                    // "false".
                    if (acceptPart1.contentEquals("OK")) {
                        return "true";
                    } else if (acceptPart1.contentEquals("FAIL")) {
                        return "error";
                    } else {
                        return "false";
                    }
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
            if (sonuc.contentEquals("true")) {
                // Reset first so that a non-numeric acceptPart4 leaves 0 rather than the previous
                // value.
                remaining_time = 0;
                try {
                    // For example, "90" gives 90 seconds and an extra of 90000 milliseconds.
                    remaining_time = Integer.parseInt(acceptPart4);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Moving on waits until the user dismisses the success message.
                APP.show_status_with_dismiss(m_activity, 0, acceptPart2, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        AwaitngFiringItem obj_temp = new AwaitngFiringItem(selected_item.getId(), selected_item.getName(), selected_item.getImage(), "", "", acceptPart4, images, acceptPart3);
                        Intent intent = new Intent(m_activity, AvaitingFiringsDetail.class);
                        intent.putExtra("item", obj_temp);
                        // The multiplication is done in int before the cast to long, so values
                        // above 2147483 seconds overflow.
                        intent.putExtra("time", (long) (remaining_time * 1000));
                        startActivity(intent);
                        Intent returnIntent = new Intent();
                        // The caller is told the gift was sent, and finishing removes this screen
                        // so that Back from the detail screen does not return here.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            } else if (sonuc.contentEquals("error")) {
                // A FAIL status shows the server's own message as a type 2 status.
                APP.show_status(m_activity, 2, acceptPart2);
            } else {
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }


}
