/*
 * Tests of the still-here check, with setUp storing the module on, min 1, max 2 and timeout 1.
 * prompts_within creates cyleren_service_stillhere and polls started activities in real time for
 * the given span. It checks that each is prompt_activity with STILL_HERE_CONFIRM, counts them,
 * then destroys the service. Other tests build prompt_activity directly and step the paused main
 * looper. They cover confirming, timing out with the sos_module flag on and off, and unknown
 * prompt actions.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The still-here check and its prompt. */
@RunWith(RobolectricTestRunner.class)
public class StillHereTest {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// With still_here_timeout 1, the no-answer test expects the prompt to stay open at 900 ms
		// and close at 1000 ms.
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("still_here_module", true)
				.putInt("still_here_min", 1).putInt("still_here_max", 2).putInt("still_here_timeout", 1).commit();
	}

	/** The prompts that the service opens within the given time. */
	int prompts_within(long millis) throws InterruptedException {
		ServiceController<cyleren_service_stillhere> service = Robolectric.buildService(cyleren_service_stillhere.class).create();
		int prompts = 0;
		// Uses wall-clock time and a 50 ms sleep between polls rather than idling the looper, so
		// each call takes its full span.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Intent opened = shadowOf(app).getNextStartedActivity();
			if (opened != null) {
				assertEquals(prompt_activity.class.getName(), opened.getComponent().getClassName());
				assertEquals("STILL_HERE_CONFIRM", opened.getStringExtra("SDT_PROMPT_ACTION"));
				prompts++;
			}
		}
		// Each call creates and destroys its own service instance.
		service.destroy();
		return prompts;
	}

	@Test
	public void check_opens_prompt_and_schedules_the_next() throws Exception {
		// With a 1 to 2 range, 5 seconds must hold at least two prompts. A second prompt shows
		// that the next check was scheduled after the first.
		assertTrue(prompts_within(5000) >= 2);
	}

	@Test
	public void login_only_needs_a_login() throws Exception {
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("still_here_login_only", true).commit();
		// Login-only is set and no login is stored, so 2.5 seconds must pass with no prompt.
		assertEquals(0, prompts_within(2500));
		// The same service with a stored login, user id and database must now prompt within 3
		// seconds.
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("user_login", true).putInt("user_id", 5).putInt("user_db", 2).commit();
		assertTrue(prompts_within(3000) > 0);
	}

	prompt_activity prompt(String action) {
		return Robolectric.buildActivity(prompt_activity.class, new Intent().putExtra("SDT_PROMPT_ACTION", action)).setup().get();
	}

	@Test
	public void confirming_closes_the_prompt_without_sos() {
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("sos_module", true).commit();
		prompt_activity a = prompt("STILL_HERE_CONFIRM");
		assertFalse(a.isFinishing());
		// performClick returns true only when a click listener is attached and ran.
		assertTrue(a.findViewById(R.id.button_confirm).performClick());
		assertTrue(a.isFinishing());
		// Runs 2 seconds, past the 1-second timeout, to show that confirming also stops any
		// delayed SOS start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void no_answer_raises_sos_when_the_module_is_on() {
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("sos_module", true).commit();
		prompt_activity a = prompt("STILL_HERE_CONFIRM");
		// Just short of the timeout the prompt is still open. The next 100 ms reaches 1000 ms and
		// closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
		assertEquals("cyleren.client.startup_4", shadowOf(app).getNextStartedService().getAction());

		// With the module off, the timeout still closes the prompt but starts no service.
		app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS).edit().putBoolean("sos_module", false).commit();
		a = prompt("STILL_HERE_CONFIRM");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void other_prompt_actions_close_at_once() {
		// Finishing is already set once setup returns.
		assertTrue(prompt("SOMETHING_ELSE").isFinishing());
	}
}
