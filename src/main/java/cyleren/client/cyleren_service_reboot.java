/*
 * Reboots the device by running "su -c reboot" on a background task started in onCreate. It logs a
 * refusal or failure, then stops itself; onDestroy cancels the task.
 */
package cyleren.client;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

public class cyleren_service_reboot extends Service {
	
	private AsyncTask task_ime_r;
	
	@Override
	public void onCreate() {
		task_ime_r = new cyleren_async_reboot().execute();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		task_ime_r.cancel(true);
		super.onDestroy();
	}
	
	private class cyleren_async_reboot extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			 try {
				Process proc = Runtime
				        .getRuntime()
				        .exec(new String[]{"su","-c","reboot"});
				 
				        // Blocks until su exits; a nonzero exit status is only logged.
				        if (proc.waitFor() != 0) Log.i("SDT", "reboot refused by su");
			} catch (Exception e) {
				Log.i("SDT", "reboot failed: " + e);
			}          
			// the service stops once su is done; stopping it sooner cancels the task
			stopService(new Intent(cyleren_service_reboot.this, cyleren_service_reboot.class));
			return null;
		}
	}	
}
