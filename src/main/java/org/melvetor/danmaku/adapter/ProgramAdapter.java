/*
 * Lists ProgramInfo schedule entries, each row showing a start time and a title, with a marker
 * image visible only on rows whose getCurProgram is true. Rows are recycled through a ViewHolder
 * kept in the view tag, and every call reads straight from the list given to the constructor.
 */
package org.melvetor.danmaku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.db.ProgramInfo;
import org.melvetor.danmaku.helper.Utils;

public class ProgramAdapter extends BaseAdapter {

	private ArrayList<ProgramInfo> infos;
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	public ProgramAdapter(Context context, ArrayList<ProgramInfo> infos) {
		this.infos = infos;
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		// Child lookups happen only when a row is first inflated; recycled rows reuse the holder's
		// references.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.program_item, null);
			viewHolder = new ViewHolder();
			viewHolder.timeView = (TextView) view
					.findViewById(R.id.starttime);
			viewHolder.titleView = (TextView) view
					.findViewById(R.id.programname);
			viewHolder.nowView = (ImageView) view
					.findViewById(R.id.nowplay);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.timeView.setText(infos.get(position).getTime());
		viewHolder.titleView.setText(infos.get(position).getProgram());
		Utils.Logging("infos.get(position).getCurProgram():"+infos.get(position).getCurProgram());
		// Both branches set the visibility, because a recycled row may still show the marker from
		// its earlier entry; INVISIBLE keeps the marker's space so the rows stay aligned.
		if (infos.get(position).getCurProgram()) {
			viewHolder.nowView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.nowView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	/**
	 * Holds the three child views of one row so getView skips findViewById on recycled rows.
	 */
	private class ViewHolder {
		TextView timeView;
		TextView titleView;
		ImageView nowView;
	}
}
