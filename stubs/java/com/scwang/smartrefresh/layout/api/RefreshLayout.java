// Stand-in for com.scwang.smartrefresh (the 1.x package names, which Maven Central does not
// serve; the served 2.x renamed its packages). What this app calls on a pull-to-refresh layout.
package com.scwang.smartrefresh.layout.api;

import android.view.View;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    RefreshLayout setRefreshHeader(View header);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout finishRefresh();
}
