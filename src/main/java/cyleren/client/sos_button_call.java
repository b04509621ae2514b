/*
 * On a media button broadcast with "sos_module" enabled, starts this package's service for action
 * "cyleren.client.startup_4" and aborts the broadcast so lower-priority receivers do not get it.
 */
package cyleren.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class sos_button_call extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {

		

	    if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
	    	SharedPreferences preferences = context.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
	    	boolean sos_module = preferences.getBoolean("sos_module", false);
	    	
	    	if(sos_module == true){
	    		Intent serviceIntent = new Intent();
	    		serviceIntent.setAction("cyleren.client.startup_4");
	    		serviceIntent.setPackage(context.getPackageName());
	    		context.startService(serviceIntent);
	    		abortBroadcast();
	    	}
	    }
	}
}
