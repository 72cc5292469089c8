/*
 * Shows a full-screen list of countries, each row with flag, name and code, and records which row
 * the user tapped. The inner adapter reads straight from the results list passed in; tapping a row
 * stores its index in selected_pos and dismisses, while the positive button dismisses without
 * touching selected_pos. Callers read selected_pos after dismissal, where -1 means nothing was
 * chosen.
 */
package tr.brirovex.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;

import tr.brirovex.classes.CountryItem;
import tr.brirovex.extras.MyTextView;

public class MyCountrySelectionDialog extends Dialog {

    Activity m_activity;
    MyTextView positive;
    public ArrayList<CountryItem> results;
    /**
     * Stays -1 until a row is tapped; afterwards it is an index into results.
     */
    public int selected_pos = -1;
    private final lazy adapter;

    public MyCountrySelectionDialog(Activity m_activity, ArrayList<CountryItem> results) {
        super(m_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout._a_my_selection_dialog);

        this.m_activity = m_activity;
        // Stored as given; the adapter reads this same list on every call.
        this.results = results;
        positive = (MyTextView) findViewById(R.id.positive);
        positive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        ListView list = (ListView) findViewById(R.id.list);
        adapter = new lazy();
        list.setAdapter(adapter);

    }

    public void setCustomDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Count, items and ids all come straight from results, with the position itself used as the
     * id.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;

        public lazy() {
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return results.size();
        }

        public CountryItem getItem(int position) {
            return results.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            final CountryItem item = results.get(position);
            View vi = view;
            ViewHolder holder;

            // Rows are inflated once and then recycled: the holder caches the child views in the
            // row's tag, so a reused view skips findViewById.
            if (view == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout._a_my_country_selection_dialog_item, null);
                holder.code = (TextView) vi.findViewById(R.id.code);
                holder.title = (TextView) vi.findViewById(androidx.media.R.id.title);
                holder.img_flag = (SimpleDraweeView) vi.findViewById(R.id.img_flag);
                vi.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }

            // All three fields are set on every bind, so a recycled row never shows values from
            // its previous country.
            holder.title.setText(item.getName());
            holder.code.setText(item.getCode());
            holder.img_flag.setImageURI(item.getFlag());

            // A new listener replaces the old one on every bind, so a recycled row reports its
            // current position rather than the one it was built for.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selected_pos = position;

                    dismiss();

                }
            });
            return vi;
        }

        public class ViewHolder {
            SimpleDraweeView img_flag;
            TextView title, code;
        }
    }
}
