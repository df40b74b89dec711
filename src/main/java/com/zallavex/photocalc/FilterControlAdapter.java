/*
 * Shows one row per selected filter id, each with a spinner over all filters set to that id, plus
 * a remove button when mode is 0. Choosing an entry writes its id into selectedIds at that row and
 * removing drops the row, and both then call host.reset. The list passed in is kept by reference,
 * so the caller sees each change. totalValue sums the values of the selected filters, counting a
 * filter once for each row that selects it.
 */
package com.zallavex.photocalc;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;

public class FilterControlAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private ArrayList<Long> selectedIds;
	private ArrayList<Filter> filters;
	private int selectedColor;
	private int normalColor;
	private int selectedTextColor;
	private int normalTextColor;
	/**
	 * 0 gives rows with a remove button, 1 rows with only a spinner; it is also every row's view
	 * type.
	 */
	private int mode;
	private InflaterProvider host;
	
	/**
	 * Extends SpinnerViewHolder so the spinner is found and bound the same way for both row types.
	 */
	class RemoveViewHolder extends FilterControlAdapter.SpinnerViewHolder {
		ImageButton removeButton;
		
		RemoveViewHolder(View view) {
			super(view);
			removeButton = view.findViewById(R.id.filter_remove);
		}
	}
	
	class SpinnerViewHolder extends RecyclerView.ViewHolder {
		Spinner spinner;
		
		SpinnerViewHolder(View view) {
			super(view);
			spinner = view.findViewById(R.id.filter_spinner);
		}
	}
	
	FilterControlAdapter(ArrayList<Long> selectedIds, ArrayList<Filter> filters, InflaterProvider host, int mode, int selectedColor, int normalColor, int selectedTextColor, int normalTextColor) {
		this.selectedIds = selectedIds;
		this.filters = filters;
		this.host = host;
		this.mode = mode;
		this.selectedColor = selectedColor;
		this.normalColor = normalColor;
		this.selectedTextColor = selectedTextColor;
		this.normalTextColor = normalTextColor;
	}
	
	private void bindSpinner(Spinner spinner, int position) {
		// With state saving off, the spinner's selection on rebuild comes only from selectedIds
		// below.
		spinner.setSaveEnabled(false);
		// A new spinner adapter is built on every bind.
		FilterSpinnerAdapter adapter = new FilterSpinnerAdapter(filters, host.getInflater(), selectedColor, normalColor, selectedTextColor, normalTextColor);
		spinner.setAdapter(adapter);
		long selected = selectedIds.get(position);
		// Linear search for the selected id; if none matches, the spinner stays on its default
		// first entry.
		for(int j = 0; j < filters.size(); j++) {
			if(filters.get(j).getId() == selected) {
				spinner.setSelection(j);
				break;
			}
		}
	}
	
	@Override
	public int getItemCount() {
		return selectedIds.size();
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		switch(mode) {
			case 0:
				FilterControlAdapter.RemoveViewHolder vh = (RemoveViewHolder) holder;
				bindSpinner(vh.spinner, position);
				vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// The holder's current position is used rather than position, since later
						// rows shift after a removal without being rebound.
						selectedIds.set(holder.getAdapterPosition(), id);
						host.reset();
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					
					}
				});
				vh.removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only the removed row is notified, so the remaining rows keep their bound
						// listeners.
						removeAt(holder.getAdapterPosition());
						host.reset();
					}
				});
				break;
			case 1:
				FilterControlAdapter.SpinnerViewHolder holder2 = (SpinnerViewHolder) holder;
				bindSpinner(holder2.spinner, position);
				holder2.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						selectedIds.set(holder.getAdapterPosition(), id);
						host.reset();
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					
					}
				});
				break;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row gets the same view type, which the holder casts in onBindViewHolder rely on.
		return mode;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = host.getInflater();
		switch(viewType) {
			case 0:
				return new RemoveViewHolder(inflater.inflate(R.layout.filter_control, parent, false));
			case 1:
				return new SpinnerViewHolder(inflater.inflate(R.layout.filter_control_swipeable, parent, false));
		}
		// Only view types 0 and 1 have a layout; any other mode gets null.
		return null;
	}
	
	void removeAt(int position) {
		selectedIds.remove(position);
		notifyItemRemoved(position);
	}
	
	ArrayList<Long> getSelectedIds() {
		return selectedIds;
	}
	
	/**
	 * Appends the first filter's id as a new last row, so filters must not be empty; with
	 * selection [7, 3] the new row is index 2.
	 */
	void addDefault() {
		selectedIds.add(Long.valueOf(filters.get(0).getId()));
		notifyItemInserted(selectedIds.size() - 1);
	}
	
	/**
	 * notifyDataSetChanged rebuilds every row so each one gets the holder type for the new mode.
	 */
	void setMode(int m) {
		mode = m;
		notifyDataSetChanged();
	}
	
	/**
	 * Example: ids [2, 2, 5] with values 1.0 for id 2 and 3.0 for id 5 sum to 5.0; an id with no
	 * matching filter adds nothing.
	 */
	double totalValue() {
		double sum = 0;
		for(long x : selectedIds) {
			for(Filter y : filters) {
				if(y.getId() == x) {
					sum += y.getValue();
					break;
				}
			}
		}
		return sum;
	}
}
