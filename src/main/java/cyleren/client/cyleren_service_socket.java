/*
 * Starts MainActivity with SDT_ACTION "GO_SOS" when asked with the "cyleren.client.startup_4"
 * action, and stops itself after every start, whatever the action.
 */
package cyleren.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class cyleren_service_socket extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "cyleren.client.startup_4".equals(intent.getAction())) {
			// SOS key: the main screen takes over
			Intent intent2 = new Intent(this, MainActivity.class);
			// Required because the activity is started from a Service context, which has no task
			// of its own.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("SDT_ACTION", "GO_SOS");
			startActivity(intent2);
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
