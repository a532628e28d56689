/*
 * Feeds a list of strings into a wheel widget, showing each entry as text inside the wheel item
 * layout. Callers hand over the list with setData, and the wheel reads the count and the text
 * through the overrides.
 */
package com.galmetix.haixiu.profile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.List;

public class LocationDataAdapter extends AbstractWheelTextAdapter {
	private List<String> positions;

	public LocationDataAdapter(Context context) {
		super(context, R.layout.wheel_item, 0);
		setItemTextResource(R.id.position_name);
	}
	
	/**
	 * Keeps the caller's list reference as is. Nothing here notifies the wheel, so a redraw has to
	 * be triggered by the caller.
	 */
	public void setData(List<String> positions){
		this.positions = positions;
	}

	@Override
	public int getItemsCount() {
		// With no data set, the wheel sees zero items.
		return positions == null ? 0 : positions.size(); 
	}

	@Override
	protected CharSequence getItemText(int index) {
		return positions == null ? null : positions.get(index);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		return super.getItem(index, cachedView, parent);

	}

}
