/*
 * Records the GSM signal strength under "network_sn_value" in "cyleren_sn" whenever the telephony
 * service reports a change. The listener is registered in onCreate and removed with LISTEN_NONE in
 * onDestroy.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

@SuppressLint({ "WorldWriteableFiles", "NewApi"})
public class cyleren_service_sn extends Service {
	MyPhoneStateListener MyListener ;
	TelephonyManager Tel;
	@Override
	public void onCreate() {
		MyListener = new MyPhoneStateListener();

		Tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		Tel.listen(MyListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	}

	/*Called when service is stoped*/
	@Override
	public void onDestroy() {
		if (MyListener != null) {
            try {
                // LISTEN_NONE detaches the listener so no writes happen after the service stops.
                Tel.listen(MyListener,PhoneStateListener.LISTEN_NONE);
            } catch (IllegalArgumentException e) {
            }
        }
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	private class MyPhoneStateListener extends PhoneStateListener{
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		//signal strength in integer
		super.onSignalStrengthsChanged(signalStrength);
		// GSM signal in ASU, 0 to 31, or 99 when unknown; the raw value is stored unchanged.
		int signal = signalStrength.getGsmSignalStrength();
	    SharedPreferences preferences = getApplicationContext().getSharedPreferences("cyleren_sn", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("network_sn_value", signal);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		}else{
			editor.apply();
		}
	};
	}
}
