/*
 * Wraps one inflated text-style row and looks up its child views lazily, keeping each after its
 * first successful lookup. Its IDs mostly carry a _text suffix, and beside the title, name, image,
 * ProcessView, anchor and VIP views it offers start and end time views and an ImageButton. It
 * reports mode 1, which sets it apart from the other holders. A getter returns null when the
 * layout lacks the ID and then repeats the search on the next call.
 */
package org.melvetor.danmaku.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.angel.devil.view.AsyncImageView;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.view.MarqueeTextView;
import org.melvetor.danmaku.view.ProcessView;

public class ViewCacheText implements ViewCache {
	private View baseView;
	private MarqueeTextView titleView;
	private TextView tvNameView;
	private AsyncImageView imageView;
	private ProcessView processView;
	private TextView startTimeView;
	private TextView endTimeView;
	private ImageButton paradeButton;
	private View picView;
	private ImageView anchorView;
	private View nameView;
	private ImageView vipView;

	/**
	 * All getters except getBaseView search inside this view, so it must be the row root.
	 */
	public ViewCacheText(View baseView) {
		this.baseView = baseView;
	}

	public View getBaseView() {
		if (baseView == null) {
			baseView = baseView.findViewById(R.id.baseview);
		}
		return baseView;
	}

	/**
	 * The title here comes from titlename_text, not from the title ID that the other holders use.
	 */
	public MarqueeTextView getTitleView() {
		if (titleView == null) {
			titleView = (MarqueeTextView) baseView
					.findViewById(R.id.titlename_text);
		}
		return titleView;
	}

	public TextView getTvNameView() {
		if (tvNameView == null) {

			tvNameView = (TextView) baseView.findViewById(R.id.tvname_text);
		}
		return tvNameView;
	}

	public AsyncImageView getImageView() {
		if (imageView == null) {
			imageView = (AsyncImageView) baseView.findViewById(R.id.pic_text);
		}
		return imageView;
	}

	public ProcessView getProcessView() {
		if (processView == null) {
			processView = (ProcessView) baseView.findViewById(R.id.process_text);
		}
		return processView;
	}

	/**
	 * The cast throws ClassCastException if program_parade is not an ImageButton in this layout.
	 */
	public ImageButton getParadeButton() {
		if (paradeButton == null) {
			paradeButton = (ImageButton) baseView
					.findViewById(R.id.program_parade);
		}
		return paradeButton;
	}

	/**
	 * starttime and endtime carry no _text suffix; they are still searched only within this row.
	 */
	public TextView getStartTimeView() {
		if (startTimeView == null) {
			startTimeView = (TextView) baseView.findViewById(R.id.starttime);
		}
		return startTimeView;
	}

	public TextView getEndTimeView() {
		if (endTimeView == null) {
			endTimeView = (TextView) baseView.findViewById(R.id.endtime);
		}
		return endTimeView;
	}

	/**
	 * This looks up the same pic_text ID as getImageView, so both return one view, kept in two
	 * separate fields.
	 */
	public View getPicView() {
		if (picView == null) {
			picView = baseView.findViewById(R.id.pic_text);
		}
		return picView;
	}

	public View getNameView() {
		if (nameView == null) {
			nameView = baseView.findViewById(R.id.tvnamearea_text);
		}
		return nameView;
	}

	public ImageView getAnchorView() {
		if (anchorView == null) {
			anchorView = (ImageView) baseView.findViewById(R.id.anchor_text);
		}
		return anchorView;
	}

	@Override
	public int getModeType() {
		// Returns 1, the only holder whose mode differs from 0.
		return 1;
	}

	/**
	 * The cast fails if vip_icon_text is not an ImageView; a missing ID gives null, which is
	 * searched again on each call.
	 */
	public ImageView getVipView() {
		if (vipView == null) {
			vipView = (ImageView) baseView.findViewById(R.id.vip_icon_text);
		}
		return vipView;
	}
}
