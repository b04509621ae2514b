/*
 * Shows a "still here" confirmation only when started with SDT_PROMPT_ACTION "STILL_HERE_CONFIRM";
 * any other start finishes at once. onCreate schedules sprozi_sos after a timeout read from
 * preferences. Pressing confirm cancels that pending runnable. If it fires, it starts the
 * startup_4 service action when sos_module is on, then closes the prompt either way.
 */
package cyleren.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class prompt_activity extends Activity {

	/**
	 * Created with the activity, so it posts to the main thread's looper.
	 */
	private Handler handler_prompt = new Handler();

	// no answer in time: SOS, as sos_button_call raises it
	private Runnable sprozi_sos = new Runnable() {
		public void run() {
			SharedPreferences preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
			if (preferences.getBoolean("sos_module", false)) {
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("cyleren.client.startup_4");
				serviceIntent.setPackage(getPackageName());
				startService(serviceIntent);
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!"STILL_HERE_CONFIRM".equals(getIntent().getStringExtra("SDT_PROMPT_ACTION"))) {
			finish();
			return;
		}

		setContentView(R.layout.blank_trans);
		((TextView) findViewById(R.id.textView1)).setText("Are you still here? Please confirm.");
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Must come before finish, or the SOS would still fire after the user confirmed.
				handler_prompt.removeCallbacks(sprozi_sos);
				finish();
			}
		});

		SharedPreferences preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		int still_here_timeout = preferences.getInt("still_here_timeout", 60);
		// The timeout is stored in seconds: the default 60 becomes 60000 ms.
		handler_prompt.postDelayed(sprozi_sos, still_here_timeout * 1000);
	}
}
