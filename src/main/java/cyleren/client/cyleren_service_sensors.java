/*
 * Watches the accelerometer and sets "accelerometer_move_value" in "cyleren_acc" when the device
 * moves. onCreate reads the threshold from "acc_data_treshold" and registers the listener through
 * start_again. When the screen turns off, the receiver calls start_again again three seconds later
 * through a timer. onSensorChanged samples at most every 500 ms and compares each sample with the
 * previous one.
 */
package cyleren.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class cyleren_service_sensors extends Service implements SensorEventListener {
	//testiraj mejo pospeška v tolerancah
	private float x;
	private float y;
	private float z;
	
	private float x_prej;
	private float y_prej;
	private float z_prej;
	
	private float x_crash=0;
	private float y_crash=0;
	private float z_crash=0;
	
	private long updejt=System.currentTimeMillis();
	/**
	 * Minimum summed change in m/s² that counts as movement; it is static and reloaded from
	 * preferences in onCreate.
	 */
	private static int diferenca=1;
	
	private SensorManager sensorManager;
	private Timer timer;

	
	/**
	 * Stays 0 until the first over-threshold sample, which only arms the check, because that first
	 * difference is taken against the initial zero values.
	 */
	private int start_val=0;

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
	            //screen turned off
	        	timer_loop_delay();
	        }
	    }
	};
	
	@Override
	public void onCreate() {
				
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        
        SharedPreferences sl_preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
        diferenca = sl_preferences.getInt("acc_data_treshold", diferenca);
						
		start_again();
	}
	
	@Override
	public void onDestroy() {
		if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                //mReceiver was not registered with registerReceiver()
            }
        }
		if (timer != null) timer.cancel(); // a pending start_again would register again
		sensorManager.unregisterListener(this);
	}

	public void timer_loop_delay() {
		// Each screen-off creates a new daemon timer; only the latest is kept in timer and
		// cancelled in onDestroy.
		timer=new Timer(true);
		timer.schedule(new TimerTask(){
			public void run(){
				start_again();
			}
		}, 3000);
	}
	
	public void start_again(){
		this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Unregistering first keeps the listener from being registered twice.
        sensorManager.unregisterListener(this);
		this.sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			long curTime = System.currentTimeMillis();  
    		// Ignores events until more than 500 ms have passed since the last sample.
    		if (curTime > updejt+500) {  
				updejt = curTime;
				x = event.values[0]; 
				y = event.values[1]; 
				z = event.values[2]; 
				// Sum of absolute axis changes, rounded. E.g. changes of 0.4, 0.3 and 0.2 give
				// round(0.9)=1, which meets the default threshold of 1.
				int pospesek = Math.round(Math.abs(x - x_prej) + Math.abs(y - y_prej) + Math.abs(z - z_prej));
				if(pospesek >= diferenca){
					if(start_val == 1){
						SharedPreferences preferences = getSharedPreferences("cyleren_acc", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("accelerometer_move_value", true);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
							editor.commit();
						}else{
							editor.apply();
						}
					}else{
						start_val = 1;			
					}
				}
				// Updated on every sample, so movement is measured between samples about 500 ms
				// apart.
				x_prej = x; 
				y_prej = y; 
				z_prej = z; 
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
