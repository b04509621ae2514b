/*
 * Imports a downloaded SQL file into cyleren.db in the background, then clears the download's
 * bookkeeping. The start intent names the file in the public Downloads folder and its download id.
 * uvoz_tabele looks up the target table in table_download_queue and executes each non-blank line.
 * It then counts the table's rows, removes the queue row and deletes the file. onPostExecute gets
 * the id and count back as "id###count", cancels that download's notification, shows the count and
 * stops the service.
 */
package cyleren.client;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class cyleren_service_download extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both values are read as String extras, so the sender must put download_id as text, not
		// as a number.
		new uvoz_tabele().execute(new String[] { intent.getStringExtra("download_file"), intent.getStringExtra("download_id") });
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private class uvoz_tabele extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... data_in) {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), data_in[0]);
			String download_id = data_in[1];
			int vrstice = 0;
			try {
				SQLiteDatabase db = openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null); // open db
				String table_name = "generic";
				// With no queue row for this id the table falls back to "generic", and the row
				// count below is taken from that table.
				Cursor cursor = db.rawQuery("SELECT table_name FROM table_download_queue WHERE download_id = ?", new String[] { download_id });
				if (cursor.moveToFirst()) {
					table_name = cursor.getString(0);
				}
				cursor.close();

				// the table as SQL, one statement a line: its structure, then its rows
				try {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().length() > 0) {
							// Each line is run as a complete statement on its own. An IOException
							// part way leaves the lines already run in place, and the count and
							// queue cleanup still follow.
							db.execSQL(line);
						}
					}
					reader.close();
				} catch (IOException e) {
				}

				cursor = db.rawQuery("SELECT COUNT(*) FROM " + table_name, null);
				if (cursor.moveToFirst()) {
					vrstice = cursor.getInt(0);
				}
				cursor.close();
				db.execSQL("DELETE FROM table_download_queue WHERE download_id = ?", new Object[] { download_id }); // remove from download queue
				db.close(); // close db
			} catch(SQLiteException ec) {
			}
			// Runs whether or not the import succeeded, so a failed file is not retried.
			file.delete();
			// For id "7" and 42 rows this returns "7###42", which onPostExecute splits on "###".
			return download_id + "###" + vrstice;
		}

		@Override
		protected void onPostExecute(String nazaj) {
			String[] nazaj_full = nazaj.split("###");
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is offset by the download id, e.g. id 7 cancels 1935845. A
			// download id that is not a decimal integer makes parseInt throw.
			mNotificationManager.cancel(1935838 + Integer.parseInt(nazaj_full[0]));
			new cyleren_download().show_toast(getApplicationContext(), nazaj_full[1]);
			stopSelf();
		}
	}
}
