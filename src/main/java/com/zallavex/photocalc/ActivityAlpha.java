/*
 * Hosts the filter screens and keeps the in-memory filter list, the selected filter ids, and two
 * ints named mode and order that back the focal length and extent labels. Each change to filters
 * opens the FilterRepository, writes, reloads the whole list with getAll and closes it, so
 * fragments read the fresh list through getFilters or getFilter afterwards. Context menu picks
 * come back through ContextMenuClickListener, which maps the entry index and the menu array id to
 * an edit, a move or a delete confirmation. Mode, order and selection are read from the store in
 * onCreate and written back in onPause only when they differ from the saved copies.
 */
package com.zallavex.photocalc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ActivityAlpha extends AppCompatActivity implements SelectionController, FilterManagerPresenter, FilterListController {
	private ArrayList<Filter> filters;
	private FilterRepository store;
	/**
	 * Last selection known to be in the store; saveState compares selectedIds against it to skip
	 * needless writes.
	 */
	private ArrayList<Long> savedIds;
	/**
	 * Last extent and focal length values read from or written to the store, compared in
	 * saveState.
	 */
	private int savedOrder;
	private int savedMode;
	/**
	 * Working selection; getSelection hands out this same list and applySelection replaces the
	 * reference.
	 */
	private ArrayList<Long> selectedIds;
	private int order;
	private int mode;
	/**
	 * Set after an insert so that, when the back stack next changes to one entry, the manager list
	 * scrolls to its last item.
	 */
	private boolean needsScroll = false;
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	/**
	 * Dialog type 3 carries the filter's name; it is shown in the child fragment manager of the
	 * fragment tagged manager, which must be attached at this point.
	 */
	public void confirmDelete(int position) {
		FilterDialogFragment.newInstance(3, 0, position, filters.get(position).getName()).show(getSupportFragmentManager().findFragmentByTag("manager").getChildFragmentManager(), "delete");
	}
	
	@Override
	public void setupMainToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}
	
	@Override
	public void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.filter_manager_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	/**
	 * Hides the title and home parts and fills the whole action bar with the given view.
	 */
	@Override
	public void setupToolbar(Toolbar toolbar, View manage) {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(manage, params);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}
	
	@Override
	public ArrayList<Filter> getFilters() {
		return filters;
	}
	
	/**
	 * Only replaces the list reference; no adapter is told about it here.
	 */
	@Override
	public void refresh() {
		store.open();
		filters = store.getAll();
		store.close();
	}
	
	@Override
	public int getSize() {
		return filters.size();
	}
	
	/**
	 * Remembers the menu array id and the item position so that the entry index picked in the
	 * dialog can be mapped back to an action.
	 */
	private class ContextMenuClickListener implements DialogInterface.OnClickListener {
		int position;
		int action;
		
		ContextMenuClickListener(int action, int position) {
			this.position = position;
			this.action = action;
		}
		
		// the meaning of each entry depends on which context menu was shown
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Example: for context_menu_first, entries 0 to 3 mean edit, down (2), bottom (4) and
			// delete; for context_menu_single, entry 1 is delete. Move codes are 1 up, 2 down, 3
			// top, 4 bottom.
			switch(which) {
				case 0: //edit
					openEditor(true, position);
					break;
				case 1:
					switch(action) {
						case R.array.context_menu_first:
						case R.array.context_menu_double_first:
							moveFilter(position, 2);
							break;
						case R.array.context_menu_middle:
						case R.array.context_menu_penultimate:
						case R.array.context_menu_last:
							moveFilter(position, 3);
							break;
						case R.array.context_menu_second:
						case R.array.context_menu_triple_middle:
						case R.array.context_menu_double_last:
							moveFilter(position, 1);
							break;
						case R.array.context_menu_single:
							confirmDelete(position);
							break;
					}
					break;
				case 2:
					switch(action) {
						case R.array.context_menu_first:
							moveFilter(position, 4);
							break;
						case R.array.context_menu_middle:
						case R.array.context_menu_penultimate:
						case R.array.context_menu_last:
							moveFilter(position, 1);
							break;
						case R.array.context_menu_second:
						case R.array.context_menu_triple_middle:
							moveFilter(position, 2);
							break;
						case R.array.context_menu_double_first:
						case R.array.context_menu_double_last:
							confirmDelete(position);
							break;
					}
					break;
				case 3:
					switch(action) {
						case R.array.context_menu_first:
						case R.array.context_menu_last:
						case R.array.context_menu_triple_middle:
							confirmDelete(position);
							break;
						case R.array.context_menu_middle:
						case R.array.context_menu_penultimate:
							moveFilter(position, 2);
							break;
						case R.array.context_menu_second:
							moveFilter(position, 4);
							break;
					}
					break;
				case 4:
					switch(action) {
						case R.array.context_menu_middle:
							moveFilter(position, 4);
							break;
						case R.array.context_menu_second:
						case R.array.context_menu_penultimate:
							confirmDelete(position);
							break;
					}
					break;
				// Entry 5 is delete for any menu id, without checking which menu was shown; in the
				// inner switches, menu ids not listed do nothing.
				case 5:
					confirmDelete(position);
					break;
			}
		}
	}
	
	@Override
	public DialogInterface.OnClickListener createClickListener(int action, int position) {
		return new ContextMenuClickListener(action, position);
	}
	
	/**
	 * A result of -1 marks a failed insert, so the list is reloaded only when the insert succeeded
	 * and update is set.
	 */
	@Override
	public long insertFilter(Filter filter, boolean update) {
		store.open();
		long id = store.insert(filter);
		if(update) {
			if(id != -1) { //successful
				filters = store.getAll();
			}
		}
		store.close();
		// Set even when the insert fails or update is false.
		needsScroll = true;
		return id;
	}
	
	@Override
	public int deleteFilter(long filterId, long link) {
		store.open();
		int result = store.delete(filterId, link);
		// Only a result of exactly 1 triggers a reload; any other count leaves the cached list
		// unchanged.
		if(result == 1) {
			filters = store.getAll();
		}
		store.close();
		return result;
	}
	
	/**
	 * Moves the filter with action code 1 up, 2 down, 3 top or 4 bottom, reloads the list, hands
	 * it to the manager fragment's adapter, then scrolls so the moved item stays in view.
	 */
	private void moveFilter(int position, int action) {
		store.open();
		// The Filter is taken before the reload, so position refers to the order the user saw.
		store.move(filters.get(position), action);
		filters = store.getAll();
		store.close();
		((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).adapter.setFilters(filters);
		// Example: moving item 5 down places it at 6, which is then made visible; bottom targets
		// filters.size() - 1 of the reloaded list.
		if(action == 1) { //up
			((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).ensureItemVisible(position - 1);
		} else if(action == 2) { //down
			((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).ensureItemVisible(position + 1);
		} else if(action == 3) { //top
			((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).ensureItemVisible(0);
		} else if(action == 4) { //bottom
			((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).ensureItemVisible(filters.size() - 1);
		}
	}
	
	/**
	 * Dialog type 2 gets the menu array id; its tag context is what openEditor looks up to dismiss
	 * it.
	 */
	@Override
	public void showContextMenu(int action, int position) {
		FilterDialogFragment.newInstance(2, action, position, null).show(getSupportFragmentManager().findFragmentByTag("manager").getChildFragmentManager(), "context");
	}
	
	@Override
	public int updateFilter(long filterId, Filter filter) {
		store.open();
		int result = store.updateFilter(filterId, filter);
		if(result == 1) {
			filters = store.getAll();
		}
		store.close();
		return result;
	}
	
	/**
	 * Passes the edit flag and position under keys prefixed with the package_id string, then swaps
	 * the editor into app_content.
	 */
	@Override
	public void openEditor(boolean edit, int position) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(getString(R.string.package_id) + ".isEdit", edit);
		bundle.putInt(getString(R.string.package_id) + ".position", position);
		Fragment fragment = new FilterEditorFragment();
		fragment.setArguments(bundle);
		
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("manager").getChildFragmentManager().findFragmentByTag("context");
		// Dismisses the context dialog that led here, if one is showing, before the editor
		// replaces the content.
		if(oldFragment != null) {
			((android.support.v4.app.DialogFragment) oldFragment).dismiss();
		}
		
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.app_content, fragment);
		transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// With the editor on the back stack, popping it changes the entry count, which the
		// listener set in onCreate checks for 1.
		transaction.addToBackStack(null);
		transaction.commit();
		// Runs the commit at once, so the editor fragment is in place when this method returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public int deleteAll() {
		store.open();
		int rows = store.deleteAll();
		// Zero rows leaves the cached list as it was.
		if(rows != 0) {
			filters = store.getAll();
		}
		store.close();
		return rows;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alpha);
		
		store = new FilterRepository(this);
		store.open();
		filters = store.getAll();
		// The saved copies start equal to the working values, so nothing is written in saveState
		// until something changes.
		mode = store.getFocalLen();
		savedMode = mode;
		order = store.getExtent();
		savedOrder = order;
		savedIds = store.getSelection();
		// A copy, so changes made to selectedIds do not also change savedIds and saveState can
		// detect them.
		selectedIds = new ArrayList<>(savedIds);
		store.close();
		
		// On recreation the fragment manager restores the existing fragments, so MainFragment is
		// added only on a fresh start.
		if(savedInstanceState == null) {
			MainFragment fragment = new MainFragment();
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.app_content, fragment, "main");
			transaction.commit();
		}
		
		getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The flag is cleared before the scroll so later back stack changes do not scroll
				// again; any exception, such as a missing manager fragment, is only printed.
				if(needsScroll && (getSupportFragmentManager().getBackStackEntryCount() == 1)) {
					try {
						needsScroll = false;
						((FilterManagerFragment) getSupportFragmentManager().findFragmentByTag("manager")).scrollToPosition(filters.size() - 1);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Writes mode, order and selection only where each differs from its saved copy; if writing
	 * mode or order throws, 1 is written and kept as the saved value instead.
	 */
	private void saveState() {
		store.open();
		try {
			if(mode != savedMode) {
				savedMode = mode;
				store.setFocalLen(mode);
			}
		} catch(Exception e) {
			savedMode = 1;
			store.setFocalLen(savedMode);
		}
		
		try {
			if(order != savedOrder) {
				savedOrder = order;
				store.setExtent(order);
			}
		} catch(Exception e) {
			savedOrder = 1;
			store.setExtent(savedOrder);
		}
		
		if(!selectedIds.equals(savedIds)) {
			// A new copy keeps later changes to selectedIds from also changing savedIds.
			savedIds = new ArrayList<>(selectedIds);
			store.setSelection(selectedIds);
		}
		store.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause stores changes before the activity can be stopped or destroyed.
		saveState();
	}
	
	@Override
	public ArrayList<Long> getSelection() {
		return selectedIds;
	}
	
	@Override
	public String getFocalLengthLabel() {
		return String.valueOf(mode);
	}
	
	@Override
	public String getExtentLabel() {
		return String.valueOf(order);
	}
	
	@Override
	public Filter getFilter(int position) {
		return filters.get(position);
	}
	
	/**
	 * Keeps the given list reference as it is; nothing reaches the store until saveState runs in
	 * onPause.
	 */
	@Override
	public void applySelection(int focalLength, int extent, ArrayList<Long> selection) {
		mode = focalLength;
		order = extent;
		selectedIds = selection;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
