/*
 * Robolectric test of MainActivityHD's channel grid, run against a local backend that AppHost
 * starts before the test and stops after it. With filter type 2 saved, it waits for the first
 * cell's bitmap and finished flip, then checks the item count, the cell sizes derived from the
 * main area and how the image cache serves a new cell. It ends by clicking a cell and reading the
 * tvid and filter type from the player intent.
 */
package org.melvetor.danmaku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.Arrays;

import org.evvovo.fungolivehd.aliyun.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.adapter.HDAdapter;
import org.melvetor.danmaku.helper.Constants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHDTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// Animations left by an earlier test would keep the flip here from reaching 360.
		ValueAnimator.clearAllAnimations();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		AppHost.closeDatabase();
	}

	/**
	 * The image view inside one grid cell, looked up by R.id.pic.
	 */
	static ImageView pic(View cell) {
		return (ImageView) cell.findViewById(R.id.pic);
	}

	@Test
	public void gridShowsTheSavedFilterInSizedCellsWithImagesAndOpensThePlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the saved filter is in place before the activity reads
		// it.
		app.getSharedPreferences(Constants.SHAREPREFERENCE_NAME, 0).edit().putInt("preference_filterType", 2).commit();
		Activity a = Robolectric.buildActivity(MainActivityHD.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		// Waits until a cell exists, its image is a loaded bitmap rather than a placeholder, and
		// its flip has ended.
		assertTrue(AppHost.until(() -> grid.getChildCount() > 0 && pic(grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& grid.getChildAt(0).getRotationX() == 360f));
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals("湖南卫视", ((TextView) grid.getChildAt(0).findViewById(R.id.tvname)).getText().toString());
		RelativeLayout area = (RelativeLayout) a.findViewById(R.id.mainarea);
		// Three rows share the main area less 15 pixels: an area 615 high gives cells 200 high,
		// and 200 * 16 / 9 gives a width of 355.
		int height = (area.getHeight() - 15) / 3;
		assertTrue(height > 0);
		assertEquals(height, grid.getChildAt(0).getLayoutParams().height);
		assertEquals(height * 16 / 9, grid.getChildAt(0).getLayoutParams().width);

		// a new cell for a loaded image takes it from the memory cache (once each load that the cell
		// began has come in); one not loaded yet shows live_default
		assertTrue(AppHost.until(() -> pic(grid.getChildAt(0)).getDrawable() == pic(grid.getAdapter().getView(0, null, grid)).getDrawable()));
		// A separate adapter over the same first item still shows live_default, so the image
		// cached by the grid's adapter does not reach it.
		HDAdapter fresh = new HDAdapter(a, Arrays.asList(((HDAdapter) grid.getAdapter()).getItem(0)), grid, area);
		assertEquals(R.drawable.live_default, shadowOf(pic(fresh.getView(0, null, grid)).getDrawable()).getCreatedFromResId());

		// Position 1 is channel 111; the saved filter type travels on to the player as filtertype.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(111, intent.getIntExtra("tvid", 0));
		assertEquals(2, intent.getIntExtra("filtertype", 0));
	}
}
