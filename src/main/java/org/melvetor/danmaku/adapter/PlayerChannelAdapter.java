/*
 * Feeds a list view with string rows, inflating a row layout only when no recycled view is given,
 * and colours each row's text by comparing its position with a stored selection that starts at row
 * 0.
 */
package org.melvetor.danmaku.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.evvovo.fungolivehd.aliyun.R;

/**
 * The province list of the local-channel panel; the selected province is drawn in orange.
 */
public class PlayerChannelAdapter extends ArrayAdapter<String> {

	private int selectedPosition = 0;

	public PlayerChannelAdapter(Activity context, List<String> provinces) {
		super(context, 0, provinces);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.player_conties_listitem, null);
		}
		TextView nameView = (TextView) view.findViewById(R.id.conties_item_name);
		nameView.setText(getItem(position));
		nameView.setTextColor(getContext().getResources().getColor(
				position == selectedPosition ? R.color.orange : R.color.player_tvname));
		return view;
	}

	/**
	 * Only stores the index; rows already drawn change colour when the list next asks for views.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
}
