/*
 * Tests of table download handling. setUp builds MainActivity to create the queue table, runs
 * AsyncTasks inline and opens cyleren.db. queue enqueues a request with the DownloadManager and
 * records a queue row. complete broadcasts DOWNLOAD_COMPLETE for an id and drains the looper. A
 * valid gzip of SQL is expected to yield a text file passed to cyleren_service_download, which
 * imports it, empties the queue, deletes both files and toasts the row count. A truncated gzip, a
 * missing file and a notification click each clear the queue with their own toast.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Table download and import. */
@RunWith(RobolectricTestRunner.class)
public class TableDownloadTest {

	Application app = RuntimeEnvironment.getApplication();
	File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	SQLiteDatabase db;

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).setup(); // the queue's schema
		// Replaces the AsyncTask executor with direct execution, so background work finishes on
		// the calling thread before control returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		downloads.mkdirs();
		db = app.openOrCreateDatabase("cyleren.db", 0, null);
	}

	/** A queued download, as the table-sync screen inserts it. */
	long queue(String file) {
		DownloadManager down_m = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
		down_m.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))); // the host counts from 0, a device from 1
		// The file name is the last path segment of the download URL.
		long id = down_m.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + file)));
		db.execSQL("INSERT INTO table_download_queue(table_name, download_id, download_file) VALUES(?,?,?)",
				new Object[] { "partners", id, file });
		return id;
	}

	/**
	 * Reads the first column of the first row, for single-value aggregate queries such as
	 * COUNT(*).
	 */
	long count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	void complete(long id) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void completed_download_is_imported() throws Exception {
		long id = queue("partners.gz");
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(downloads, "partners.gz")));
		// The blank line between the inserts must be skipped, so the import counts exactly 2 rows.
		gz.write(("CREATE TABLE partners(id INTEGER, name TEXT);\n"
				+ "INSERT INTO partners VALUES(1, 'Kmetija Novak');\n\n"
				+ "INSERT INTO partners VALUES(2, 'Mlekarna');\n").getBytes("UTF-8"));
		gz.close();
		complete(id);

		Intent service = shadowOf(app).getNextStartedService();
		// The extracted file is named after the download id: for id 2, sdt_download_table_2.txt.
		assertEquals("sdt_download_table_" + id + ".txt", service.getStringExtra("download_file"));
		// The recorded service intent is run by hand, with its download_file extra.
		Robolectric.buildService(cyleren_service_download.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, count("SELECT COUNT(*) FROM partners"));
		assertEquals(0, count("SELECT COUNT(*) FROM table_download_queue"));
		assertFalse(new File(downloads, "partners.gz").exists());
		assertFalse(new File(downloads, "sdt_download_table_" + id + ".txt").exists());
		// The count 2 comes from the two INSERT statements. CREATE TABLE is not counted.
		assertEquals("Table import finished! Imported rows: 2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void truncated_download_is_not_imported() throws Exception {
		long id = queue("partners.gz");
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(packed);
		for (int i = 0; i < 2000; i++) {
			// i * 7919 varies each row's text, so the compressed stream stays large and halving it
			// cuts inside the compressed data.
			gz.write(("INSERT INTO partners VALUES(" + i + ", 'Kmetija " + i * 7919 + "');\n").getBytes("UTF-8"));
		}
		gz.close();
		// Keeps only the first half of the gzip bytes, so the stream has no end and no trailer.
		Files.write(new File(downloads, "partners.gz").toPath(), Arrays.copyOf(packed.toByteArray(), packed.size() / 2));
		complete(id);

		// A failed extraction starts no import service, yet the queue row is still removed.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, count("SELECT COUNT(*) FROM table_download_queue"));
		assertEquals("Table extraction error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void empty_download_is_dropped() {
		// No file is written for missing.gz, so completion finds nothing to extract.
		complete(queue("missing.gz"));
		assertEquals(0, count("SELECT COUNT(*) FROM table_download_queue"));
		assertEquals("Table download error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notification_click_cancels_queued_downloads() {
		long id = queue("partners.gz");
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("SELECT COUNT(*) FROM table_download_queue"));
		// getRequest returns null once the request has been removed from the DownloadManager.
		assertNull(shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequest(id));
		assertEquals("Table download canceled!", ShadowToast.getTextOfLatestToast());
	}
}
