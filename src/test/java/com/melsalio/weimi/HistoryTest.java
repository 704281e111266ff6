/*
 * Tests HistoryDetailActivity opened the way the main screen opens it. Results are seeded into
 * several area tables, an arrow is clicked, and the captured intent's flag and type_name are
 * checked before the history is built from that intent. Helpers read list rows through the adapter
 * and tap the option bar to check filtering by type and the icons shown.
 */
package com.melsalio.weimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.weimi.db.DBadapter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history of one face area, reached from the main screen's arrows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** DBadapter keeps the first test's context for good: each test starts on its own database. */
	@Before
	public void forgetDatabaseOfEarlierTest() throws Exception {
		Field instance = DBadapter.class.getDeclaredField("dbAdapter");
		instance.setAccessible(true);
		// Clearing the static instance by reflection makes the next getInstance build on the
		// current test's context.
		instance.set(null, null);
	}

	private Activity open(int arrow, int flag, String area) {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DBadapter db = DBadapter.getInstance(main);
		// Two rows of different types in area 1, one in area 2 and one in area 5, so each test can
		// see that other areas are left out.
		db.addTestResult(DBadapter.FACE1_TABLE_NAME, "日常", "2026-12-01 08:00", "45");
		db.addTestResult(DBadapter.FACE1_TABLE_NAME, "洁肤后", "2026-12-02 09:30", "50");
		db.addTestResult(DBadapter.FACE2_TABLE_NAME, "日常", "2026-12-03 10:00", "30");
		db.addTestResult(DBadapter.FACE5_TABLE_NAME, "护肤后", "2026-12-04 11:00", "61");
		main.findViewById(arrow).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(flag, intent.getIntExtra("flag", 0));
		assertEquals(area, intent.getStringExtra("type_name"));
		return Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
	}

	private static View row(Activity history, int position) {
		ListView list = (ListView) history.findViewById(R.id.listView1);
		// Rows are built straight from the adapter with no convert view, so no layout pass is
		// needed.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int rows(Activity history) {
		ListAdapter adapter = ((ListView) history.findViewById(R.id.listView1)).getAdapter();
		return adapter.getCount();
	}

	@Test
	public void areaListsOnlyItsResultsAndFiltersByType() {
		Activity history = open(R.id.imgArrow1, 1, DBadapter.FACE1_TABLE_NAME);
		// Only area 1's two rows appear; row 0 holds the first seeded result, shown with a % sign.
		assertEquals(2, rows(history));
		assertEquals("45%", text(row(history, 0), R.id.textViewResult));
		assertEquals("2026-12-01 08:00", text(row(history, 0), R.id.textViewTime));

		// linFaceThree filters to 洁肤后, leaving the 50% row; linFaceOne shows all rows again.
		history.findViewById(R.id.linFaceThree).performClick();
		assertEquals(1, rows(history));
		assertEquals("50%", text(row(history, 0), R.id.textViewResult));

		history.findViewById(R.id.linFaceOne).performClick();
		assertEquals(2, rows(history));

		history.findViewById(R.id.textBack).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void bodyBarShowsBodyIcons() {
		Activity history = open(R.id.imgArrow5, 5, DBadapter.FACE5_TABLE_NAME);
		// The body bar gives the 护肤后 row the icon_body_three drawable.
		assertEquals(R.drawable.icon_body_three, shadowOf(
				row(history, 0).findViewById(R.id.imageViewIcon).getBackground()).getCreatedFromResId());
		// linFace3Four selects 护肤后 and switches its icon to the pressed drawable; linFace3Two, 日常,
		// has no body rows.
		history.findViewById(R.id.linFace3Four).performClick();
		assertEquals(1, rows(history));
		assertEquals(R.drawable.icon_body_three_pressed, shadowOf(
				history.findViewById(R.id.imageViewFace3Four).getBackground()).getCreatedFromResId());
		history.findViewById(R.id.linFace3Two).performClick();
		assertEquals(0, rows(history));
	}
}
