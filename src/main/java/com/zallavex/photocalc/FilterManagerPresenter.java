/*
 * Contract between the filter manager screen and its presenter, covering list access and size,
 * insert and delete including deleting everything, the editor, the context menu, and the toolbar.
 */
package com.zallavex.photocalc;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;

public interface FilterManagerPresenter {
    void refresh();
    void setupToolbar(Toolbar toolbar);
    void showContextMenu(int action, int position);
    /**
     * Same signature as FilterDialogFragment.FilterDialogListener.createClickListener, taking the
     * menu's R.array id and a position.
     */
    DialogInterface.OnClickListener createClickListener(int itemsId, int position);
    void openEditor(boolean edit, int position);
    ArrayList<Filter> getFilters();
    int deleteFilter(long id, long link);
    long insertFilter(Filter filter, boolean update);
    Filter getFilter(int pos);
    int getSize();
    int deleteAll();
}
