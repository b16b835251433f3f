/*
 * Wraps one inflated picture-style cell and looks up its child views by ID on first request,
 * keeping each for later calls, in the same way as ViewCacheHD. Unlike that class it adds a
 * ProcessView and a VIP icon view and has no name-area getter. A getter returns null when the
 * layout lacks the ID and then repeats the search on the next call. Its mode number is 0.
 */
package org.melvetor.danmaku.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.angel.devil.view.AsyncImageView;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.view.MarqueeTextView;
import org.melvetor.danmaku.view.ProcessView;

public class ViewCachePic implements ViewCache {
	private View baseView;
	private MarqueeTextView titleView;
	private TextView tvNameView;
	private AsyncImageView imageView;
	private ProcessView processView;
	private TextView timeView;
	private View picView;
	private ImageView anchorView;
	private View nameView;
	private ImageView vipView;

	/**
	 * All lookups search inside this view, so it must be the cell root that the holder is stored
	 * on.
	 */
	public ViewCachePic(View baseView) {
		this.baseView = baseView;
	}

	/**
	 * Found the first time it is asked for, then kept in vipView; the cast fails if vip_icon is
	 * not an ImageView.
	 */
	public ImageView getVipView() {
		if (vipView == null) {
			vipView = (ImageView) baseView.findViewById(R.id.vip_icon);
		}
		return vipView;
	}

	public MarqueeTextView getTitleView() {
		if (titleView == null) {
			titleView = (MarqueeTextView) baseView.findViewById(R.id.title);
		}
		return titleView;
	}

	public TextView getTvNameView() {
		if (tvNameView == null) {

			tvNameView = (TextView) baseView.findViewById(R.id.tvname);
		}
		return tvNameView;
	}

	public AsyncImageView getImageView() {
		if (imageView == null) {
			imageView = (AsyncImageView) baseView.findViewById(R.id.pic);
		}
		return imageView;
	}

	public ProcessView getProcessView() {
		if (processView == null) {
			processView = (ProcessView) baseView.findViewById(R.id.process);
		}
		return processView;
	}

	public TextView getTimeView() {
		if (timeView == null) {
			timeView = (TextView) baseView.findViewById(R.id.time);
		}
		return timeView;
	}

	public View getPicView() {
		if (picView == null) {
			picView = baseView.findViewById(R.id.picview);
		}
		return picView;
	}

	public View getNameView() {
		if (nameView == null) {
			nameView = baseView.findViewById(R.id.tvnamearea);
		}
		return nameView;
	}

	public ImageView getAnchorView() {
		if (anchorView == null) {
			anchorView = (ImageView) baseView.findViewById(R.id.anchor);
		}
		return anchorView;
	}

	@Override
	public int getModeType() {
		// Returns 0 like ViewCacheHD; only ViewCacheText reports 1.
		return 0;
	}
}
