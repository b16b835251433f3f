/*
 * Feeds a list view with local-channel rows, showing each item's TV name and colouring it against
 * a selection fixed when the adapter is built, since nothing here changes it later.
 */
package org.melvetor.danmaku.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.db.ContiesItem;

/**
 * One province's local channels; the row at selectedPosition is drawn in orange.
 */
public class PlayerSubChannelAdapter extends ArrayAdapter<ContiesItem> {

	private int selectedPosition;

	public PlayerSubChannelAdapter(Activity context, List<ContiesItem> items, int selectedPosition) {
		super(context, 0, items);
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.player_conties_sublistitem, null);
		}
		TextView nameView = (TextView) view.findViewById(R.id.conties_tvname);
		nameView.setText(getItem(position).getTvName());
		// Both colours are set on every call, so a recycled row that was drawn orange is reset for
		// its new position.
		nameView.setTextColor(getContext().getResources().getColor(
				position == selectedPosition ? R.color.orange : R.color.player_tvname));
		return view;
	}
}
