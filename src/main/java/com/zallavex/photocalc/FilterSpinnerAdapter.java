/*
 * Adapts the filter list for a Spinner: the closed view shows name and formatted value, and each
 * drop-down row also gets background and text colors marking whether it is the selected position.
 * getView records the Spinner it is drawn in and getDropDownView reads that spinner's selection,
 * so the closed view must be drawn before the drop-down opens.
 */
package com.zallavex.photocalc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

class FilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private List<Filter> filters;
	private LayoutInflater inflater;
	/**
	 * Taken from getView's parent; null until the spinner first draws its closed view.
	 */
	private Spinner spinner;
	private int selectedColor;
	private int normalColor;
	private int selectedTextColor;
	private int normalTextColor;
	
	FilterSpinnerAdapter(List<Filter> filters, LayoutInflater inflater, int selectedColor, int normalColor, int selectedTextColor, int normalTextColor) {
		this.filters = filters;
		this.inflater = inflater;
		this.selectedColor = selectedColor;
		this.normalColor = normalColor;
		this.selectedTextColor = selectedTextColor;
		this.normalTextColor = normalTextColor;
	}
	
	@Override
	public int getCount() {
		return filters.size();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		int textColor;
		if(convertView == null) {
			// Inflated without a parent, so layout params on the item's root are not applied.
			convertView = inflater.inflate(R.layout.list_item_spinner_dropdown, null);
		}
		TextView nameView = convertView.findViewById(R.id.item_filter_name);
		TextView valueView = convertView.findViewById(R.id.item_filter_value);
		nameView.setText(((Filter) getItem(position)).getName());
		valueView.setText(((Filter) getItem(position)).formatValue());
		// Both branches set all colors because convertView may be recycled from a row in the other
		// state; with the spinner on position 2, only row 2 gets the selected colors.
		if(spinner.getSelectedItemPosition() == position) { //currently selected
			convertView.setBackgroundColor(selectedColor);
			nameView.setTextColor(selectedTextColor);
			textColor = selectedTextColor;
		} else {
			convertView.setBackgroundColor(normalColor);
			nameView.setTextColor(normalTextColor);
			textColor = normalTextColor;
		}
		valueView.setTextColor(textColor);
		return convertView;
	}
	
	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The filter's own id is what the spinner passes as id to onItemSelected, so
		// FilterControlAdapter stores filter ids, not positions.
		return filters.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(parent instanceof Spinner) {
			spinner = (Spinner) parent;
		}
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_spinner, null);
		}
		Filter item = filters.get(position);
		// A null entry leaves the view's texts as they were, fresh or recycled.
		if(item != null) {
			TextView nameView = convertView.findViewById(R.id.item_filter_name);
			TextView valueView = convertView.findViewById(R.id.item_filter_value);
			nameView.setText(item.getName());
			valueView.setText(item.formatValue());
		}
		return convertView;
	}
}
