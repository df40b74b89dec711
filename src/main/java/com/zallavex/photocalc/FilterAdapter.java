/*
 * Shows the host's filters as rows of name and formatted value. A tap opens the editor for that
 * row; a long press picks a context menu array id from the row index and the list size and asks
 * the host to show that menu. The list comes from the host at construction and is replaced through
 * setFilters, which redraws every row.
 */
package com.zallavex.photocalc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
	/**
	 * Host reloads assign a new list, so the rows change only when setFilters is called.
	 */
	private List<Filter> filters;
	private ListItemClickListener clickListener;
	private ListItemLongClickListener longClickListener;
	private FilterManagerPresenter host;
	
	// define an interface required by the viewholder object
	interface ListItemLongClickListener {
		boolean onListItemLongClick(int clickedItemIndex);
	}
	interface ListItemClickListener {
		void onListItemClick(int clickedItemIndex);
	}
	
	/**
	 * Both listeners read this adapter's own list, so menu choice matches the rows on screen.
	 */
	FilterAdapter(FilterManagerPresenter context) {
		host = context;
		filters = context.getFilters();
		clickListener = new ListItemClickListener() {
			@Override
			public void onListItemClick(int clickedItemIndex) {
				FilterAdapter.this.host.openEditor(true, clickedItemIndex);
			}
		};
		longClickListener = new ListItemLongClickListener() {
			@Override
			public boolean onListItemLongClick(int clickedItemIndex) {
				int action;
				// Checks run in order, so short lists get their own menus: with 3 items index 1 is
				// triple_middle; with 5 items index 2 is middle, index 3 penultimate and index 4
				// last.
				if((clickedItemIndex == 0) && (FilterAdapter.this.filters.size() == 1)) {
					action = R.array.context_menu_single;
				} else if((clickedItemIndex == 0) && (FilterAdapter.this.filters.size() == 2)) {
					action = R.array.context_menu_double_first;
				} else if(clickedItemIndex == 0) {
					action = R.array.context_menu_first;
				} else if((clickedItemIndex == 1) && (FilterAdapter.this.filters.size() == 2)) {
					action = R.array.context_menu_double_last;
				} else if((clickedItemIndex == 1) && (FilterAdapter.this.filters.size() == 3)) {
					action = R.array.context_menu_triple_middle;
				} else if(clickedItemIndex == 1) {
					action = R.array.context_menu_second;
				} else if(clickedItemIndex == (FilterAdapter.this.filters.size() - 2)) {
					action = R.array.context_menu_penultimate;
				} else if(clickedItemIndex == (FilterAdapter.this.filters.size() - 1)) {
					action = R.array.context_menu_last;
				} else {
					action = R.array.context_menu_middle;
				}
				// This only opens the context dialog; the move happens when an entry is
				// picked.
				FilterAdapter.this.host.showContextMenu(action, clickedItemIndex);
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		};
	}
	
	@Override
	public void onBindViewHolder(FilterViewHolder holder, int position) {
		holder.nameView.setText(filters.get(position).getName());
		holder.valueView.setText(filters.get(position).formatValue());
	}
	
	@Override
	public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_item_manager, parent, false);
		return new FilterViewHolder(view, clickListener, longClickListener);
	}
	
	@Override
	public int getItemCount() {
		return filters.size();
	}
	
	/**
	 * notifyDataSetChanged rebinds all rows, since a move to top or bottom can shift many
	 * positions at once.
	 */
	void setFilters(List<Filter> filters) {
		this.filters = filters;
		notifyDataSetChanged();
	}
	
	/**
	 * Listens on the inner item layout rather than the root view and forwards the row index to the
	 * adapter's listeners.
	 */
	static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		TextView nameView;
		TextView valueView;
		/**
		 * This field hides the base class's itemView and holds the child with id filter_list_item.
		 */
		RelativeLayout itemView;
		ListItemClickListener clickListener;
		ListItemLongClickListener longClickListener;
		
		FilterViewHolder(View view, ListItemClickListener listener, ListItemLongClickListener longListener) {
			super(view);
			clickListener = listener;
			longClickListener = longListener;
			nameView = view.findViewById(R.id.item_filter_name);
			valueView = view.findViewById(R.id.item_filter_value);
			itemView = view.findViewById(R.id.filter_list_item);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			// The index comes from getAdapterPosition() at click time, not from a value stored at bind time.
			clickListener.onListItemClick(getAdapterPosition());
		}
		
		@Override
		public boolean onLongClick(View v) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row is not bound to
			// data at that moment; the value is forwarded unchanged.
			return longClickListener.onListItemLongClick(getAdapterPosition());
		}
	}
}
