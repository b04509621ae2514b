/*
 * Tests MainActivity. A plain launch shows the app name and private mode OFF, and leaves an empty
 * download queue table. The request line is built from the intent's extras and redrawn on a new
 * intent. The private-mode line changes only after a "refresh_main" broadcast. The receiver is
 * gone once the activity is destroyed.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launcher_start_shows_app_and_creates_queue_table() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The app_name string is shown when the intent carries no SDT_ACTION.
		assertEquals("Cyleren Tracker", text(a, R.id.textView1));
		assertEquals("PRIVATE mode - OFF", text(a, R.id.textView2));
		SQLiteDatabase db = a.openOrCreateDatabase("cyleren.db", 0, null);
		// Naming the columns checks the table's schema as well as that it is empty.
		Cursor c = db.rawQuery("SELECT download_id, silent_download FROM table_download_queue", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void request_new_intent_and_refresh_redraw() {
		Intent intent = new Intent().putExtra("SDT_ACTION", "USER_LOGIN").putExtra("NFC_CODE", "04A1B2");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity a = controller.get();
		assertEquals("USER_LOGIN: 04A1B2", text(a, R.id.textView1));

		controller.newIntent(new Intent().putExtra("SDT_ACTION", "UOSYNC").putExtra("NFC_CODE", "77")
				.putExtra("UOSYNC_ACTION", "edit").putExtra("UOSYNC_TABLE", "partners"));
		assertEquals("UOSYNC edit@partners: 77", text(a, R.id.textView1));

		a.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS).edit().putString("gb_status_bin", "011011").commit();
		// A preference change alone does not redraw.
		assertEquals("PRIVATE mode - OFF", text(a, R.id.textView2));
		a.sendBroadcast(new Intent("refresh_main"));
		shadowOf(Looper.getMainLooper()).idle();
		// "011011" has '0' at index 3, so the broadcast, delivered once the looper idles, turns
		// the line to ON.
		assertEquals("PRIVATE mode - ON", text(a, R.id.textView2));

		controller.pause().stop().destroy();
		assertFalse(shadowOf(a.getApplication()).hasReceiverForIntent(new Intent("refresh_main")));
	}
}
