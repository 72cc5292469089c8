/*
 * Shows a two-column grid of products under two horizontal rows, one for main categories and one
 * for sub categories, and hands the tapped product back to the calling activity as its result.
 * onCreate wires up the views and starts a ConnectionSub load, and pull-to-refresh or a tap on
 * either category row starts another. Each load posts the user id, the selected main and sub
 * category ids, the language id and a fixed flag, then parses three arrays from the reply into
 * fresh lists. On success, onPostExecute swaps in the product list and fill_products swaps both
 * category lists, redraws all three adapters and scrolls the rows to the selections. selected_page
 * and selected_sub_page are indexes into the category lists and are shared by the adapters, the
 * click handlers and the request builder.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.json.JSONObject;

import tr.brirovex.classes.CeptenAlMakeOwnItem;
import tr.brirovex.classes.MenuItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class CeptenAlMakeOwnProducts extends FragmentActivity
{
    Activity m_activity;
    /**
     * Read from the "coming_position" extra (0 when absent) and put back unchanged into the result
     * intent next to the chosen item.
     */
    int coming_position;
    /**
     * Header text, taken from the "title" extra.
     */
    String baslik;
    TransparentProgressDialog pd;
    JazzyGridView list;
    lazy adapter;
    /**
     * Product list the grid adapter reads. Each successful load replaces it with a new list
     * instead of changing it in place.
     */
    ArrayList<CeptenAlMakeOwnItem> results;

    RefreshLayout refreshLayout;

    rvMainCategoryAdapter adapter_main;
    rvSubCategoryAdapter adapter_sub;

    RecyclerView hl_main,hl_sub;
    /**
     * The plain lists back the two category rows. The _temp lists are filled by the background
     * task and only become the shown lists in fill_products.
     */
    ArrayList<MenuItem> results_categories, results_categories_temp;
    ArrayList<MenuItem> results_categories_sub, results_categories_sub_temp;

    /**
     * Index into results_categories, where -1 means nothing is selected yet. onPostExecute turns
     * -1 into 0 after the first successful load.
     */
    int selected_page = -1;
    int selected_sub_page = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_activity = this;
        coming_position = getIntent().getIntExtra("coming_position",0);
        baslik = getIntent().getExtras().getString("title");
        // Shown before each tap-triggered load and dismissed in onPostExecute.
        pd = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout._z_layout_gridview_products);

        // Inflating here replaces the stub with _b_top_img_txt_emp in the view tree before the
        // header lookups below run.
        ViewStub stub = (ViewStub) findViewById(R.id.lay_stub);
        stub.setLayoutResource(R.layout._b_top_img_txt_emp);
        stub.inflate();

        TextView title = (TextView)findViewById(R.id.tv_baslik);
        title.setText(baslik);
        title.setTextColor(getResources().getColor(R.color.a_white11));
        LinearLayout l = (LinearLayout)findViewById(R.id.top_left);
        l.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        ImageView img = (ImageView)findViewById(R.id.img_left);
        img.setImageResource(R.drawable.b_close);

        refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new WaterDropHeader(this));
        // A pull reloads with the current selections and does not show pd. onPostExecute calls
        // finishRefresh to end the animation.
        refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout)
            {
                new ConnectionSub().execute();
            }
        });

        list = (JazzyGridView)findViewById(R.id.list);
        list.setNumColumns(2);

        hl_main = (RecyclerView)findViewById(R.id.hl_main);
        hl_sub = (RecyclerView)findViewById(R.id.hl_sub);
        selected_page = -1;
        selected_sub_page = -1;
        results = new ArrayList<CeptenAlMakeOwnItem>();
        results_categories = new ArrayList<MenuItem>();
        results_categories_sub = new ArrayList<MenuItem>();

        // The empty onDraw draws no divider line, but the inherited getItemOffsets still adds
        // space after each item equal to the divider drawable's width.
        hl_main.addItemDecoration(new DividerItemDecoration(m_activity, LinearLayoutManager.HORIZONTAL)
        {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {}
        });
        adapter_main = new rvMainCategoryAdapter();
        LinearLayoutManager linearLayoutManager_main = new LinearLayoutManager(m_activity, LinearLayoutManager.HORIZONTAL, false);
        hl_main.setLayoutManager(linearLayoutManager_main);
        hl_main.setAdapter(adapter_main);

        hl_sub.addItemDecoration(new DividerItemDecoration(m_activity, LinearLayoutManager.HORIZONTAL)
        {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {}
        });
        adapter_sub = new rvSubCategoryAdapter();
        LinearLayoutManager linearLayoutManager_sub = new LinearLayoutManager(m_activity, LinearLayoutManager.HORIZONTAL, false);
        hl_sub.setLayoutManager(linearLayoutManager_sub);
        hl_sub.setAdapter(adapter_sub);

        // Both category lists are still empty here, so the rows show nothing until the first load
        // finishes.
        adapter_sub.notifyDataSetChanged();
        adapter_main.notifyDataSetChanged();

        results = new ArrayList<CeptenAlMakeOwnItem>();
        adapter = new lazy();
        list.setAdapter(adapter);

        // With both selections at -1, this first request sends "0" for both category ids.
        pd.show();
        new ConnectionSub().execute();
    }

    /**
     * Grid adapter over results. It reads the field on every call, so reassigning results and
     * notifying is enough to show a new list.
     */
    public class lazy extends BaseAdapter
    {
        LayoutInflater inflater = null;

        public lazy()
        {
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount()
        {
            return results.size();
        }

        public CeptenAlMakeOwnItem getItem(int position)
        {
            return results.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag when one is given. The click listener is set
         * again on every bind, so a recycled cell always returns the item at its current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            final ViewHolder holder;
            final CeptenAlMakeOwnItem item = results.get(position);
            if (convertView == null)
            {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout._c_item_make_own_product, null);
                holder.img = (SimpleDraweeView) vi.findViewById(R.id.img);
                holder.name = (TextView) vi.findViewById(R.id.name);
                holder.size = (TextView) vi.findViewById(R.id.size);
                holder.price = (TextView) vi.findViewById(R.id.price);
                vi.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) vi.getTag();
            }

            holder.img.setImageURI(item.getImage());
            holder.name.setText(item.getName());
            holder.size.setText(item.getType());
            // Price and price type are joined by one space. For example, price "12" and type
            // "unit" give "12 unit".
            holder.price.setText(item.getPrice() + " " + item.getPrice_type());
            vi.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Passing item to putExtra compiles only because CeptenAlMakeOwnItem is
                    // Serializable or Parcelable. The caller gets RESULT_OK with the item and
                    // coming_position.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("coming_position", coming_position);
                    returnIntent.putExtra("item",item);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            return vi;
        }

        public class ViewHolder
        {
            SimpleDraweeView img;
            TextView name,size,price;
        }
    }

    /**
     * Records the tapped index and redraws both rows, so the highlight moves and the sub highlight
     * clears before the reload starts.
     */
    private void select_main_category(final int position)
    {
        selected_page = position;
        // The sub selection is cleared whenever the main category changes, so the request sends
        // "0" and the first entry of the new sub list is selected once it loads.
        selected_sub_page = -1;
        adapter_main.notifyDataSetChanged();
        adapter_sub.notifyDataSetChanged();
        pd.show();
        new ConnectionSub().execute();
    }

    /**
     * Keeps the main selection, so the request carries both the current main id and the newly
     * tapped sub id.
     */
    private void select_sub_category(final int position)
    {
        selected_sub_page = position;
        adapter_sub.notifyDataSetChanged();
        pd.show();
        new ConnectionSub().execute();
    }

    /**
     * Runs the request off the UI thread. It returns "true" after a full parse, "false" for a null
     * or empty reply, and "catch" if anything throws.
     */
    class ConnectionSub extends AsyncTask<String, Void, String>
    {
        /**
         * Built only in doInBackground and handed to the UI thread by onPostExecute assigning it
         * to results.
         */
        ArrayList<CeptenAlMakeOwnItem> results_loaded;

        @Override
        protected String doInBackground(String... urls)
        {
            final String m_url = APP.path + "/cart_controls/get_category_product_data_list.php";

            // This builds a new product list that replaces the one the grid adapter reads on the
            // UI thread, just before fill_products notifies it. Categories go to the temp lists
            // too, because the parameters below still index the lists currently shown.
            results_loaded = new ArrayList<CeptenAlMakeOwnItem>();
            results_categories_temp = new ArrayList<MenuItem>();
            results_categories_sub_temp = new ArrayList<MenuItem>();
            List<Pair<String,String>> list = new ArrayList<Pair<String,String>>();
            // A user id is sent only when APP.main_user is set; otherwise "0" is sent. Each value
            // goes through APP.base64Encode before it is posted.
            list.add(new Pair("param1",APP.base64Encode((APP.main_user != null) ? APP.main_user.id : "0")));
            // an index outside the current category lists is sent as "0", like no selection
            list.add(new Pair("param2",APP.base64Encode((selected_page == -1 || selected_page >= results_categories.size()) ? "0" : results_categories.get(selected_page).getId())));
            list.add(new Pair("param3",APP.base64Encode((selected_sub_page != -1 && selected_sub_page < results_categories_sub.size()) ? results_categories_sub.get(selected_sub_page).getId() : "0")));
            list.add(new Pair("param4",APP.base64Encode(APP.language_id)));
            list.add(new Pair("param5",APP.base64Encode("A")));
            try
            {
                // The reply is decoded with APP.base64Decode before parsing.
                String json = APP.base64Decode(APP.post1(list, m_url));
                if (json != null && !json.contentEquals(""))
                {
                    JSONObject o = new JSONObject(json);

                    // getJSONArray throws if any of the three keys is missing or is not an array.
                    // That ends in the catch below, so the reply must hold all three arrays.
                    JSONArray part1 = o.getJSONArray("part1");
                    JSONArray part2 = o.getJSONArray("part2");
                    JSONArray part3 = o.getJSONArray("part3");

                    MenuItem item;
                    for (int i = 0; i < part1.length(); i++)
                    {
                        // Each element is parsed again from its string form, so it may be a JSON
                        // array or a string holding JSON array text. Missing trailing fields
                        // become "". For example, a two-element entry fills the first two
                        // constructor arguments and leaves the other four empty.
                        JSONArray m = new JSONArray(part1.get(i).toString());
                        item = new MenuItem((m.length() > 0) ? m.get(0).toString() : "",
                                (m.length() > 1) ? m.get(1).toString() : "",
                                (m.length() > 2) ? m.get(2).toString() : "",
                                (m.length() > 3) ? m.get(3).toString() : "",
                                (m.length() > 4) ? m.get(4).toString() : "",
                                (m.length() > 5) ? m.get(5).toString() : "");
                        results_categories_temp.add(item);
                    }

                    for (int i = 0; i < part2.length(); i++)
                    {
                        JSONArray m = new JSONArray(part2.get(i).toString());
                        item = new MenuItem((m.length() > 0) ? m.get(0).toString() : "",
                                (m.length() > 1) ? m.get(1).toString() : "",
                                (m.length() > 2) ? m.get(2).toString() : "",
                                (m.length() > 3) ? m.get(3).toString() : "",
                                (m.length() > 4) ? m.get(4).toString() : "",
                                (m.length() > 5) ? m.get(5).toString() : "");
                        results_categories_sub_temp.add(item);
                    }

                    CeptenAlMakeOwnItem item2;
                    for (int i = 0; i < part3.length(); i++)
                    {
                        JSONArray m = new JSONArray(part3.get(i).toString());
                        // Products take up to seven positional fields, with the same "" default
                        // for any that are missing.
                        item2 = new CeptenAlMakeOwnItem(
                                (m.length() > 0) ? m.get(0).toString() : "",
                                (m.length() > 1) ? m.get(1).toString() : "",
                                (m.length() > 2) ? m.get(2).toString() : "",
                                (m.length() > 3) ? m.get(3).toString() : "",
                                (m.length() > 4) ? m.get(4).toString() : "",
                                (m.length() > 5) ? m.get(5).toString() : "",
                                (m.length() > 6) ? m.get(6).toString() : "");
                        results_loaded.add(item2);
                    }
                    return "true";
                }
                else
                {
                    return "false";
                }
            }
            catch (Exception e){}
            return "catch";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (pd != null)
            {
                pd.dismiss();
            }
            if(refreshLayout != null)
            {
                refreshLayout.finishRefresh();
            }
            if (result.contentEquals("true"))
            {
                // After the first successful load, both -1 selections become 0, so the first entry
                // of each row is highlighted. If the sub list came back empty, selected_sub_page
                // is still 0, and the next request sends "0" through the range check.
                if (selected_page == -1){
                    selected_page = 0;
                }
                if (selected_sub_page == -1){
                    selected_sub_page = 0;
                }
                // The swap happens here, before fill_products notifies the grid, so getCount and
                // getView see the new list.
                results = results_loaded;
                fill_products();
            }
            else if (result.contentEquals("false"))
            {
                // A "false" reply and an exception both show the same retry message, and all lists
                // stay as they were.
                APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
            }
            else if (result.contentEquals("catch"))
            {
                APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
            }
        }
    }

    /**
     * Notifies the grid for the already swapped results, then swaps in the category lists parsed
     * by the same task and redraws both rows.
     */
    private void fill_products()
    {
        adapter.notifyDataSetChanged();

        results_categories = results_categories_temp;
        results_categories_sub = results_categories_sub_temp;
        adapter_main.notifyDataSetChanged();
        adapter_sub.notifyDataSetChanged();

        // The scroll runs 250 ms later, once the notified rows have had time to lay out, and it
        // brings the selected entries into view.
        hl_sub.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hl_main.smoothScrollToPosition(selected_page);
                hl_sub.smoothScrollToPosition(selected_sub_page);
            }
        },250);
    }

    /**
     * Adapter for the main category row over results_categories. A tap calls select_main_category
     * with the row's index.
     */
    class rvMainCategoryAdapter extends RecyclerView.Adapter<rvMainCategoryAdapter.GroceryViewHolder>
    {
        public rvMainCategoryAdapter() {}

        @Override
        public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout._c_item_hl_main, parent, false);
            return new GroceryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GroceryViewHolder holder, final int position)
        {
            // The position is captured at bind time. Every notifyDataSetChanged rebinds all rows,
            // so the captured index matches the current list.
            holder.ll_root.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    select_main_category(position);
                }
            });
            holder.title.setText(results_categories.get(position).getTitle());

            // Only the row whose index equals selected_page is marked selected and drawn in bold
            // italic. Every other row is reset, because views are recycled.
            if (selected_page == position){
                holder.ll_root.setSelected(true);
                holder.title.setTypeface(null, Typeface.BOLD_ITALIC);
            }else{
                holder.ll_root.setSelected(false);
                holder.title.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount()
        {
            return results_categories.size();
        }

        public class GroceryViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout ll_root;
            TextView title;
            public GroceryViewHolder(View view)
            {
                super(view);

                ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
                title = (TextView) view.findViewById(R.id.title);
            }
        }
    }

    /**
     * Adapter for the sub category row. It mirrors the main adapter but reads
     * results_categories_sub and selected_sub_page, and a tap calls select_sub_category.
     */
    class rvSubCategoryAdapter extends RecyclerView.Adapter<rvSubCategoryAdapter.GroceryViewHolder>
    {
        public rvSubCategoryAdapter() {}

        @Override
        public GroceryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout._c_item_hl_sub, parent, false);
            return new GroceryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GroceryViewHolder holder, final int position)
        {
            holder.ll_root.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    select_sub_category(position);
                }
            });
            holder.title.setText(results_categories_sub.get(position).getTitle());

            // The row is reset in the else branch, because a recycled view may still carry the
            // previous row's selected state and bold italic face.
            if (selected_sub_page == position){
                holder.ll_root.setSelected(true);
                holder.title.setTypeface(null, Typeface.BOLD_ITALIC);
            }else{
                holder.ll_root.setSelected(false);
                holder.title.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount()
        {
            return results_categories_sub.size();
        }

        public class GroceryViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout ll_root;
            TextView title;
            public GroceryViewHolder(View view)
            {
                super(view);

                ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
                title = (TextView) view.findViewById(R.id.title);
            }
        }
    }
}
