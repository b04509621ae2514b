/*
 * Runs the language sync service against stubs/vmesnik_server.java, started once in a separate JVM
 * on a free local port and serving target/vmesnik/translations.txt. sync() points service_host at
 * that server, queues one original text for upload, runs the service with inline AsyncTask work
 * and drains the main looper. It then returns the "cyleren_translate" preferences. The tests cover
 * a good reply, no network and an error reply.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Language sync against stubs/vmesnik_server.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSyncTest {

	/**
	 * Built with the service's own md5 helper, so the key matches what the app computes for the
	 * same text.
	 */
	static final String KEY = "705_" + cyleren_service_bt_eobd.md5("Bluetooth off");
	static File translations = new File("target/vmesnik/translations.txt");
	static Process server;
	static int port;

	@BeforeClass
	public static void start_server() throws Exception {
		translations.getParentFile().mkdirs();
		// Port 0 picks a free port; the socket is closed so the server process can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vmesnik_server.java",
				"" + port, translations.getPath()).inheritIO().start();
		// Polls up to 600 times, 100 ms apart (about 60 s), until a connection succeeds. If none
		// does, it returns anyway and the tests fail on the sync.
		for (int i = 0; i < 600; i++) {
			try (Socket up = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop_server() {
		server.destroy();
	}

	Application app = RuntimeEnvironment.getApplication();

	ServiceController<cyleren_service_language_sync> start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildService(cyleren_service_language_sync.class).create();
	}

	SharedPreferences sync() {
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putString("service_host", "127.0.0.1:" + port)
				.putString("device_id_preset", "123456789012345").commit();
		app.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS).edit().putString("original_" + KEY, "Bluetooth off").commit();
		start();
		// Lets the AsyncTask's onPostExecute run on the main thread before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
	}

	@Test
	public void translations_land_and_uploads_are_cleared() throws Exception {
		// an entry without its text is passed over
		Files.write(translations.toPath(), (KEY + "\n" + KEY + ":::Bluetooth izklopljen\n").getBytes("UTF-8"));
		// Removed so the check below sees only this run's upload.
		new File(translations + ".originals").delete();
		assertEquals("Bluetooth izklopljen", sync().getString(KEY, ""));
		assertTrue(app.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS).getAll().isEmpty());
		// The server records each uploaded original as its preference key, ":::", and the text.
		assertEquals("original_" + KEY + ":::Bluetooth off\n", new String(Files.readAllBytes(new File(translations + ".originals").toPath())));
	}

	@Test
	public void without_network_the_service_stops() {
		// No active network: the service stops itself at create.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(shadowOf(start().get()).isStoppedBySelf());
	}

	@Test
	public void error_reply_stores_nothing_and_keeps_uploads() {
		translations.delete(); // the server answers "error"
		// On an error reply nothing is stored and the upload stays queued.
		assertTrue(sync().getAll().isEmpty());
		assertEquals("Bluetooth off", app.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS).getString("original_" + KEY, ""));
	}
}
