/*
 * Feeds channel JSON to Utils.resolveJson and local-channel JSON to Utils.resolveEachContiesJson,
 * then checks the rows stored through DBHelper's DAO and the parsed item. The first resolveJson
 * call passes true and the second false. The first stores two channels and skips the one without
 * tv_id. The second updates channel 1, adds channel 4 and leaves channel 2. tearDown closes the
 * database between tests.
 */
package org.melvetor.danmaku.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.AppHost;
import org.melvetor.danmaku.db.ContiesItem;
import org.melvetor.danmaku.db.DBHelper;
import org.melvetor.danmaku.db.ItemBean;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	static JSONObject channel(int tvId, String name) throws Exception {
		// Every field gets a value. tvId fills both id and tv_id and ends both urls, tags holds a
		// single tag, and second_url holds a single url.
		return new JSONObject().put("tv_name", name).put("id", tvId).put("tv_id", tvId)
				.put("title", "t").put("epg_title", "e").put("start_time", 1L).put("end_time", 2L)
				.put("previewimg", "").put("summary", "").put("groupname", "").put("url", "")
				.put("programtype", 0).put("percent", 0).put("nowtime", 0L).put("frameurl", "")
				.put("active_url", "http://s/" + tvId).put("stream_type", 0).put("rating", 1.5)
				.put("tv_name_py", "").put("tv_name_py_abb", "").put("stream_valid", 1)
				.put("icon_url", "").put("tags", new JSONArray().put("热门"))
				.put("second_url", new JSONArray().put("http://b/" + tvId));
	}

	@After
	public void tearDown() throws Exception {
		AppHost.closeDatabase();
	}

	@Test
	public void channelJsonIsInsertedThenUpdatedAndMalformedEntriesSkipped() throws Exception {
		DBHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class);
		Dao<ItemBean, Integer> dao = helper.getChannelDao();
		JSONObject broken = channel(3, "broken");
		// Removing tv_id from the middle entry checks that one malformed channel is skipped
		// without stopping the entries after it.
		broken.remove("tv_id");
		Utils.resolveJson(dao, new JSONArray().put(channel(1, "CCTV-1")).put(broken).put(channel(2, "CCTV-2")), true);
		assertEquals(2, dao.countOf());
		// second_url is stored as JSON array text, with slashes escaped the way JSONArray writes
		// them.
		assertEquals("[\"http:\\/\\/b\\/1\"]", dao.queryForId(1).getSecond_url());

		Utils.resolveJson(dao, new JSONArray().put(channel(1, "CCTV-1 HD")).put(channel(4, "BTV")), false);
		// Three rows: 1 and 2 from the first call and the new 4. Channel 3 never got in.
		assertEquals(3, dao.countOf());
		assertEquals("CCTV-1 HD", dao.queryForId(1).getTvName());
		assertNull(dao.queryForId(3));
		// a row equals one of its title and percent, never null, another type or a row without a title
		ItemBean row = dao.queryForId(1);
		// Rows 1 and 2 share title "t" and percent 0 from channel(), so they are equal although
		// their names differ.
		assertTrue(row.equals(dao.queryForId(2)));
		assertFalse(row.equals(null) || row.equals("t") || row.equals(new ItemBean("热门")) || new ItemBean("热门").equals(row));
	}

	@Test
	public void localChannelJsonBecomesContiesItem() throws Exception {
		JSONObject obj = new JSONObject().put("channel_name", "北京卫视").put("channel_id", 3001)
				.put("url", "http://s/3001").put("province", "北京").put("rating", 2.0)
				.put("tv_name_py", "bjws").put("tv_name_py_abb", "bj").put("stream_valid", 1)
				.put("second_url", new JSONArray());
		ContiesItem item = Utils.resolveEachContiesJson(obj);
		assertEquals(3001, item.getTv_id());
		assertEquals("北京", item.getProvinceName());
		assertEquals("", item.getPath());
		// Without province, the parser returns null instead of an item.
		obj.remove("province");
		assertNull(Utils.resolveEachContiesJson(obj));
	}
}
