package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 8: reboot, through stubs/bin/su. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Test
	public void reboot_asks_su_for_reboot() throws Exception {
		File su = null;
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (su == null && new File(dir, "su").canExecute()) {
				su = new File(dir, "su");
			}
		}
		assertNotNull(su);
		// never the machine's own su
		assertEquals(new File("stubs/bin/su").getCanonicalPath(), su.getCanonicalPath());

		File log = new File(System.getenv().getOrDefault("SU_LOG", "target/su.log"));
		log.delete();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(cyleren_service_reboot.class).create();
		assertEquals("-c reboot\n", new String(Files.readAllBytes(log.toPath())));
	}
}
