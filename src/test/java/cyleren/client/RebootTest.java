/*
 * Checks that the reboot service asks su to reboot, using stubs/bin/su. The test finds the first
 * executable su on PATH and requires it to be the stub. It then holds the service's AsyncTask work
 * in a list while it sees whether the service already stopped itself, and runs that work
 * afterwards. Finally it checks that the service stopped once su was done and that the stub logged
 * "-c reboot".
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Reboot, through stubs/bin/su. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Test
	public void reboot_asks_su_for_reboot() throws Exception {
		File su = null;
		// The first match wins, as in the shell's PATH order.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (su == null && new File(dir, "su").canExecute()) {
				su = new File(dir, "su");
			}
		}
		assertNotNull(su);
		// never the machine's own su
		assertEquals(new File("stubs/bin/su").getCanonicalPath(), su.getCanonicalPath());

		// SU_LOG, when set, overrides the default log path.
		File log = new File(System.getenv().getOrDefault("SU_LOG", "target/su.log"));
		// Deleted so the check reads only this run's arguments.
		log.delete();
		List<Runnable> background = new ArrayList<>();
		// Collects background work instead of running it, so the stop check below happens before
		// su is called.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ServiceController<cyleren_service_reboot> service = Robolectric.buildService(cyleren_service_reboot.class).create();
		Application app = RuntimeEnvironment.getApplication();
		if (shadowOf(app).getNextStoppedService() != null) {
			service.destroy(); // the host stops a service that asks for it
		}
		background.forEach(Runnable::run);
		assertNotNull(shadowOf(app).getNextStoppedService()); // it stops once su is done
		// The stub logs its arguments: su was run with "-c reboot".
		assertEquals("-c reboot\n", new String(Files.readAllBytes(log.toPath())));
	}
}
