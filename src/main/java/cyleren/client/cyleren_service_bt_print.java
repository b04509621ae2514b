/*
 * Prints a text buffer kept in shared preferences to a Bluetooth printer, and looks up
 * translations. onCreate starts one background task. The task reads "string_buffer_print" and
 * turns each "|" into a line break. It then opens an RFCOMM socket to the stored printer address,
 * writes the text and waits three seconds before closing. translate looks up an MD5-keyed
 * translation for the current language_set. On a miss it queues the text in a second preferences
 * file for later upload.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

@SuppressLint("WorldWriteableFiles")
public class cyleren_service_bt_print extends Service {
	/**
	 * Language code used as the prefix of translation keys; at 840, translate returns its input
	 * untouched.
	 */
	private int language_set=840;
	int[] array_language_set = {840,705,50,276,380,8,100,642};
	
	/**
	 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters,
	 * or an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads one-digit bytes, e.g. 0x0a gives "a" from toHexString and becomes "0a", so
	            // each byte takes exactly two characters.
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
	
	/**
	 * Keys are "<language_set>_<md5>". A stored value is returned as the translation, and "!none!"
	 * means the text was already requested but has no translation yet. A missing key is marked
	 * "!none!" and queued under "original_<key>" in "cyleren_translate_upload". In both non-hit
	 * cases the input comes back unchanged.
	 */
	public String translate(String incoming){
		if(language_set != 840){
			String hash_prevoda = md5(incoming);
			SharedPreferences sharedp = getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
			String prevod_ven = sharedp.getString(language_set+"_"+hash_prevoda,"!unknown!");
			String vn_za_vedno = incoming;				
			if(prevod_ven.equals("!unknown!")){
				SharedPreferences.Editor editor = sharedp.edit();
				editor.putString(language_set+"_"+hash_prevoda,"!none!");
				// commit writes synchronously; apply, used from Gingerbread on, returns at once
				// and writes in the background.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				}else{
					editor.apply();
				}
				
				SharedPreferences sharedp_upload = getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				
				SharedPreferences.Editor upload_editor = sharedp_upload.edit();
				upload_editor.putString("original_"+language_set+"_"+hash_prevoda, incoming);
					

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					upload_editor.commit();
				}else{
					upload_editor.apply();
				}
			}else if(prevod_ven.equals("!none!")){
			}else{
				vn_za_vedno = prevod_ven;
			}
			incoming = vn_za_vedno;
		}
		return incoming;
	}
	
	@Override
	public void onCreate() {
		
		new bt_print_socket().execute();
		
		// Asks to stop the service right after starting the task; the AsyncTask keeps running on
		// its own thread.
		stopService(new Intent(this, cyleren_service_bt_print.class));
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	
	private class bt_print_socket extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
				SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
				String string_buffer_print =  sharedp.getString("string_buffer_print","");
				// "|" separates lines in the stored buffer, so "A|B" is sent as "A\r\nB".
				String text = string_buffer_print.replace("|", "\r\n");
				
				String bt_printer = sharedp.getString("bt_printer_address","00:15:0E:E1:1A:85");
				
		        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		        // no Bluetooth on this device, or no valid address: nothing to print to
		        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(bt_printer)) return null;
		        BluetoothDevice device = adapter.getRemoteDevice(bt_printer);
		        // Standard Serial Port Profile UUID, which RFCOMM serial devices such as printers
		        // expose.
		        UUID applicationUUID = UUID
		                .fromString("00001101-0000-1000-8000-00805F9B34FB");
		        BluetoothSocket socket = null;
				try {
					socket = device
					        .createRfcommSocketToServiceRecord(applicationUUID);
					socket.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			        BufferedWriter out= new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	                out.write(text);
	                out.flush();
	                // Gives the printer time to take the data before the streams and socket are
	                // closed.
	                Thread.sleep(3000);

	                in.ready();
	                in.skip(0);
	                in.close();
			        socket.close();
			        out.close();
					
				} catch (IOException e) {
					e.printStackTrace();
					// Closes a socket left open by a failed connect or write; an error from that
					// close is ignored.
					if (socket != null) try { socket.close(); } catch (IOException e1) {}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

	        return null;
		}
	}	
}
