/*
 * Contract for the filter list: read filters in order or by position, insert or update them,
 * delete them by id together with their link, and set up the toolbar.
 */
package com.zallavex.photocalc;

import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

public interface FilterListController {
    int deleteFilter(long id, long link);
    int updateFilter(long id, Filter filter);
    void setupToolbar(Toolbar toolbar, View view);
    long insertFilter(Filter filter, boolean update);
    ArrayList<Filter> getFilters();
    Filter getFilter(int pos);
}
