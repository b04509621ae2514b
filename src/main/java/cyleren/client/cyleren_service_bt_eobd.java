/*
 * Polls an OBD adapter over a Bluetooth serial link in a repeating cycle and queues the parsed
 * readings as text packets. Each bt_eobd_socket run either posts a notification when Bluetooth is
 * off, or sends the commands from the '|'-separated eobd_command_list preference. It reads each
 * reply up to the '>' prompt, filters it, and hands the collected command@value pairs to com_send
 * for storage. timer_loop_delay starts the next run 10 s later, while an error restarts it at
 * once. The volatile run_me flag, cleared in onDestroy, stops new runs.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("WorldWriteableFiles")
public class cyleren_service_bt_eobd extends Service {

	/**
	 * Holds the most recently started task so that onDestroy can cancel the one in flight.
	 */
	private AsyncTask task_ime;
	/**
	 * translate returns its input unchanged while this is 840; any other value selects the cache
	 * keys prefixed with that number.
	 */
	private int language_set = 840;
	int[] array_language_set = { 840, 705, 50, 276, 380, 8, 100, 642 };
	/**
	 * Written on the main thread in onDestroy and read on the task and timer threads, hence
	 * volatile.
	 */
	private volatile boolean run_me = true;

	public static final String md5(final String s) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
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

	/**
	 * Keeps a three-state cache per language and per MD5 of the English text, under keys such as
	 * 705_<hash>. A missing key is set to !none! and the text is queued under original_705_<hash>.
	 * !none! returns the English text, and any other value is returned as the translation.
	 */
	public String translate(String incoming) {
		String vn_za_vedno = incoming;
		if (language_set != 840) {
			String hash_prevoda = md5(incoming);
			SharedPreferences sharedp = getSharedPreferences("cyleren_translate",
					Context.MODE_MULTI_PROCESS);
			String prevod_ven = sharedp.getString(language_set + "_"
					+ hash_prevoda, "!unknown!");
			if (prevod_ven.equals("!unknown!")) {
				// mark as seen and queue the original text for upload
				SharedPreferences.Editor editor = sharedp.edit();
				editor.putString(language_set + "_" + hash_prevoda, "!none!");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
					editor.commit();
				else
					editor.apply();
				SharedPreferences sharedp_upload = getSharedPreferences(
						"cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor upload_editor = sharedp_upload.edit();
				upload_editor.putString("original_" + language_set + "_" + hash_prevoda, incoming);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
					upload_editor.commit();
				else
					upload_editor.apply();
			} else if (prevod_ven.equals("!none!")) {
			} else {
				vn_za_vedno = prevod_ven;
			}
		}
		return vn_za_vedno;
	}

	@Override
	public void onCreate() {
		gremo_se_enkrat();
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the running task, which breaks out of its sleeps or blocking
		// reads. run_me is cleared first, so that the interrupted task starts no new one.
		run_me = false;
		task_ime.cancel(true);
		super.onDestroy();
		stopService(new Intent(this, cyleren_service_bt_com.class));
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void gremo_se_enkrat() {
		// Every restart path, timer or error, comes through here, so once onDestroy clears run_me
		// no further task is created.
		if (run_me) {
			task_ime = (new bt_eobd_socket()).execute();
		}
	}

	public void timer_loop_delay() {
		// Each call makes a new daemon Timer that fires once after 10 s, then ends its thread.
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				gremo_se_enkrat();
			}
		}, 10000);
	}

	public void tezi_za_bt() {
		String msg_temp = translate("Cyleren Tracker service error ...");
		String msg = translate("Bluetooth off, tap here for turning it on!");
		int icon_out = android.R.drawable.stat_sys_warning;
		// A fixed id makes repeated calls update one notification instead of adding new ones.
		int id = 2244;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon_out, msg_temp,
				System.currentTimeMillis());
		// Ask to enable bluetooth
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		intent.putExtra(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, id);
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				intent, 0);
		notification.setLatestEventInfo(this,
				translate("Cyleren Tracker Notification"), msg, contentIntent);
		manager.notify(id, notification);
		// Polling goes on while Bluetooth is off, so each 10 s cycle checks the adapter again and
		// reposts this notification.
		timer_loop_delay();
	}

	private String get_timedate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		return df.format(c.getTime());
	}

	/**
	 * Resolves a 15-character id in order: the stored preset, the telephony id, the digits of the
	 * serial number, the cyleren_imei copy, and last a random 6666-prefixed id saved to both
	 * stores.
	 */
	private String get_imei() {
		SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		String imei_pre = sharedp.getString("device_id_preset", "");
		String imei = "";
		if (imei_pre.length() == 15)
			imei = imei_pre;
		else {
			if (imei.equals("000000000000000")) {
				imei = "123456789106660";
			} else {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
				{
					String imei_t = tm.getDeviceId();
					if (imei_t != null) {
						if (imei_t.length() == 15)
							imei = imei_t; // phone imei
						else
							imei = "000000000000000";
					} else
						imei = "000000000000000";
				} else
					imei = "000000000000000";
			}
		}
		// no usable imei: derive one from the digits of the serial number
		if (imei.equals("000000000000000")) {
			String serial = android.os.Build.SERIAL;

			String serial_int = serial.replaceAll("[^0-9]", "");
			if (serial_int.length() >= 8) {
				// Example: the digits 12345678 give 777777712345678, exactly 15 characters; with
				// more digits the prefix is cut from the left.
				String imei_long = "7777777" + serial_int;
				String ime_new = imei_long.substring(
						imei_long.length() - 15, imei_long.length());
				if (ime_new.length() == 15)
					imei = ime_new;
			}
		}

		if (imei.equals("000000000000000")) {
			final SharedPreferences preferences_imei = getSharedPreferences(
					"cyleren_imei", Context.MODE_MULTI_PROCESS);
			String imei_pre1 = preferences_imei.getString("imei", "");
			if (imei_pre1.length() == 15) {
				SharedPreferences.Editor device_editor = sharedp.edit();
				device_editor.putString("device_id_preset", imei_pre1);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
					device_editor.commit();
				else
					device_editor.apply();
				imei = imei_pre1;
			} else // add custom imei
			{
				Random r = new Random();
				// The 4-character prefix plus 9 and 2 random digits always makes 15, so the length
				// check below passes.
				int random_imei_1 = r.nextInt(900000000) + 100000000;
				Random ra = new Random();
				int random_imei_2 = ra.nextInt(90) + 10;
				String imei_long = "6666" + String.valueOf(random_imei_1)
						+ String.valueOf(random_imei_2);
				if (imei_long.length() == 15) {
					imei = imei_long;
					SharedPreferences.Editor device_editor = sharedp.edit();
					device_editor.putString("device_id_preset", imei);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
						device_editor.commit();
					else
						device_editor.apply();
					SharedPreferences.Editor imei_editor = preferences_imei
							.edit();
					imei_editor.putString("imei", imei);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
						imei_editor.commit();
					else
						imei_editor.apply();
				}
			}
		}

		return imei;
	}

	private class bt_eobd_socket extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
			String bt_com = sharedp.getString("bt_eobd_address",
					"00:02:5D:B3:52:F1");

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// With no adapter the task ends without scheduling another, so polling stops until the
			// service is created again.
			if (mBluetoothAdapter == null) {
			} // no Bluetooth on this device
			else {
				boolean check_bt = mBluetoothAdapter.isEnabled();
				if (!check_bt) {
					tezi_za_bt();
				} else {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
							.getBondedDevices();
					// Only requires that some device is bonded; the stored address need not be one
					// of them.
					if (pairedDevices.size() > 0) {
						BluetoothDevice remote_device = null; // stays null for an invalid address
						if (BluetoothAdapter.checkBluetoothAddress(bt_com))
							remote_device = BluetoothAdapter
									.getDefaultAdapter().getRemoteDevice(bt_com);
						if (remote_device == null) {
							timer_loop_delay(); // no known device
						} else {
							BluetoothSocket socket_bt = null;
							// serial port profile
							UUID applicationUUID = UUID
									.fromString("00001101-0000-1000-8000-00805F9B34FB");
							try {
								socket_bt = remote_device
										.createRfcommSocketToServiceRecord(applicationUUID);
							} catch (IOException e) {
							}
							try {
								if (socket_bt != null)
									socket_bt.connect();
							} catch (IOException e) {
							}

							// A null socket ends the run with no timer or restart, so polling
							// stops here too.
							if (socket_bt == null) {
							} else
							{
								try {
									BufferedReader in_bt = new BufferedReader(
											new InputStreamReader(socket_bt
													.getInputStream()));
									BufferedWriter out_bt = new BufferedWriter(
											new OutputStreamWriter(socket_bt
													.getOutputStream()));
									// Collects |command@value pieces over the loop.
									String return_full = "";

									String eobd_ukazi_full = sharedp.getString(
											"eobd_command_list",
											"ATZ|ATRV|ATSP0|010C1|012F1|01051|010F1|01421|01111|01461|015E1");
									String[] eobd_ukazi = eobd_ukazi_full
											.split("\\|");

									for (int i = 0; i < eobd_ukazi.length; i++) {
										String en_ukaz = eobd_ukazi[i];
										out_bt.write(en_ukaz + "\r");
										out_bt.flush();

										// The short pauses give the adapter time to start
										// answering; skip(0) consumes no characters.
										Thread.sleep(100);
										in_bt.ready();
										in_bt.skip(0);

										Thread.sleep(100);

										// read until the '>' prompt
										StringBuffer buffer = new StringBuffer();
										int ch;
										// Reads characters until the '>' prompt or end of stream
										// (-1); if no prompt comes, read blocks.
										while ((ch = in_bt.read()) >= 0
												&& ch != '>') {
											buffer.append((char) ch);
										}
										String response = buffer.toString();

										// Strips the echoed command, line breaks, status texts and
										// spaces, leaving the hex digits; e.g. echo 010C1 followed
										// by reply 41 0C 1A F8 becomes 410C1AF8.
										response = response
												.replace(en_ukaz, "");
										response = response.trim();
										response = response.replace("\r", "");
										response = response.replace("\n", "")
												.toUpperCase();
										response = response.replace(
												"SEARCHING...", "");
										response = response.replace("NO DATA",
												"");
										response = response.replace("7F0112",
												"");
										response = response.replace(" ", "");

										if (response.length() >= 2) {
											if (en_ukaz.substring(0, 2).equals(
													"AT")) {
												if (!en_ukaz.equals("ATSP0"))
													return_full = return_full
															+ "|"
															+ en_ukaz
															+ "@"
															+ response;
											} else if (response.length() >= 6) {
												// Characters 1 to 3 of the reply must match
												// characters 1 to 3 of the command. For 010C1 and
												// 410C1AF8 both give 10C, so |010C@1AF8 is added; a
												// mismatch or a reply under 6 characters is dropped.
												String response_checksum = response
														.substring(1, 4);
												if (response_checksum
														.equals(en_ukaz
																.substring(1,
																		4)))
													return_full = return_full
															+ "|"
															+ en_ukaz
																	.substring(
																			0,
																			4)
															+ "@"
															+ response
																	.substring(4);
											}
										}

										out_bt.flush();
										Thread.sleep(250);
									}
									// Removes the leading '|' from the first entry. A cycle with no
									// usable reply queues no packet.
									if (return_full.length() > 0) {
										return_full = return_full.substring(1);
										com_send(return_full);
									}

									in_bt.close();
									out_bt.close();
									socket_bt.close();
									// Only a run that gets through all commands waits 10 s before
									// the next one.
									timer_loop_delay();

								} catch (IOException e) {
									// On any error the socket is closed and a new task starts at
									// once, with no delay.
									try { socket_bt.close(); } catch (IOException e1) {}
									gremo_se_enkrat();
								} catch (Exception e) {
									try { socket_bt.close(); } catch (IOException e1) {}
									gremo_se_enkrat();
								}

							}
						}
					} else {
						// no paired devices
						timer_loop_delay();
					}
				}
			}

			return null;
		}
	}

	public void com_send(String data_in) {
		String imei = get_imei();
		String time_date_var = get_timedate();
		String data_out = "i=" + imei + "&t=" + time_date_var + "&8=" + data_in;
		// buffer the packet for later sending
		save_tcp_packet(data_out);
	}

	private String get_timedate_sql() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(c.getTime());
	}

	/**
	 * The sql_string_buffer flag chooses the storage: a cyleren.db row keyed by the MD5 of the
	 * packet plus the time, or a '#'-joined preference string.
	 */
	private void save_tcp_packet(String packet_data) {
		SharedPreferences sharedp = getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
		boolean sql_buffer = sharedp.getBoolean("sql_string_buffer", false); // default
																				// false
		if (sql_buffer) {
			try {
				SQLiteDatabase db = openOrCreateDatabase("cyleren.db",
						Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE IF NOT EXISTS string_buffer("
						+ "string_hash TEXT PRIMARY KEY,"
						+ " string_data TEXT," + " insert_time TEXT,"
						+ " send_pending INTEGER DEFAULT 0" + ");");
				// A duplicate key, which happens when the same packet is queued within one second,
				// throws SQLiteException; the empty catch then drops the packet.
				db.execSQL("INSERT INTO string_buffer(string_hash, string_data, insert_time, send_pending) VALUES(?,?,?,'0')",
						new Object[] {
								md5(packet_data + get_timedate_sql()),
								packet_data,
								get_timedate_sql() });
				db.close();
			} catch (SQLiteException SQLitee) {
			}
		} else // string buffer
		{
			SharedPreferences.Editor editor = sharedp.edit();
			String string_buffer = sharedp.getString("string_buffer", "");
			// With the leading '#', two packets p1 and p2 give #p1#p2.
			String string_buffer_new = string_buffer + "#" + packet_data;
			editor.putString("string_buffer", string_buffer_new);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				editor.commit();
			else
				editor.apply();
		}
	}

}
