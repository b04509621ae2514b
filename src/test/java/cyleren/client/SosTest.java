/*
 * Robolectric tests of the media-button key. press_media_button stores the sos_module flag,
 * registers a counting receiver at priority 0, sends an ordered MEDIA_BUTTON broadcast and drains
 * the main looper. With the module on, the broadcast must be aborted before that receiver, and a
 * service with action startup_4 must start and resolve to cyleren_service_socket. That service,
 * once run, must open MainActivity with GO_SOS in a new task. With the module off, the counter
 * sees the key and no service starts.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SOS key. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Deliveries to the priority-0 receiver. 0 after a press means a higher-priority receiver
	 * aborted the broadcast.
	 */
	int player_got = 0;

	/** An ordered MEDIA_BUTTON broadcast; a player registered below sos_button_call gets it only when it is not aborted. */
	void press_media_button(boolean sos_module) {
		// commit writes synchronously, so the stored flag is in place before the broadcast is
		// sent.
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("sos_module", sos_module).commit();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				player_got++;
			}
		}, filter);
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
		// Ordered broadcasts are delivered on the main looper, so idle runs every receiver before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sos_key_starts_socket_service_which_opens_sos_screen() {
		press_media_button(true);
		assertEquals(0, player_got);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("cyleren.client.startup_4", service.getAction());
		assertEquals(cyleren_service_socket.class.getName(),
				app.getPackageManager().resolveService(service, 0).serviceInfo.name);

		// Robolectric only records started services, so the service is created and given a start
		// command by hand.
		Robolectric.buildService(cyleren_service_socket.class, service).create().startCommand(0, 1);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("GO_SOS", main.getStringExtra("SDT_ACTION"));
		// Masks out every other flag and checks only NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void sos_module_off_leaves_the_key_to_others() {
		press_media_button(false);
		assertEquals(1, player_got);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
