/*
 * Performs one Bluetooth serial exchange with the device whose address is stored in the "cyleren"
 * preferences and queues the reply as a text packet. onCreate starts the bt_com_socket task, which
 * opens an RFCOMM socket, sends a reset command, reads one line and passes it to com_send.
 * com_send prefixes the line with a 15-character device id from get_imei and a timestamp.
 * save_tcp_packet then stores the packet as a cyleren.db row or appends it to a preference string,
 * depending on the sql_string_buffer flag.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

@SuppressLint("WorldWriteableFiles")
public class cyleren_service_bt_com extends Service {

	@Override
	public void onCreate()
	{
		(new bt_com_socket()).execute();
    	Toast.makeText(this, "Starting service ...", Toast.LENGTH_LONG).show();
		// onDestroy is empty, so stopping the service here does not cancel the task just started;
		// the task keeps running on its own thread and still reaches com_send through this
		// instance.
		stopService(new Intent(this, cyleren_service_bt_com.class));
	}
	
    @Override
    public void onDestroy()
    {
    	
    }
    
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	    
    private String get_timedate()
    {
        Calendar c = Calendar.getInstance();
        // Gives twelve digits, two each for year, month, day, hour, minute and second, with no
        // separators; this is the t= field of a packet.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        return df.format(c.getTime());
    }
    
    /**
     * Returns a 15-character device id. The sources are tried in order: the stored preset, the
     * telephony id, an id built from the serial number's digits, the copy kept in "cyleren_imei",
     * and finally a new random id. The all-zero string marks "nothing usable yet".
     */
    private String get_imei()
    {
    	SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
    	String imei_pre = sharedp.getString("device_id_preset", "");
    	String imei = "";
		// A preset counts only at exactly 15 characters. An empty or other-length value falls
		// through, and since imei is still empty here, the next test is false and the telephony
		// branch runs.
		if(imei_pre.length()==15) imei = imei_pre; else
		{
			if(imei.equals("000000000000000"))
			{
				imei = "123456789106660";
			}
			else
			{
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if(tm!=null)
				{
					// getDeviceId may return null or an id that is not 15 characters long; both
					// cases, like a missing TelephonyManager, become the all-zero marker so the
					// fallbacks below take over.
					String imei_t = tm.getDeviceId();
					if(imei_t!=null)
					{
				
						if(imei_t.length()==15)
						imei = imei_t; //phone imei
						else
						imei = "000000000000000";
					}
					else imei = "000000000000000";
				}
				else imei = "000000000000000";
			}
		}
		// no usable imei: derive one from the digits of the serial number
		if(imei.equals("000000000000000"))
		{
		String serial = android.os.Build.SERIAL;
		
		String serial_int = serial.replaceAll("[^0-9]", "");
		// Eight digits are needed so that the 7-character prefix plus the digits reaches 15; more
		// digits push the prefix out. Example: serial AB12345678CD90 keeps 1234567890, giving
		// 77777771234567890, whose last 15 characters are 777771234567890.
		if(serial_int.length()>=8)
		{
		String imei_long = "7777777"+serial_int;
		String ime_new = imei_long.substring(imei_long.length()-15,imei_long.length());
		if(ime_new.length()==15) imei = ime_new;
		}
		}

		if(imei.equals("000000000000000"))
		{
			final SharedPreferences preferences_imei = getSharedPreferences("cyleren_imei", Context.MODE_MULTI_PROCESS);
			String imei_pre1 = preferences_imei.getString("imei", "");
			// The saved copy is also written back as the preset, so the next call returns at the
			// first check.
			if(imei_pre1.length()==15)
			{
				SharedPreferences.Editor device_editor = sharedp.edit();
				device_editor.putString("device_id_preset", imei_pre1);
			    // apply() exists only from Gingerbread on, so older releases use the blocking
			    // commit().
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) device_editor.commit(); else device_editor.apply();
			    imei = imei_pre1;
			}
			else //add custom imei
			{
				Random r = new Random();
				// The draws give 9 digits (100000000 to 999999999) and 2 digits (10 to 99), so
				// with the 4-character prefix the id is always 15 long; e.g. 123456789 and 42 give
				// 666612345678942.
				int random_imei_1 = r.nextInt(900000000) + 100000000;
				Random ra = new Random();
				int random_imei_2 = ra.nextInt(90) + 10;
				String imei_long = "6666"+String.valueOf(random_imei_1)+String.valueOf(random_imei_2);
				if(imei_long.length()==15)
				{
					imei = imei_long;
					// The id is written to both preference files, so the "cyleren_imei" copy can
					// restore the preset later.
					SharedPreferences.Editor device_editor = sharedp.edit();
					device_editor.putString("device_id_preset", imei);
				    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) device_editor.commit(); else device_editor.apply();
				    SharedPreferences.Editor imei_editor = preferences_imei.edit();
					imei_editor.putString("imei", imei);
				    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) imei_editor.commit(); else imei_editor.apply();
				}
			}
		}

    return imei;         
    }

    
    public void gremo_se_enkrat()
    {
    	(new bt_com_socket()).execute();
    }
    
    
    private class bt_com_socket extends AsyncTask 
    {
		@Override
		protected Object doInBackground(Object... params) 
		{
			
			SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
	    	String bt_com = sharedp.getString("bt_com_address", "00:02:5D:B3:52:F1");
			
			String text = "AT Z"+(char)13;
			
			BluetoothSocket socket_bt=null;
			// no Bluetooth on this device, or no valid address: no exchange
			if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.checkBluetoothAddress(bt_com)) return null;
			BluetoothDevice remote_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt_com);
		      // serial port profile
		      UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		      try {
		          socket_bt = remote_device.createRfcommSocketToServiceRecord(applicationUUID);
		      } catch (IOException e) {}
		      try {
		          // Exceptions from creating or connecting are swallowed. Only a null socket skips
		          // the exchange, so after a failed connect the code below still runs, and any
		          // error it hits lands in the catch clauses.
		          if (socket_bt != null) socket_bt.connect();
		      } catch (IOException e) {}
		     
		      if (socket_bt == null) 
		      {
		      } 
		      else
		      {
		    	  Log.i("SDT", "BT socket povezan");
		    	  try 
		    	  {
		    		  BufferedReader in_bt = new BufferedReader(
		    				      new InputStreamReader(socket_bt.getInputStream()));
		    		  BufferedWriter out_bt = new BufferedWriter(
		    				      new OutputStreamWriter(socket_bt.getOutputStream()));
		    		  
		    					out_bt.write(text);
		    					Log.i("SDT", "BT socket posiljam: "+text);
		    					// The write stays in the BufferedWriter for 3 s before flush sends
		    					// it. A further 3 s passes before reading, which gives the device
		    					// time to answer.
		    					Thread.sleep(3000);
		    					out_bt.flush();
		    					Log.i("SDT", "BT socket flusham!");
		    			        Thread.sleep(3000);
		    			    
		    			        String line;
		    			        {
		    			        		in_bt.ready();
		    			        		Log.i("SDT", "BT socket ready");
		    				        	// Only one line is read. readLine blocks until a line ends
		    				        	// or the stream closes; at end of stream it returns null,
		    				        	// which the concatenation in com_send turns into the text
		    				        	// null.
		    				        	line = in_bt.readLine();
		    				        	Log.i("SDT", "BT socket prejemam: "+line);
		    				        	com_send(line);
		    			        }
		    	  } 
		    	  catch (IOException e) { Log.i("SDT", "BT socket error 1"); } catch (Exception e) { Log.i("SDT", "BT socket error 2"); }
		    	  finally { try { socket_bt.close(); } catch (IOException e) {} } // frees the RFCOMM channel
		    		      
		    	}
		      
		      
			return null;
		}
	}
    
    
    
    public void com_send(String data_in) {
    		
		String imei = get_imei();
		String time_date_var = get_timedate();
		// Fields are joined without encoding, so a reply ELM gives i=<15-char id>&t=<12
		// digits>&8=ELM, and a reply containing & or = is inserted as it is.
		String data_out = "i="+imei+"&t="+time_date_var+"&8="+data_in;
		
		// buffer the packet for later sending
		save_tcp_packet(data_out);
	}
    
    /**
     * Hashes the string's bytes in the platform default charset and writes each byte as two
     * lowercase hex digits, padding single digits (byte 0x0A becomes 0a), for 32 characters; if
     * MD5 is unavailable it returns an empty string.
     */
    public static final String md5(final String s) {
        try 
        {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    private String get_timedate_sql()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }
    private void save_tcp_packet(String packet_data)
    {
    	SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
    	boolean sql_buffer = sharedp.getBoolean("sql_string_buffer", false); //default false
    	if(sql_buffer)
    	{
        	try { SQLiteDatabase db = openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null);
	      	db.execSQL("CREATE TABLE IF NOT EXISTS string_buffer(" +
	        		"string_hash TEXT PRIMARY KEY," +
	        		" string_data TEXT," +
	        		" insert_time TEXT," +
	        		" send_pending INTEGER DEFAULT 0" +
	        		");");
	      		      // The key is the MD5 of the packet plus the time, so the same packet queued
	      		      // twice within one second gets the same key. The primary-key conflict throws
	      		      // an SQLiteException, the empty catch swallows it, and that packet is not
	      		      // stored. New rows start with send_pending 0.
	      		      db.execSQL("INSERT INTO string_buffer(string_hash, string_data, insert_time, send_pending) VALUES(?,?,?,'0')",
	      		      new Object[] { md5(packet_data+get_timedate_sql()), packet_data, get_timedate_sql() });
	      db.close(); }
	      	catch(SQLiteException SQLitee) { }
    	}
    	else //string buffer
    	{
	    	SharedPreferences.Editor editor = sharedp.edit();
	    	String string_buffer = sharedp.getString("string_buffer", "");
	    	// Each packet gets a leading '#', so an empty buffer followed by packets p1 and p2
	    	// becomes #p1#p2.
	    	String string_buffer_new = string_buffer + "#" + packet_data;
	    	editor.putString("string_buffer", string_buffer_new);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) editor.commit(); else editor.apply();
    	}
    }
}
