/*
 * Robolectric tests drive the signal, sensor, Bluetooth exchange, OBD and print services against
 * shadowed system devices. setUp stores one device id and uses the same address for the com, OBD
 * and printer roles. It also creates the RFCOMM socket the services talk through and makes
 * AsyncTask work run inline, so each service finishes during create(). device_answers preloads the
 * device's replies and device_got reads what the service wrote. Results are checked in the
 * "string_buffer" preference, the SQLite string_buffer table, stored preferences or posted
 * notifications.
 */
package cyleren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Signal, movement, Bluetooth exchange, OBD polling and print, on the host's devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/** The host's Bluetooth device, which can make only so many more sockets. */
	@Implements(BluetoothDevice.class)
	public static class FailingDevice extends ShadowBluetoothDevice {
		/**
		 * Static and shared by all uses of the shadow; a test that needs a different budget sets
		 * it after setUp has taken its one.
		 */
		static int sockets = 1; // setUp takes one

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Checks before decrementing: with 1 the call succeeds and leaves 0, and the next call
			// throws and leaves -1.
			if (sockets-- <= 0) {
				throw new IOException("no socket");
			}
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	/**
	 * One address serves all three Bluetooth roles, so every service reaches the same shadowed
	 * device and socket.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences cyleren = app.getSharedPreferences("cyleren", Context.MODE_MULTI_PROCESS);
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
	BluetoothSocket socket;

	@Before
	public void setUp() throws Exception {
		cyleren.edit().putString("device_id_preset", "123456789012345").putString("bt_com_address", ADDRESS)
				.putString("bt_eobd_address", ADDRESS).putString("bt_printer_address", ADDRESS).commit();
		// the host hands the app the same socket for the device
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Runs AsyncTask background work on the calling thread, so assertions right after create()
		// see the finished result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	void device_answers(String reply) throws Exception {
		// Bytes written here wait on the socket's input side until the service reads them, so
		// replies must be fed before the service starts.
		shadowOf(socket).getInputStreamFeeder().write(reply.getBytes("US-ASCII"));
	}

	String device_got() throws Exception {
		// available() counts everything the service has written so far, so one read collects the
		// whole output.
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] got = new byte[sink.available()];
		sink.read(got);
		return new String(got, "US-ASCII");
	}

	@Test
	public void signal_strength_is_stored() {
		Robolectric.buildService(cyleren_service_sn.class).create();
		// The service must exist before the signal change, because the value is stored by its
		// listener. 20 equals the GSM ASU for -73 dBm: (-73 + 113) / 2.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
		assertEquals(20, app.getSharedPreferences("cyleren_sn", Context.MODE_MULTI_PROCESS).getInt("network_sn_value", -1));
	}

	@Test
	public void second_move_past_threshold_sets_movement() throws Exception {
		cyleren.edit().putInt("acc_data_treshold", 5).commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Robolectric.buildService(cyleren_service_sensors.class).create();
		SharedPreferences acc = app.getSharedPreferences("cyleren_acc", Context.MODE_MULTI_PROCESS);

		// The loop sleeps 510 ms before each counted reading so every one clears the 500 ms gap.
		// At i == 2, readings[2] is first sent with no pause after readings[1], and the flag must
		// stay false; only the later, spaced send may set it.
		float[][] readings = { { 0, 0, 9.8f }, { 0, 1, 11 }, { 9, 0, 1 } }; // arms, below the threshold, moves
		for (int i = 0; i < readings.length; i++) {
			assertFalse(acc.getBoolean("accelerometer_move_value", false));
			if (i == 2) { // a reading within 500 ms of the last is left out
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[2]).build());
				assertFalse(acc.getBoolean("accelerometer_move_value", false));
			}
			Thread.sleep(510);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).build());
		}
		assertTrue(acc.getBoolean("accelerometer_move_value", false));
	}

	@Test
	public void bt_exchange_queues_the_reply() throws Exception {
		device_answers("OK\r\n");
		Robolectric.buildService(cyleren_service_bt_com.class).create();
		// The service opens with "AT Z" ended by a carriage return.
		assertEquals("AT Z\r", device_got());
		// The queued packet starts with '#', then the device id, a 12-digit time and the reply
		// with its line ending removed.
		assertTrue(cyleren.getString("string_buffer", "").matches("#i=123456789012345&t=\\d{12}&8=OK"));
		// The socket is closed once the exchange is done.
		assertFalse(socket.isConnected());
	}

	@Test
	public void no_bluetooth_on_the_device_is_no_crash() {
		// With no adapter, neither service may crash or queue data.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Robolectric.buildService(cyleren_service_bt_com.class).create();
		Robolectric.buildService(cyleren_service_bt_print.class).create();
		assertEquals("", cyleren.getString("string_buffer", ""));
	}

	@Test
	@Config(shadows = FailingDevice.class)
	public void sockets_that_fail_are_closed_and_missing_ones_passed_over() throws Exception {
		// Zero sockets left: bt_com's request throws, and the test expects no crash and no queued
		// data.
		FailingDevice.sockets = 0;
		Robolectric.buildService(cyleren_service_bt_com.class).create();

		// the OBD adapter's link breaks at the first command; the retry gets no socket
		FailingDevice.sockets = 1;
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Closing the sink makes the service's first write fail.
		shadowOf(socket).getOutputStreamSink().close();
		Robolectric.buildService(cyleren_service_bt_eobd.class).create().destroy();
		assertFalse(socket.isConnected());
		assertEquals("", cyleren.getString("string_buffer", ""));
	}

	@Test
	public void bt_exchange_queues_in_sql_when_asked() throws Exception {
		// With this flag the packet goes to the string_buffer table as a row without the leading
		// '#', send_pending 0, and the preference stays empty.
		cyleren.edit().putBoolean("sql_string_buffer", true).commit();
		device_answers("OK\r\n");
		Robolectric.buildService(cyleren_service_bt_com.class).create();
		SQLiteDatabase db = app.openOrCreateDatabase("cyleren.db", 0, null);
		Cursor c = db.rawQuery("SELECT string_data, send_pending FROM string_buffer", null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(0).matches("i=123456789012345&t=\\d{12}&8=OK"));
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("", cyleren.getString("string_buffer", ""));
	}

	@Test
	public void obd_cycle_queues_one_packet_of_matching_replies() throws Exception {
		// Commands are '|'-separated and each is sent as written, with a carriage return.
		cyleren.edit().putString("eobd_command_list", "ATRV|010C1|012F1").commit();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Replies are separated by the '>' prompt. "41 0D 00" does not answer 012F, so it is left
		// out of the packet.
		device_answers("12.5V\r\r>41 0C 1A F8\r\r>41 0D 00\r\r>");
		ServiceController<cyleren_service_bt_eobd> service = Robolectric.buildService(cyleren_service_bt_eobd.class).create();
		service.destroy();
		assertEquals("ATRV\r010C1\r012F1\r", device_got());
		// ATRV's reply is kept as "12.5V". For 010C the "41 0C" header and spaces are removed,
		// giving 010C@1AF8, and pairs are joined with '|'.
		assertTrue(cyleren.getString("string_buffer", "").matches("#i=123456789012345&t=\\d{12}&8=ATRV@12.5V\\|010C@1AF8"));
	}

	@Test
	public void obd_with_bluetooth_off_asks_to_turn_it_on() {
		shadowOf(adapter).setEnabled(false);
		ServiceController<cyleren_service_bt_eobd> service = Robolectric.buildService(cyleren_service_bt_eobd.class).create();
		service.destroy();
		// 2244 is the notification id the service posts when Bluetooth is off.
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2244));
		assertEquals("", cyleren.getString("string_buffer", ""));
	}

	@Test
	public void print_reaches_the_printer_with_line_breaks() throws Exception {
		cyleren.edit().putString("string_buffer_print", "Line 1|Line 2").commit();
		Robolectric.buildService(cyleren_service_bt_print.class).create();
		// Each '|' becomes CRLF, with no break after the last line.
		assertEquals("Line 1\r\nLine 2", device_got());
	}
}
