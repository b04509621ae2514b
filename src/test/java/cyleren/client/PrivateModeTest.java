/*
 * Tests cyleren_private_widget and private_activity. The shadow widget manager reroutes
 * by-provider updates to the per-id update, so widgets made with createWidget redraw. status
 * writes gb_status_bin, and label and colour read the widget's update_private view. run_toggle
 * traps the process exit that private_activity ends with. The tests check the widget colour and
 * text for each status, the click that opens the toggle, and two toggles that each flip the
 * status, redraw the widget and broadcast "refresh_main".
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.security.Permission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The private-mode widget and its toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrivateModeTest.WidgetHost.class)
public class PrivateModeTest {

	/** The host's widget manager, which also takes updates by provider, as private_activity sends them. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids, so the update reaches the widgets this test
			// created.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app;
	ShadowAppWidgetManager widgets;
	int widget_id;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	void status(String gb_status_bin) {
		app.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS).edit().putString("gb_status_bin", gb_status_bin).commit();
	}

	String label() {
		return ((TextView) widgets.getViewFor(widget_id).findViewById(R.id.update_private)).getText().toString();
	}

	int colour() {
		return ((ColorDrawable) widgets.getViewFor(widget_id).findViewById(R.id.update_private).getBackground()).getColor();
	}

	@Test
	public void widget_colour_follows_status_bit_and_click_opens_toggle() {
		// "011011" has '0' at index 3: red #CC0000 and ON. "011111" has '1': green #007711 and
		// OFF.
		status("011011");
		widget_id = widgets.createWidget(cyleren_private_widget.class, R.layout.widget_private);
		assertEquals(Color.parseColor("#CC0000"), colour());
		assertEquals("PRIVATE mode - ON", label());

		status("011111");
		// Calling onUpdate directly redraws after a status change.
		new cyleren_private_widget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { widget_id });
		assertEquals(Color.parseColor("#007711"), colour());
		assertEquals("PRIVATE mode - OFF", label());

		View view = widgets.getViewFor(widget_id).findViewById(R.id.update_private);
		// The click fires the widget's pending intent, which must open private_activity.
		assertTrue(view.performClick());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(private_activity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void toggle_flips_bit_colours_widget_refreshes_main_and_exits() {
		status("011111");
		widget_id = widgets.createWidget(cyleren_private_widget.class, R.layout.widget_private);

		// The toggle exits with status 0 and flips index 3, e.g. "011111" to "011011". It redraws
		// the widget and sends "refresh_main" as the first broadcast.
		assertEquals(0, run_toggle());
		assertEquals("011011", app.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS).getString("gb_status_bin", ""));
		assertEquals(Color.parseColor("#CC0000"), colour());
		assertEquals("PRIVATE mode - ON", label());
		assertEquals("refresh_main", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second toggle restores the original status and colour.
		assertEquals(0, run_toggle());
		assertEquals("011111", app.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS).getString("gb_status_bin", ""));
		assertEquals(Color.parseColor("#007711"), colour());
		assertEquals("PRIVATE mode - OFF", label());
	}

	/** Runs private_activity, which ends the process: the exit is trapped and its status returned. */
	static int run_toggle() {
		// An array, so the anonymous SecurityManager can write the exit code.
		final int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops the exit and unwinds back to the catch in run_toggle.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			Robolectric.buildActivity(private_activity.class).create();
		} catch (SecurityException e) {
		} finally {
			// Removed in every case, so later tests and the JVM can exit normally.
			System.setSecurityManager(null);
		}
		// Stays -1 if the activity never tried to exit.
		return status[0];
	}
}
