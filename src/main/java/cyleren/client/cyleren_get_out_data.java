/*
 * Receives text that another app shares through ACTION_SEND with the custom type
 * "text/sd_tracker_data", usually a scanned NFC code. It picks an action from the optional
 * "akcija" extra and from flags in the "cyleren" and "cyleren_temp" preference files. It then
 * forwards the code to MainActivity with an SDT_ACTION extra, plays a tone, and closes. Helper
 * methods cover MD5 hashing and translation lookups, where unknown strings are queued for upload.
 * Others resolve a device id, build timestamps and buffer outgoing packets in SQLite or
 * preferences. All preference files are opened with MODE_MULTI_PROCESS so that writes from other
 * processes are seen.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

@SuppressLint({"WorldWriteableFiles", "NewApi"})

public class cyleren_get_out_data extends Activity {
  	
	private int language_set = 840;	// DEFAULT LANG SET (ENG)

	int array_language_set[] = {840, 705, 50, 276, 380, 8, 100, 642}; // eng, sls, ben, deu, ita, alb, bul, rou // support languages
	
	// Holds the action named by the sender for the current payload. It is replaced by "none" when
	// absent, so the string comparisons in handleSendText never run on null.
	private String akcija_override = "none";
	
	// Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	// characters. The empty string is returned only when the runtime has no MD5 provider.
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            // Masking with 0xFF turns a negative byte into 0 to 255. The loop then pads it to
	            // two digits, so 0x0A gives "a" and then "0a", and the result stays 32 characters
	            // long.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
 	
	// Looks up the key "<language_set>_<md5 of text>" in cyleren_translate, so language 705 and
	// hash h give "705_h". A missing entry reads as "!unknown!", and "!none!" marks text that is
	// queued but not yet translated. Any other value is the translation itself.
	public String translate(String incoming) {
		if (language_set != 840) {
			String hash_prevoda = md5(incoming);
			String prevod_ven = "";
			
	        SharedPreferences sharedp = getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
			prevod_ven = sharedp.getString(""+language_set+"_"+hash_prevoda, "!unknown!");
			
			String vn_za_vedno = "";	
			
			// The first time a text is seen, it is marked "!none!" so it is queued only once. The
			// original is stored under "original_<lang>_<hash>" in cyleren_translate_upload, and
			// the caller gets the untranslated text.
			if (prevod_ven.equals("!unknown!")) {	
				
				// PRVEMO UPLOADAT NA PREVOD
				SharedPreferences.Editor editor = sharedp.edit();
				
				editor.putString(""+language_set+"_"+hash_prevoda, "!none!");
				
				// Editor.apply exists only from Gingerbread on, so older systems use the
				// synchronous commit.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				} else {
					editor.apply();
				}
				
				// DODAMO ZA UPLOAD NA SERVER
				SharedPreferences sharedp_upload = getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				
				SharedPreferences.Editor upload_editor = sharedp_upload.edit();
				
				upload_editor.putString("original_" + language_set + "_" + hash_prevoda, incoming);
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					upload_editor.commit();
				} else {
					upload_editor.apply();
				}
				
				vn_za_vedno = incoming;
			} else {
				if (prevod_ven.equals("!none!")) {	
					vn_za_vedno = incoming;
				} else {
					vn_za_vedno = prevod_ven;	
				}
			}
			return vn_za_vedno;	

		} else {
			return incoming;		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();

	    // Only a send action with the custom type reaches handleSendText. The image branch does
	    // nothing.
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if ("text/sd_tracker_data".equals(type)) {
	            handleSendText(intent); // Handle text being sent
	        } else if (type.startsWith("image/")) {
	        }
	    }
	}
	
	// The branches are tested in order, and the first match wins. A pending NFC login capture
	// beats any akcija value. Named actions come next, then the nfc_uo_override flag, and then the
	// login-mode check with the ask/raw choice.
	private void handleSendText(Intent intent) {
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    
	    akcija_override = intent.getStringExtra("akcija");
	    
	    if (akcija_override == null) {
	    	akcija_override = "none";
	    }

	    // A payload of four characters or fewer skips all dispatch, and the activity just
	    // finishes.
	    if (sharedText != null && sharedText.length() > 4) {
        	
	        SharedPreferences sharedp_temp = getSharedPreferences("cyleren_temp", Context.MODE_MULTI_PROCESS);
	        SharedPreferences sharedp_sd = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
	        
	        boolean nfc_login = sharedp_temp.getBoolean("nfc_login_check", false);
	        
        	// nfc_login_check is a one-shot flag. The code is stored as nfc_login_code and the
        	// flag is cleared, so the next scan takes the normal path. No activity is started
        	// here.
        	if (nfc_login) {
        		SharedPreferences.Editor editor = sharedp_temp.edit();
				
				editor.putString("nfc_login_code", sharedText);
				editor.putBoolean("nfc_login_check", false);
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				} else {
					editor.apply();
				}
				
				// The tone generator is released right after the tone starts. Any failure creating
				// or playing it is ignored, so finish still runs.
				try {
					ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					tg.startTone(ToneGenerator.TONE_PROP_BEEP);
					tg.release();
				} catch(Exception ex) { }
        	} else if (akcija_override.equals("sos")) {
        		// Each named action starts MainActivity only when its module flag in "cyleren" is
        		// true. Otherwise the scan is dropped without feedback.
        		if (sharedp_sd.getBoolean("sos_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        	
		        	intent2.putExtra("SDT_ACTION", "GO_SOS");
		        	
					startActivity(intent2);
        		}
			} else if (akcija_override.equals("login")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        
		        	intent2.putExtra("NFC_CODE", sharedText);
		        	intent2.putExtra("SDT_ACTION", "USER_LOGIN");
		        	
					startActivity(intent2);
				}
			} else if (akcija_override.equals("logout")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        	
		        	intent2.putExtra("SDT_ACTION", "USER_LOGOUT");
		        	
					startActivity(intent2);
				}
			} else if (akcija_override.equals("animal_milk_sample")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        
		        	intent2.putExtra("SDT_ACTION", "MILK_SAMPLE");
		        	intent2.putExtra("NFC_CODE", sharedText);
		        	
					startActivity(intent2);
				}
			} else if (akcija_override.equals("cash_transfer_partner")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        	
		        	intent2.putExtra("SDT_ACTION", "CASH_TRANSFER_PARTNER");
		        	intent2.putExtra("NFC_CODE", sharedText);
		        	
					startActivity(intent2);
				}
			} else if (akcija_override.equals("nigeria_farmer")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        	
		        	// This branch and the uosync branch are the only ones that add task flags to
		        	// the intent.
		        	intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
		        	intent2.putExtra("NFC_CODE", sharedText);
		        	intent2.putExtra("SDT_ACTION", "NIGERIA_FARMER");
		        	
					startActivity(intent2);
				}
			} else if (akcija_override.length() > 6 && akcija_override.substring(0, 6).equals("uosync")) {
				if (sharedp_sd.getBoolean("user_module", false)) {
					
					String[] akcija_tabela = akcija_override.split("_", 2)[1].split("@", 2);
					
		        	Intent intent2 = new Intent(this, MainActivity.class);
		        	
		        	// Combining NEW_TASK with MULTIPLE_TASK makes Android start a fresh task for
		        	// each sync instead of reusing an existing one.
		        	intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        
		        	intent2.putExtra("NFC_CODE", sharedText);
		        	intent2.putExtra("SDT_ACTION", "UOSYNC");
		        	intent2.putExtra("UOSYNC_ACTION", akcija_tabela[0]);
		        	intent2.putExtra("UOSYNC_TABLE", akcija_tabela[1]);
		        	
					startActivity(intent2);			
				}
			} else if (sharedp_sd.getBoolean("nfc_uo_override", false)) {
				  	
	        	Intent intent2 = new Intent(this, MainActivity.class);
	        
	        	intent2.putExtra("NFC_CODE", sharedText);
	        	intent2.putExtra("SDT_ACTION", "NFC_UO_OVERRIDE");
	        	
				startActivity(intent2);		
				
				try {
					ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					tg.startTone(ToneGenerator.TONE_PROP_NACK);
					tg.release();
				} catch(Exception ex) { }
			} else {
	        	// PREVERIMO CE JE VKLJUCEN LOGIN MODE
	        	boolean nfc_login_on = sharedp_temp.getBoolean("nfc_login_mode_on", false);
	        	boolean user_login = sharedp_temp.getBoolean("user_login", false);
	        	
	        	// With NFC login mode on but no user logged in, the scan is rejected with a
	        	// translated toast and a NACK tone, and nothing is forwarded.
	        	if (nfc_login_on && !user_login) {
					// NELOGING, NISO PRIPRAVLJENI NA OD**** SKANIRANJE
					Toast.makeText(this, translate("SDT NFC error! No login!"), Toast.LENGTH_LONG).show();
					
					try {
						ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
						tg.startTone(ToneGenerator.TONE_PROP_NACK);
						tg.release();
					} catch(Exception ex) { }
				} else {
					
					boolean nfc_ask = sharedp_sd.getBoolean("nfc_ask_on", false);
					boolean nfc_ask_e = sharedp_sd.getBoolean("nfc_ask_edit", false);
					
					// The action "nfc_scan_ask_1" forces the ask flow, and "nfc_scan_ask_0"
					// suppresses it even when a preference enables it. Otherwise either nfc_ask_on
					// or nfc_ask_edit enables it. Example: nfc_ask_on is true and akcija is
					// "none", so NFC_SCAN_ASK is sent with the prompt tone.
					if (akcija_override.equals("nfc_scan_ask_1") || (nfc_ask_e && !akcija_override.equals("nfc_scan_ask_0")) || (nfc_ask && !akcija_override.equals("nfc_scan_ask_0"))) {
						  	
			        	Intent intent2 = new Intent(this, MainActivity.class);
			        
			        	intent2.putExtra("NFC_CODE", sharedText);
			        	intent2.putExtra("SDT_ACTION", "NFC_SCAN_ASK");
			        	
						startActivity(intent2);
						
						try {
							ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
							tg.startTone(ToneGenerator.TONE_PROP_PROMPT);
							tg.release();
						} catch(Exception ex) { }
					} else {	
			        	// Every other case forwards the code as NFC_SCAN_RAW with a short beep.
			        	Intent intent2 = new Intent(this, MainActivity.class);
			        	
			        	intent2.putExtra("NFC_CODE", sharedText);
			        	intent2.putExtra("SDT_ACTION", "NFC_SCAN_RAW");
			        	
						startActivity(intent2);
						
	
						try {
							ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
							tg.startTone(ToneGenerator.TONE_PROP_BEEP);
							tg.release();
						} catch(Exception ex) { }
					}
				}
			}
	    }
	    
	    // Runs after every payload, including rejected or too-short ones, so this activity never
	    // stays open once a send has been handled.
	    finish();
	}
	
	// Returns true when any running service has the class name of cyleren_service_socket.
	// Integer.MAX_VALUE asks for the full list rather than a truncated one.
	private boolean is_running() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (cyleren_service_socket.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}	
	
	// Returns a 12-digit local timestamp, largest unit first with a two-digit year.
	private String get_timedate() {
		 Calendar c = Calendar.getInstance(); 
		 SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		 return df.format(c.getTime());
	}
	
	// Resolves a 15-character device id in this order: the preset in "cyleren", the telephony
	// device id, a value derived from Build.SERIAL, and finally an id stored or generated in
	// cyleren_imei. Fifteen zeros is the placeholder that each failed step leaves so the next one
	// runs.
	private String get_imei() {
		SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		
		// PRVO PREVERIMO CE JE IMEI PREDPISAN
		String imei_pre = sharedp.getString("device_id_preset", "");
		
		String imei = "";
		
		// PRVO PREVERIMO CE JE IMEI PREDPISAN
		if (imei_pre.length() == 15) { // UREDU PREDPISANO IMEI
			imei = imei_pre;
		} else {
			if(imei.equals("000000000000000")) {
				// HARDKODIRANO IMEI, CE NAJDEMO DUMA, GA BOMO POVOZLI NA EMULATORJU
			    imei = "123456789106660";
		    } else {
			    // Retrieve the IMEI number from the device using the TelephonyManager
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				// A null manager, a null id, or an id of any other length all give the
				// placeholder.
				if (tm != null) {
					String imei_t = tm.getDeviceId();
					
					if (imei_t != null) {
						if (imei_t.length() == 15) {
							imei = imei_t;	
						} else {
							imei = "000000000000000";	
						}
					} else {
						imei = "000000000000000";	
					}
				} else {
					imei = "000000000000000";	
				}
		    }
		}

		// POSKUSIMO ALTERNATIVO **************************************************************
		
		if (imei.equals("000000000000000")) {
			  // Keeps only the digits of the serial and needs at least eight. It prefixes
			  // "7777777" and keeps the last 15 characters, so digits "1234567890" give
			  // "77777771234567890" and then "777771234567890".
			  String serial = Build.SERIAL;
			  String serial_int = serial.replaceAll("[^0-9]","");
			  
			  if (serial_int.length() >= 8) {
				  
				  String imei_long = "7777777" + serial_int;
				  String ime_new = imei_long.substring((imei_long.length()-15), imei_long.length());
					
					if (ime_new.length() == 15) {
						imei = ime_new;
					}
			  }
		}
		
		// As a last resort, an id saved earlier in cyleren_imei is reused and copied back into
		// device_id_preset. The first step then finds it directly on later calls.
		if (imei.equals("000000000000000")) {
			// GENERATE RANDOM IMEI AND REMEMBER IT!!!
			
			SharedPreferences preferences_imei = getSharedPreferences("cyleren_imei", Context.MODE_MULTI_PROCESS);
			
			String imei_pre1 = preferences_imei.getString("imei", "");
			
			if (imei_pre1.length() == 15) { // UREDU PREDPISANO IMEI
				imei = imei_pre1;
				
				// copy it into the other file, just in case
				
				SharedPreferences.Editor device_editor = sharedp.edit();
					
				device_editor.putString("device_id_preset", imei_pre1);
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					device_editor.commit();
				} else {
					device_editor.apply();
				}
			} else {
				// generate new!!!				
				Random r = new Random(); 
				
				// nextInt(900000000) + 100000000 always yields nine digits (100000000 to
				// 999999999), and nextInt(90) + 10 always yields two. With the four-digit prefix,
				// that gives 15 characters.
				int random_imei_1 = r.nextInt(900000000) + 100000000;
				
				r = new Random(); 
				
				int random_imei_2 = r.nextInt(90) + 10;
				
				String imei_long = "6666" + String.valueOf(random_imei_1) + String.valueOf(random_imei_2);			
				
				if (imei_long.length() == 15) {
					imei = imei_long;

					// UPDATE PREDPISANO LOKALNO
					SharedPreferences.Editor device_editor = sharedp.edit();
						
					// The new id is written to both files, so later calls return it from the
					// preset step instead of generating another one.
					device_editor.putString("device_id_preset", imei);
					
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						device_editor.commit();
					} else {
						device_editor.apply();
					}
					
					// UPDATE preferences_imei
					SharedPreferences.Editor imei_editor = preferences_imei.edit();
						
					imei_editor.putString("imei", imei);
					
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						imei_editor.commit();
					} else {
						imei_editor.apply();
					}
				}
			}
		}
					
		return imei;
	}
	
	// Returns the local time as "yyyy-MM-dd HH:mm:ss", used for the insert_time column and the row
	// key.
	private String get_timedate_sql() {
		 Calendar c = Calendar.getInstance(); 
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 return df.format(c.getTime());
	}
	
	// The sql_string_buffer flag in "cyleren" chooses between a row in the string_buffer table of
	// cyleren.db and a '#'-joined string in preferences.
	private void save_tcp_packet(String packet_data) {
		SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);

		boolean sql_buffer = sharedp.getBoolean("sql_string_buffer", false);
		
		if(sql_buffer == true) {
			try {
				SQLiteDatabase db = openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null);
				
				// The table is created on demand, and each row starts with send_pending 0.
				db.execSQL("CREATE TABLE IF NOT EXISTS string_buffer(string_hash TEXT PRIMARY KEY, string_data TEXT, insert_time TEXT, send_pending INTEGER DEFAULT 0);");

				// The key is the MD5 of the packet plus the current second. Repeating a packet
				// within the same second violates the primary key, and the SQLiteException is
				// swallowed, so that insert is lost.
				db.execSQL("INSERT INTO string_buffer(string_hash, string_data, insert_time, send_pending) VALUES(?,?,?,'0')",
						new Object[] {md5(packet_data+get_timedate_sql()), packet_data, get_timedate_sql()});
		
				db.close();
			} catch(SQLiteException ex) { } 
		} else {
			
			SharedPreferences.Editor editor = sharedp.edit();
			
			String string_buffer = sharedp.getString("string_buffer", "");
			
			// Every packet is prefixed with '#', so the buffer starts with one: "" becomes "#A"
			// and then "#A#B".
			String string_buffer_new = string_buffer + "#" + packet_data;
			
			editor.putString("string_buffer", string_buffer_new);
			
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				editor.commit();
			} else {
				editor.apply();
			}			
		}
	}
	
}
