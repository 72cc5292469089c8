// Stand-in for com.scwang.smartrefresh (1.x package names, not served by Maven Central):
// called when the user has pulled the layout far enough to refresh.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
