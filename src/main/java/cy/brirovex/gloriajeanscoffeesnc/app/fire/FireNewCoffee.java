/*
 * Shows the user's items from the server in a grid and lets them choose how many of each to send,
 * then passes that choice to FiringFriends. The Connection task loads the rows in the background,
 * and its onPostExecute puts them into the shared results list that the lazy adapter reads. The
 * adapter's click handlers change each item's used count in place, redraw the grid and call
 * checkButtonActive, which enables the lay_fire button. Tapping lay_fire encodes the chosen counts
 * as comma-separated "id:used" pairs and starts FiringFriends with request code 1. A RESULT_OK
 * from FiringFriends is passed back to this screen's caller, and this screen then closes.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import com.twotoasters.jazzylistview.JazzyGridView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.brirovex.classes.FireNewCoffeeItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class FireNewCoffee extends Activity {
    Activity m_activity;
    TransparentProgressDialog progressDialog;
    RefreshLayout refreshLayout;
    LinearLayout lay_fire;

    /**
     * Shared by every part of the screen: the adapter reads it, the click handlers change its
     * items' used counts, and onPostExecute replaces the whole list; it starts empty so the grid
     * shows no cells before the first load.
     */
    ArrayList<FireNewCoffeeItem> results;
    JazzyGridView list;
    lazy adapter;

    /**
     * Rebuilt from scratch on each tap of lay_fire, so counts from an earlier tap never carry
     * over.
     */
    String selected_item_datas = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        // Shown only for the first load below and dismissed in onPostExecute; pull-to-refresh
        // loads rely on the refresh header instead.
        progressDialog = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout._z_fire_new_coffee);
        // The header views looked up next (tv_baslik, top_left, img_left) are found only after
        // this stub is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.lay_stub);
        stub.setLayoutResource(R.layout._b_top_img_txt_emp);
        stub.inflate();
        TextView tv_baslik = (TextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_fire_new_coffee));
        tv_baslik.setTextColor(getResources().getColor(R.color.a_white11));
        LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView img_left = (ImageView) findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_prew);

        lay_fire = (LinearLayout) findViewById(R.id.lay_fire);
        lay_fire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: items with id/used 7/2, 9/0 and 12/1 give "7:2,12:1"; items with used 0
                // are skipped and no comma comes before the first pair.
                selected_item_datas = "";
                if (results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        if (results.get(i).getUsed() > 0) {
                            if (selected_item_datas.contentEquals("")) {
                                selected_item_datas = results.get(i).getId() + ":" + results.get(i).getUsed();
                            } else {
                                selected_item_datas += "," + results.get(i).getId() + ":" + results.get(i).getUsed();
                            }
                        }
                    }
                }
                // FiringFriends opens only when at least one item has a used count; request code 1
                // is what onActivityResult checks.
                if (!selected_item_datas.contentEquals("")) {
                    startActivityForResult(new Intent(m_activity, FiringFriends.class).putExtra("gift_detail", selected_item_datas), 1);
                }
            }
        });

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new WaterDropHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Each pull starts a new load, and that load's onPostExecute calls finishRefresh
                // to stop the header animation.
                new Connection().execute();
            }
        });

        list = (JazzyGridView) findViewById(R.id.list);
        list.setTransitionEffect(10);
        list.setEmptyView(findViewById(android.R.id.empty));
        // The list must exist before the adapter is attached, because getCount reads
        // results.size().
        results = new ArrayList<>();
        adapter = new lazy();
        list.setAdapter(adapter);

        progressDialog.show();
        new Connection().execute();
    }

    /**
     * Enables and fully shows lay_fire when any item has used above 0, and otherwise disables it
     * and dims it to half opacity; each adapter click handler calls it after a count changes.
     */
    private void checkButtonActive() {
        boolean have_used_item = false;
        if (results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getUsed() > 0) {
                    have_used_item = true;
                    break;
                }
            }
        }
        if (have_used_item) {
            lay_fire.setEnabled(true);
            lay_fire.setAlpha(1f);
        } else {
            lay_fire.setEnabled(false);
            lay_fire.setAlpha(0.5f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK from FiringFriends this returns RESULT_OK with an empty intent and closes;
        // Firing then closes as well, because it opened this screen with the same request code.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Reads the outer results field on every call, so replacing that list and calling
     * notifyDataSetChanged is enough to show new data.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public FireNewCoffeeItem getItem(int i) {
            return results.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final int position = i;
            final FireNewCoffeeItem item = results.get(position);
            lazy.ViewHolder holder;
            View vi;
            // New cells store their child views in a ViewHolder tag, and recycled cells reuse
            // those lookups.
            if (convertView == null) {
                holder = new lazy.ViewHolder();
                vi = inflater.inflate(R.layout._c_item_fire_new_coffee, null);
                holder.name = vi.findViewById(R.id.name);
                holder.size = vi.findViewById(R.id.size);
                holder.remaining = vi.findViewById(R.id.remaining);
                holder.count = vi.findViewById(R.id.count);
                holder.img = vi.findViewById(R.id.img);
                holder.selection = vi.findViewById(R.id.selection);
                holder.lay_count = vi.findViewById(R.id.lay_count);
                holder.img_add = vi.findViewById(R.id.img_add);
                holder.img_remove = vi.findViewById(R.id.img_remove);
                vi.setTag(holder);
            } else {
                vi = convertView;
                holder = (lazy.ViewHolder) vi.getTag();
            }

            // A selected item keeps used between 1 and its amount: plus is disabled at the amount
            // and minus at 1, so the buttons never clear a selection. With amount 3 and used 3,
            // only minus stays active.
            if (item.getUsed() > 0) {
                holder.lay_count.setVisibility(View.VISIBLE);
                holder.selection.setSelected(true);
                if (item.getUsed() == item.getAmount()){
                    holder.img_add.setEnabled(false);
                    holder.img_add.setAlpha(0.5f);
                }else {
                    holder.img_add.setEnabled(true);
                    holder.img_add.setAlpha(1f);
                }
                if (item.getUsed() == 1){
                    holder.img_remove.setEnabled(false);
                    holder.img_remove.setAlpha(0.5f);
                }else {
                    holder.img_remove.setEnabled(true);
                    holder.img_remove.setAlpha(1f);
                }
            } else {
                holder.lay_count.setVisibility(View.GONE);
                holder.selection.setSelected(false);
            }

            holder.name.setText(item.getName());
            // The underline flag is OR-ed in, so binding the same recycled view again leaves the
            // flags unchanged.
            holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.size.setText(item.getType());
            holder.img.setImageURI(item.getImage());
            // Shows what is still free to choose: amount 5 with used 2 displays 3.
            holder.remaining.setText(Html.fromHtml(getString(R.string.s_remaining_amount_x, "" + (item.getAmount() - item.getUsed()))));
            holder.count.setText("" + item.getUsed());
            // Listeners are set again on every bind so that they use this row's position and item,
            // not those of the row the recycled view showed before.
            holder.img_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This guard keeps used at or below the amount even if the disabled button
                    // still receives a click.
                    if (item.getUsed() < item.getAmount()) {
                        FireNewCoffeeItem edit_item = results.get(position);
                        edit_item.setUsed(edit_item.getUsed() + 1);
                        results.set(position, edit_item);
                    }
                    // Redraws every cell so the count, the remaining text and the enabled state of
                    // both buttons follow the new value.
                    notifyDataSetChanged();
                    checkButtonActive();
                }
            });
            holder.img_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This guard keeps used from going below 0.
                    if (item.getUsed() > 0) {
                        FireNewCoffeeItem edit_item = results.get(position);
                        edit_item.setUsed(edit_item.getUsed() - 1);
                        results.set(position, edit_item);
                    }
                    notifyDataSetChanged();
                    checkButtonActive();
                }
            });
            // A tap on the cell toggles the selection: a selected item drops to 0, and an
            // unselected item goes to 1, but only if its amount is above 0, so items with amount 0
            // can never be chosen.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getUsed() > 0) {
                        FireNewCoffeeItem edit_item = results.get(position);
                        edit_item.setUsed(0);
                        results.set(position, edit_item);
                    } else if (item.getAmount() > 0) {
                        FireNewCoffeeItem edit_item = results.get(position);
                        edit_item.setUsed(1);
                        results.set(position, edit_item);
                    }
                    notifyDataSetChanged();
                    checkButtonActive();
                }
            });
            return vi;
        }

        public class ViewHolder {
            View selection;
            ImageView img_add, img_remove;
            LinearLayout lay_count;
            TextView name, remaining, count, size;
            SimpleDraweeView img;
        }
    }

    /**
     * Returns "true" when the rows were parsed, "false" for a null or empty response, and "catch"
     * when any exception is thrown.
     */
    class Connection extends AsyncTask<String, Void, String> {
        private ArrayList<FireNewCoffeeItem> loaded;

        @Override
        protected String doInBackground(String... strings) {
            // Rows are gathered in this private list and assigned to results only in onPostExecute
            // on the UI thread, so the adapter never reads a list that is still being filled.
            loaded = new ArrayList<>();
            List<Pair<String, String>> params = new ArrayList<>();
            // Every parameter is base64-encoded, and "0" is sent as the user id when no user is
            // logged in.
            params.add(new Pair<>("param1", APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
            params.add(new Pair<>("param2", APP.base64Encode(APP.language_id)));
            params.add(new Pair<>("param3", APP.base64Encode("A")));
            try {
                // The server's reply is base64-decoded before JSON parsing; a failed post or bad
                // JSON goes to the outer catch.
                String json = APP.base64Decode(APP.post1(params, APP.path + "/cart_controls/get_gifted_product_data_list.php"));
                if (json != null && !json.contentEquals("")) {
                    JSONObject jsonObject = new JSONObject(json);
                    // Each entry of "part1" is itself a row array, and it is parsed again from its
                    // string form; indexes 0 to 3 become the item's strings, and a missing index
                    // gives an empty string.
                    JSONArray array = jsonObject.getJSONArray("part1");
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray res = new JSONArray(array.get(i).toString());
                        FireNewCoffeeItem r;
                        int amount = 0;
                        try {
                            // A row without index 4 parses an empty string, which throws
                            // NumberFormatException and leaves amount at 0, so that item cannot be
                            // selected.
                            amount = Integer.parseInt((res.length() > 4) ? res.get(4).toString() : "");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        r = new FireNewCoffeeItem(
                                (res.length() > 0) ? res.get(0).toString() : "",
                                (res.length() > 1) ? res.get(1).toString() : "",
                                (res.length() > 2) ? res.get(2).toString() : "",
                                (res.length() > 3) ? res.get(3).toString() : "",
                                amount
                        );
                        loaded.add(r);
                    }
                    return "true";
                }
                return "false";
            } catch (Exception ex) {
                return "catch";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (refreshLayout != null)
                refreshLayout.finishRefresh();
            // The results list is replaced on every outcome; after a failure it is the partial or
            // empty list built before the failure.
            results = loaded;
            if (result.contentEquals("true")) {
                adapter.notifyDataSetChanged();
            } else {
                // Any result other than "true" shows the retry message and redraws the adapter
                // with the new list.
                adapter.notifyDataSetChanged();
                APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }
}
