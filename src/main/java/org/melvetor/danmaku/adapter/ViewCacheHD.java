/*
 * Wraps one inflated grid cell and finds its child views by ID lazily, keeping each on first
 * request so later binds of a recycled cell skip findViewById. HDAdapter creates one per inflated
 * cell and stores it in the cell's tag. A getter returns null if the layout lacks that ID, and a
 * null result is searched for again on the next call.
 */
package org.melvetor.danmaku.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.angel.devil.view.AsyncImageView;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.view.MarqueeTextView;

public class ViewCacheHD implements ViewCache {
	private View baseView;
	private RelativeLayout nameArea;
	private MarqueeTextView titleView;
	private TextView tvNameView;
	private AsyncImageView imageView;
	private TextView timeView;
	private View picView;
	private ImageView anchorView;
	private View nameView;

	/**
	 * Every getter searches only inside this view, so it must be the inflated cell root.
	 */
	public ViewCacheHD(View baseView) {
		this.baseView = baseView;
	}

	public MarqueeTextView getTitleView() {
		if (titleView == null) {
			// The cast throws ClassCastException if the layout's view with this ID is of another
			// class.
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

	public RelativeLayout getNameAreaView() {
		if (nameArea == null) {
			nameArea = (RelativeLayout) baseView.findViewById(R.id.namearea);
		}
		return nameArea;
	}

	public AsyncImageView getImageView() {
		if (imageView == null) {
			imageView = (AsyncImageView) baseView.findViewById(R.id.pic);
		}
		return imageView;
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
		// Returns 0, the same as ViewCachePic, whereas ViewCacheText returns 1.
		return 0;
	}
}
