package cyleren.client;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

public class cyleren_service_reboot extends Service {
	
	private AsyncTask task_ime_r;
	
	@Override
	public void onCreate() {
		task_ime_r = new cyleren_async_reboot().execute();
		
		stopService(new Intent(this, cyleren_service_reboot.class));	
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
				 
				        proc.waitFor();
			} catch (Exception e) {
			}          
			return null;
		}
	}	
}
