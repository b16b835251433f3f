/*
 * Binds a two-programme list to ProgramAdapter inside a ListView and checks the rows it builds,
 * including the reuse path where getView receives an existing row as convertView.
 */
package org.melvetor.danmaku.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.evvovo.fungolivehd.aliyun.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.db.ProgramInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramAdapterTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTimeAndNameWithTheMarkerOnlyOnTheCurrentProgramme() {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		ProgramAdapter adapter = new ProgramAdapter(list.getContext(), new ArrayList<ProgramInfo>(Arrays.asList(
				new ProgramInfo("06:00", "朝闻天下", false), new ProgramInfo("08:30", "新闻30分", true))));
		list.setAdapter(adapter);
		assertEquals(2, list.getCount());
		// A null convertView makes the adapter inflate a fresh row. Position 1 is the programme
		// flagged true, so its marker shows.
		View row = adapter.getView(1, null, list);
		assertEquals("08:30", text(row, R.id.starttime));
		assertEquals("新闻30分", text(row, R.id.programname));
		assertEquals(View.VISIBLE, row.findViewById(R.id.nowplay).getVisibility());
		// a recycled row takes the next programme and drops the marker
		assertSame(row, adapter.getView(0, row, list));
		assertEquals("06:00", text(row, R.id.starttime));
		assertEquals("朝闻天下", text(row, R.id.programname));
		// INVISIBLE rather than GONE, so the recycled row keeps the marker's space in its layout.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.nowplay).getVisibility());
	}
}
