/*
 * Binds ItemBean entries into grid cells sized so that three rows fill the given layout, showing
 * each item's name and a cover image fetched through AsyncImageLoader. getView recycles cells
 * through a ViewCacheHD kept in the view tag, sizes the cell, tags the image view with its URL and
 * asks the loader for the drawable. When loadDrawable returns null, a memory-cache copy or a
 * default picture is shown until the callback arrives. The callback finds the image view by its
 * URL tag in the grid, so a cell recycled for another URL is left alone; otherwise it flips the
 * cell and clears the item's refresh flag.
 */
package org.melvetor.danmaku.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.angel.devil.image.AsyncImageCache;
import com.angel.devil.view.AsyncImageView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;
import java.util.Random;

import org.evvovo.fungolivehd.aliyun.R;
import org.melvetor.danmaku.activity.MainActivityHD;
import org.melvetor.danmaku.db.ItemBean;
import org.melvetor.danmaku.helper.Constants;

public class HDAdapter extends ArrayAdapter<ItemBean> {
	private GridView gridView;
	private RelativeLayout mainArea;
	private MainActivityHD mActivity;
	private AsyncImageLoader asyncImageLoader;
	private SharedPreferences settingPrefs;
	private SharedPreferences prefs;
	private AsyncImageCache asyncImageCache;

	public HDAdapter(Activity context, List<ItemBean> beans,
			GridView gridView, RelativeLayout layout) {
		super(context, 0, beans);
		this.gridView = gridView;
		asyncImageLoader = new AsyncImageLoader();
		asyncImageCache = new AsyncImageCache();
		// The cast means that passing any Activity other than MainActivityHD throws
		// ClassCastException.
		mActivity = (MainActivityHD) context;
		settingPrefs = mActivity.getSharedPreferences("org.evvovo.fungolivehd_preferences" ,Activity.MODE_PRIVATE);
		prefs = mActivity.getSharedPreferences(Constants.SHAREPREFERENCE_NAME,
				Activity.MODE_PRIVATE);
		this.mainArea = layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View viewtemp = convertView;
		ViewCacheHD viewCache = null;
		if (viewtemp == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			viewtemp = inflater.inflate(R.layout.list_item_hd, null);
			viewCache = new ViewCacheHD(viewtemp);
			viewtemp.setTag(viewCache);
		} else {
			viewCache = (ViewCacheHD) viewtemp.getTag();
		}
		WindowManager wm = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);
		// three rows fill the main area, each cell in 16:9
		int height = mainArea.getHeight();
		// For example, a main area 615 px high gives (615 - 15) / 3 = 200 px per row and 200 * 16
		// / 9 = 355 px width, with integer division truncating.
		height = (height - 15) / 3;
		int width = height * 16 / 9;

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				width, height);
		viewtemp.setLayoutParams(lp);
		final View rowView = viewtemp;
		final ItemBean itemBean = getItem(position);
		String imageUrl = itemBean.getFrameurl();
		boolean changeflag = itemBean.shouldRefresh();
		TextView nameView = viewCache.getTvNameView();
		nameView.setText(itemBean.getTvName());

		final AsyncImageView imageView = viewCache.getImageView();
		// The callback looks the view up by this tag, so rebinding a recycled cell to another URL
		// stops an older load from drawing here.
		imageView.setTag(imageUrl);
		Random ranNum = new Random();
		// Ranges from 1 to 4, so the flip lasts 300, 600, 900 or 1200 ms.
		final int probability = ranNum.nextInt(4) + 1;
		Drawable cachedImage = asyncImageLoader.loadDrawable(
				imageUrl, changeflag, false, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// This returns null when no view in the grid still carries this URL as its
						// tag, and then the result is dropped.
						ImageView imageViewByTag = (ImageView) gridView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							// Pivoting on the cell's centre makes the rotationX flip turn about
							// its middle rather than its top edge.
							ViewHelper.setPivotX(rowView,rowView.getWidth()/2f);
							ViewHelper.setPivotY(rowView,rowView.getHeight()/2f);
							ObjectAnimator.ofFloat(rowView,
									"rotationX", 0.0f, 360f)
									.setDuration(
											300 * probability)
									.start();
							imageViewByTag
									.setImageDrawable(imageDrawable);
							// After a successful display, later binds pass false as changeflag for
							// this item.
							itemBean.setShouldRefresh(false);
						}
					}
				});
		// Fallback order is the loader's direct result, then the memory cache, then the bundled
		// default drawable.
		if (cachedImage == null) {
			Drawable drawable = asyncImageLoader
					.getDrawableFromMemCache(imageUrl);
			if (drawable == null) {
				imageView.setImageResource(R.drawable.live_default);
			} else {
				imageView.setImageDrawable(drawable);
			}
		} else {
			imageView.setImageDrawable(cachedImage);
		}

		return viewtemp;
	}
}
