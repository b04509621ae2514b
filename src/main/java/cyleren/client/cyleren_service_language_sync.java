/*
 * Uploads locally queued untranslated strings to a server and stores the translations it returns.
 * onCreate builds a URL from "service_host", a device identifier from get_imei and the
 * "translate_help" setting. With a connected network it starts send_get_link; otherwise the
 * service stops at once. The task posts the "cyleren_translate_upload" entries, deflated and
 * Base64-encoded, retrying while the reply is under three characters. onPostExecute writes each
 * returned "key:::value" pair into "cyleren_translate", empties the upload queue and stops the
 * service.
 */
package cyleren.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import net.iharder.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class cyleren_service_language_sync extends Service {

	@Override
	public void onCreate() {
		
		SharedPreferences preferences = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		String service_host = preferences.getString("service_host", "tracking-service.example");
		String imei = get_imei();
		int translate_help = preferences.getInt("translate_help", 0);

		String action_module = "sync_language_data";
		
		// The action and identifier travel in the query string; the language data go in the POST
		// body.
		String server_add = "http://" + service_host + "/dodatki/android/vmesnik.php?action=" + action_module + "&imei=" + imei + "&translate_help=" + translate_help;

		if (isNetworkAvailable() == true) {
			send_get_link send_get_link_1 = new send_get_link();
			// Four parameters: URL, action name and two empty values, all echoed back after "###"
			// so onPostExecute can tell which action finished.
			send_get_link_1.execute(new String[] { server_add, action_module, "", "" });
		} else {
			stopSelf();
		}
	
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
	    	return false;
	    }
		return true;
	}
	
	/**
	 * Picks a 15-character identifier, trying in turn a 15-character "device_id_preset", then the
	 * telephony device ID if it is 15 characters. Next come digits from Build.SERIAL, then a value
	 * stored in "cyleren_imei", and finally a new random value. "000000000000000" marks a step
	 * that found nothing.
	 */
	private String get_imei(){
		SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		//preperi če imamo predložen imei oz. ima template
		String imei_pre = sharedp.getString("device_id_preset","");
		String imei= "";
		if(imei_pre.length() == 15){
			imei = imei_pre;
		}else{
			if(imei.equals("000000000000000")){
				imei = "123456789106660";
			}else{
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				if(tm != null){
					String imei_t = tm.getDeviceId();
					if(imei_t != null){
						if(imei_t.length() == 15){
							imei = imei_t;
						}else{
							imei = "000000000000000";
						}
					}else{
						imei = "000000000000000";
					}
				}else{
					imei = "000000000000000";
				}
			}
		}
		// no IMEI found: derive one from the serial number
		if(imei.equals("000000000000000")){
			String serial = Build.SERIAL;
			// Keeps only digits and needs at least eight. It prefixes "7777777" and keeps the last
			// 15 characters, e.g. serial digits "12345678" give "777777712345678".
			String serial_int = serial.replaceAll("[^0-9]", "");
			if(serial_int.length() >= 8){
				String imei_long = "7777777"+serial_int;
				String ime_new = imei_long.substring(imei_long.length()-15, imei_long.length());
				if(ime_new.length() == 15){
					imei = ime_new;
				}
			}
		}
		//random imei
		if(imei.equals("000000000000000")){
			
			
			SharedPreferences preferences_imei = getSharedPreferences("cyleren_imei", Context.MODE_MULTI_PROCESS);
			String imei_pre1 = preferences_imei.getString("imei","");
			// A stored value is reused and copied into "device_id_preset", so later calls take the
			// first branch.
			if(imei_pre1.length() == 15){
				SharedPreferences.Editor device_editor = sharedp.edit();
				device_editor.putString("device_id_preset", imei_pre1);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					device_editor.commit();
				}else{
					device_editor.apply();
				}
				imei = imei_pre1;
			}else{
				
				Random r = new Random();
				// nextInt(900000000)+100000000 always has 9 digits and nextInt(90)+10 always has
				// 2, so "6666" plus both is always 15 characters.
				int random_imei_1 = r.nextInt(900000000) + 100000000;

				Random ra = new Random();
				int random_imei_2 = ra.nextInt(90) + 10;
				String imei_long = "6666"+String.valueOf(random_imei_1)+String.valueOf(random_imei_2);
				if(imei_long.length() == 15){
					imei = imei_long;
					SharedPreferences.Editor device_editor = sharedp.edit();
					device_editor.putString("device_id_preset", imei_long);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						device_editor.commit();
					}else{
						device_editor.apply();
					}
					
					SharedPreferences.Editor imei_editor = preferences_imei.edit();
					imei_editor.putString("imei", imei_long);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						imei_editor.commit();
					}else{
						imei_editor.apply();
					}
				}
			}
		}
		return imei;
	}
	
	/**
	 * Joins every upload entry as "%%%key:::value", e.g. "%%%original_<lang>_<md5>:::Hello". Each
	 * value is cut to 255 characters, and all CR and LF are removed afterwards. An empty queue
	 * gives "".
	 */
	public String all_shared(){
			SharedPreferences sharedp = getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
			String all_shared = "";
	        Map<String, ?> items = sharedp.getAll();
	        String s_v = "";
	        for (String s : items.keySet()) {
	        	s_v = items.get(s).toString();
	        	
	        	if(s_v.length() > 255){
	        		s_v = s_v.substring(0, 255);
	        	}
	        	all_shared += "%%%"+s+":::"+s_v;
	        }
	        
	        all_shared = all_shared.replaceAll("\\n","");
	        all_shared = all_shared.replaceAll("\\r","");
	        return all_shared;
	}
	
	/**
	 * Deflates the default-charset bytes in 8 KB steps until the deflater reports finished, then
	 * Base64-encodes the result; end() frees the deflater's native memory.
	 */
	public String compress(String string) {
		byte[] originalBytes = string.getBytes();
		Deflater deflater = new Deflater();
		deflater.setInput(originalBytes);
		deflater.finish();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int byteCount = deflater.deflate(buf);
			baos.write(buf, 0, byteCount);
		}
		deflater.end();
		byte[] compressedBytes = baos.toByteArray();
		return Base64.encodeBytes(compressedBytes);
	}

	
	/**
	 * Reads line by line, rejoins the lines with "\n" and trims the result. A read error yields
	 * "", which the caller treats like an empty reply. The stream is closed in every case.
	 */
	public String convertStreamToString(InputStream is) {
		 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		 StringBuilder sb = new StringBuilder();

		 String line = null;
		     try {
		         while ((line = reader.readLine()) != null) {
		             sb.append(line + "\n");
		         }
		     } catch (IOException e) {
		         sb.setLength(0); // a broken reply counts as none
		     } finally {
		         try {
		             is.close();
		         } catch (IOException e) {
		         }
		     }
		     return sb.toString().trim();
	 }

	private class send_get_link extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... data_in) {
			String url = "";
			String za_vn = "";
			try {
				HttpClient httpclient;
				HttpPost httppost;

				url = data_in[0];
				String tekst_out = "";
				int count_loop = 0;
				// At most three attempts. After each reply under three characters it sleeps
				// count_loop*500 ms, that is 500, 1000 and then 1500 ms.
				while (tekst_out.length() < 3) {
					if (count_loop >= 3) {
						break;
					}
					count_loop++;
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 5000; //milisekund
					HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
					int timeoutSocket = 5000; //milisekund
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					httpclient = new DefaultHttpClient(httpParameters);
					// Rebuilt on each attempt, so entries queued between attempts are included.
					String vse_nastavitve = compress(all_shared());
					httppost = new HttpPost(url);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("language_data", vse_nastavitve));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					tekst_out = convertStreamToString(response.getEntity().getContent());
					// Releases the connection manager created for this attempt before any retry.
					httpclient.getConnectionManager().shutdown();
					if (tekst_out.length() < 3) {
						Thread.sleep(count_loop * 500);
					}
				}
				// Any exception leaves za_vn empty, and onPostExecute treats that as no reply.
				za_vn = tekst_out + "###" + data_in[1] + "###" + data_in[2] + "###" + data_in[3];
			} catch (Exception e) {
			}
			return za_vn;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		@Override
		protected void onPostExecute(String nazaj_je_try) {
			String tekst_out = "";
			String po_akciji = "";
			
			// Splitting "" gives one empty element, so a failed request skips the block. With a
			// reply, index 1 holds the echoed action name.
			String[] nazaj_je_full = nazaj_je_try.split("###");
			
			if (nazaj_je_full[0].length() > 0) {
					tekst_out = nazaj_je_full[0];
					po_akciji = nazaj_je_full[1];
					if(po_akciji.equals("sync_language_data") && !tekst_out.equals("error")){
						// The reply is a list of "key:::translation" items separated by "&&&".
						// Items of 35 characters or fewer are skipped. Keys are stored as sent,
						// and translate reads them as "<language>_<md5>".
						String[] prevodi_array = tekst_out.split(Pattern.quote("&&&"));
						SharedPreferences sharedp = getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = sharedp.edit();
						int vsi_prevodi = prevodi_array.length;
						if(vsi_prevodi > 0){
							for(String prevod_en:prevodi_array){
								if(prevod_en.length() > 35){
									String[] prevod_data_en = prevod_en.split(Pattern.quote(":::"));
									if(prevod_data_en.length > 1){
										editor.putString(prevod_data_en[0], prevod_data_en[1]);
									}
								}
							}
						}

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
							editor.commit();
						}else{
							editor.apply();
						}
						
						// The upload queue is cleared, with a synchronous commit, only after a
						// reply that is not "error"; a failed sync keeps the entries for the next
						// run.
						getApplicationContext().getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS).edit().clear().commit();
					}
			}
			// Runs on every outcome, so the service stops after a single sync attempt.
			stopSelf();
			stopService(new Intent(getApplicationContext(), cyleren_service_language_sync.class));
		}
	}
}
