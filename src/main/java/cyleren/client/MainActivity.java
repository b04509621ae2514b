/*
 * Builds the main screen's two lines of text and keeps them current. osvezi_prikaz runs on create,
 * on every new intent and on each "refresh_main" broadcast. It reads the launching intent's extras
 * for the top line and the shared "cyleren_gbstatus" preferences for the private-mode line.
 * onCreate also makes sure the download queue table exists in cyleren.db before anything reads it.
 */
package cyleren.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so a broadcast can only redraw a live
	 * activity.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			osvezi_prikaz();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		try {
			// An SQLiteException is swallowed, so the screen still opens if the queue table cannot
			// be created.
			SQLiteDatabase db = openOrCreateDatabase("cyleren.db", MODE_PRIVATE, null); // open db
			db.execSQL("CREATE TABLE IF NOT EXISTS table_download_queue(table_name TEXT, download_id INTEGER, download_file TEXT, silent_download INTEGER DEFAULT 0);");
			db.close(); // close db
		} catch(SQLiteException ec) {
		}

		// private_activity asks the main screen to refresh
		registerReceiver(mReceiver, new IntentFilter("refresh_main"));

		osvezi_prikaz();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent is what lets osvezi_prikaz, which calls getIntent, see the
		// new request rather than the one that first launched the screen.
		setIntent(intent);
		osvezi_prikaz();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Safe to call repeatedly; each call rereads the intent and preferences and overwrites both
	 * text views.
	 */
	public void osvezi_prikaz() {
		// the request that the screen was opened for
		Intent intent = getIntent();
		String sdt_action = intent.getStringExtra("SDT_ACTION");
		String zahteva = getString(R.string.app_name);
		if (sdt_action != null) {
			zahteva = sdt_action;
			if (sdt_action.equals("UOSYNC")) {
				// For SDT_ACTION "UOSYNC", UOSYNC_ACTION "edit", UOSYNC_TABLE "partners" and
				// NFC_CODE "77", the text becomes "UOSYNC edit@partners: 77". Without an NFC code
				// it ends after the table.
				zahteva += " " + intent.getStringExtra("UOSYNC_ACTION") + "@" + intent.getStringExtra("UOSYNC_TABLE");
			}
			String nfc_code = intent.getStringExtra("NFC_CODE");
			if (nfc_code != null) {
				zahteva += ": " + nfc_code;
			}
		}
		((TextView) findViewById(R.id.textView1)).setText(zahteva);

		// private mode, as private_activity reads it
		SharedPreferences preferences_gb_stat = getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS);
		String gb_status_bin = preferences_gb_stat.getString("gb_status_bin", "011111");
		// Only the fourth character (index 3) decides: the default "011111" gives '1' and OFF,
		// while "011011" gives '0' and ON. A stored value shorter than four characters would throw
		// here.
		if (gb_status_bin.substring(3, 4).equals("0")) {
			((TextView) findViewById(R.id.textView2)).setText("PRIVATE mode - ON");
		} else {
			((TextView) findViewById(R.id.textView2)).setText("PRIVATE mode - OFF");
		}
	}
}
