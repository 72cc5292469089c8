/*
 * Keeps one horizontal LinearLayout inside the scroll view and fills it with every adapter row at
 * once. Existing children are offered back for reuse, and the observer calls fill() on each
 * change.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's rows out side by side and scrolls sideways. The rows are
 * rebuilt whenever the adapter reports a change.
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so only the current adapter's
		// changes rebuild the row.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Each existing child is passed as convertView, and a different returned view replaces
			// it at the same index. With 5 children and 3 rows, the first 3 are reused or swapped
			// and the loop below drops the last 2; a null adapter clears them all.
			View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			View v = adapter.getView(i, old, row);
			if (v != old) {
				if (old != null) row.removeViewAt(i);
				row.addView(v, i);
			}
		}
		while (row.getChildCount() > count) row.removeViewAt(count);
	}
}
