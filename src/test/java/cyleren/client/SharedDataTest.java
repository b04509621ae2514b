/*
 * Tests cyleren_get_out_data, which receives a text/sd_tracker_data ACTION_SEND carrying a code
 * and an "akcija" extra. share() checks that the intent resolves to that activity and that the
 * activity finishes at once. It returns any MainActivity it started, along with the SDT_ACTION and
 * NFC_CODE it carries. Module flags in "cyleren" decide which actions open the main screen. Login
 * state in "cyleren_temp" can divert or block a scan.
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
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared and NFC data. */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

	static final String CODE = "04A1B2C3";
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences cyleren = app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
	SharedPreferences temp = app.getSharedPreferences("cyleren_temp", Context.MODE_MULTI_PROCESS);

	/** Shares the text as the NFC reader does; gives the main screen's request, or null. */
	Intent share(String text, String akcija) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/sd_tracker_data").putExtra(Intent.EXTRA_TEXT, text).putExtra("akcija", akcija);
		// The manifest must route this MIME type to the receiving activity.
		assertEquals(cyleren_get_out_data.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		// Finishes during onCreate in every case.
		assertTrue(Robolectric.buildActivity(cyleren_get_out_data.class, send).create().get().isFinishing());
		Intent main = shadowOf(app).getNextStartedActivity();
		if (main != null) {
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		}
		return main;
	}

	@Test
	public void actions_open_main_screen_only_with_their_module() {
		// Columns: akcija, the module flag it needs, the expected SDT_ACTION, and the expected
		// NFC_CODE, null for sos and logout, which carry none.
		String[][] actions = { { "sos", "sos_module", "GO_SOS", null }, { "login", "user_module", "USER_LOGIN", CODE },
				{ "logout", "user_module", "USER_LOGOUT", null }, { "animal_milk_sample", "user_module", "MILK_SAMPLE", CODE },
				{ "cash_transfer_partner", "user_module", "CASH_TRANSFER_PARTNER", CODE },
				{ "nigeria_farmer", "user_module", "NIGERIA_FARMER", CODE }, { "uosync_edit@partners", "user_module", "UOSYNC", CODE } };
		for (String[] action : actions) {
			cyleren.edit().putBoolean(action[1], false).commit();
			// With the module off, the share starts nothing.
			assertNull(action[0], share(CODE, action[0]));
			cyleren.edit().putBoolean(action[1], true).commit();
			Intent main = share(CODE, action[0]);
			assertEquals(action[2], main.getStringExtra("SDT_ACTION"));
			assertEquals(action[0], action[3], main.getStringExtra("NFC_CODE"));
		}
		Intent uosync = share(CODE, "uosync_edit@partners");
		// "uosync_edit@partners" yields the action before '@' and the table after it.
		assertEquals("edit", uosync.getStringExtra("UOSYNC_ACTION"));
		assertEquals("partners", uosync.getStringExtra("UOSYNC_TABLE"));
	}

	@Test
	public void plain_scan_is_raw_asked_or_override() {
		// With no akcija a scan is RAW, and "nfc_scan_ask_1" asks. nfc_ask_on makes asking the
		// default, which "nfc_scan_ask_0" turns off. nfc_uo_override wins over both and carries
		// the code.
		assertEquals("NFC_SCAN_RAW", share(CODE, null).getStringExtra("SDT_ACTION"));
		assertEquals("NFC_SCAN_ASK", share(CODE, "nfc_scan_ask_1").getStringExtra("SDT_ACTION"));
		cyleren.edit().putBoolean("nfc_ask_on", true).commit();
		assertEquals("NFC_SCAN_ASK", share(CODE, null).getStringExtra("SDT_ACTION"));
		assertEquals("NFC_SCAN_RAW", share(CODE, "nfc_scan_ask_0").getStringExtra("SDT_ACTION"));
		cyleren.edit().putBoolean("nfc_uo_override", true).commit();
		Intent main = share(CODE, null);
		assertEquals("NFC_UO_OVERRIDE", main.getStringExtra("SDT_ACTION"));
		assertEquals(CODE, main.getStringExtra("NFC_CODE"));
	}

	@Test
	public void login_check_stores_the_code_instead() {
		cyleren.edit().putBoolean("sos_module", true).commit();
		temp.edit().putBoolean("nfc_login_check", true).commit();
		// An open login check takes the code even for an enabled sos. It stores the code, clears
		// the flag and opens nothing.
		assertNull(share(CODE, "sos"));
		assertEquals(CODE, temp.getString("nfc_login_code", ""));
		assertFalse(temp.getBoolean("nfc_login_check", true));
	}

	@Test
	public void login_mode_needs_a_login() {
		temp.edit().putBoolean("nfc_login_mode_on", true).commit();
		// Login mode without user_login shows an error toast and starts nothing; once logged in,
		// the scan goes through as RAW.
		assertNull(share(CODE, null));
		assertEquals("SDT NFC error! No login!", ShadowToast.getTextOfLatestToast());
		temp.edit().putBoolean("user_login", true).commit();
		assertEquals("NFC_SCAN_RAW", share(CODE, null).getStringExtra("SDT_ACTION"));
	}

	@Test
	public void short_text_does_nothing() {
		cyleren.edit().putBoolean("sos_module", true).commit();
		// Four characters are too few; five are accepted.
		assertNull(share("04A1", "sos"));
		assertEquals("GO_SOS", share("04A1B", "sos").getStringExtra("SDT_ACTION"));
	}
}
