/*
 * Asks the user to confirm presence by opening prompt_activity with "STILL_HERE_CONFIRM". onCreate
 * schedules the first run after a random delay between "still_here_min" and "still_here_max"
 * seconds. Each run that shows the prompt schedules the next one the same way, and a run that
 * fails the checks ends the chain. onDestroy only clears run_me, so a pending timer still fires
 * but shows nothing.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "WorldWriteableFiles", "NewApi" })
public class cyleren_service_stillhere extends Service{
	
	boolean run_me = true;
	
	@Override
	public void onCreate() {
		SharedPreferences preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		int still_here_min = preferences.getInt("still_here_min", 600);
		int still_here_max = preferences.getInt("still_here_max", 1800);
		int still_here_timeout = preferences.getInt("still_here_timeout", 60);
		
		// If min is not below max, max becomes min+timeout+600, e.g. min 900 and timeout 60 give
		// max 1560.
		if(still_here_min >= still_here_max){
			still_here_max = still_here_min+still_here_timeout+600;
		}
		Random r = new Random();
		// Inclusive range in seconds; the defaults give 600 to 1800.
		int random_cas = r.nextInt(still_here_max - still_here_min + 1) + still_here_min;
		
		if(run_me == true){
			Timer timer=new Timer(true);
			timer.schedule(new TimerTask(){
				public void run(){sprozi_posiljanje();}}, random_cas*1000);
		}
	}
	@Override
	public void onDestroy() {
		run_me = false;
	}
	
	public void sprozi_posiljanje() {
		SharedPreferences preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		boolean stillhere_value = preferences.getBoolean("still_here_module", false);
		boolean stillhere_login_only = preferences.getBoolean("still_here_login_only", false);
		boolean user_login_ok = false;
		// When login is required, the prompt appears only for a logged-in user with positive
		// user_id and user_db.
		if(stillhere_login_only == false){
			user_login_ok = true;
		}else{
			int user_id = preferences.getInt("user_id",0);
			int user_db = preferences.getInt("user_db",0);
			boolean user_login = preferences.getBoolean("user_login", false);
			
			if(user_login == true && user_id > 0 && user_db > 0){
				user_login_ok = true;
			}
		}
		
		if(run_me == true && stillhere_value == true && user_login_ok == true){
			Intent intent2 = new Intent(this, prompt_activity.class);
			intent2.putExtra("SDT_PROMPT_ACTION", "STILL_HERE_CONFIRM");
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			
			int still_here_min = preferences.getInt("still_here_min", 600);
			int still_here_max = preferences.getInt("still_here_max", 1800);
			int still_here_timeout = preferences.getInt("still_here_timeout", 60);
			
			if(still_here_min >= still_here_max){
				still_here_max = still_here_min + still_here_timeout + 600;
			}
			Random r = new Random();
			int random_cas = r.nextInt(still_here_max - still_here_min + 1) + still_here_min;
			Timer timer=new Timer(true);
			timer.schedule(new TimerTask(){
				public void run(){sprozi_posiljanje();}}, random_cas*1000);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
