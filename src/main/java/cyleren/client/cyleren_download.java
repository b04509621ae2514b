/*
 * Handles download-manager broadcasts for table files that an entry in the table_download_queue
 * table of cyleren.db has queued. When a download completes, onReceive finds its queue row and
 * checks that the file in the public Downloads directory is non-empty. It gunzips the file into a
 * text file, deletes the archive and hands the text file to cyleren_service_download, or else
 * drops the queue row and shows an error toast. A click on the download notification cancels every
 * queued download instead. User-facing strings pass through translate, which shares its
 * SharedPreferences files with the other screens.
 */
package cyleren.client;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public class cyleren_download extends BroadcastReceiver {
	/**
	 * Download id taken from the matching queue row; onReceive resets it to 0 at each completion
	 * so a value left from an earlier call on this instance cannot pass the match check.
	 */
	long id;
	Context context2;
	DownloadManager down_m;
	protected PowerManager.WakeLock w1;
	
	/**
	 * Language code that keys translation lookups; 840 turns translation off, so with this
	 * starting value translate returns its input unchanged.
	 */
	private int language_set = 840;
	int[] array_language_set = new int[]{840,705,50,276,380,8,100,642};
	
	/**
	 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits,
	 * used as a fixed-length key for arbitrary text.
	 */
	public static final String md5(final String s) {
		  final String MD5 = "MD5";
		  try {
		      // Create MD5 Hash
		      MessageDigest digest = java.security.MessageDigest
		              .getInstance(MD5);
		      digest.update(s.getBytes());
		      byte messageDigest[] = digest.digest();

		      // Create Hex String
		      StringBuffer hexString = new StringBuffer();
		      for (int i = 0; i < messageDigest.length; i++) {
		          // Masking with 0xFF stops negative bytes from sign-extending to eight hex
		          // digits, and the loop below left-pads, e.g. byte 0x0A gives "a" and then "0a".
		          String h = Integer.toHexString(0xFF & messageDigest[i]);
		          while (h.length() < 2)
		              h = "0" + h;
		          hexString.append(h);
		      }
		      return hexString.toString();

		  } catch (NoSuchAlgorithmException e) {
		      e.printStackTrace();
		  }
		  // Reached only when the platform lacks MD5, so every text then hashes to the same empty
		  // key.
		  return "";
	}
	
	/**
	 * Looks up a stored translation under "<language>_<md5>", e.g. "705_<hash>". A missing key is
	 * recorded as "!none!" and the original text is queued for upload, while "!none!" itself means
	 * seen but untranslated. In both of those cases the input comes back.
	 */
	public String translate(String input, Context c) {
		if (language_set != 840) {
			// get md5 of input - this is unique
			String hash_prevoda = md5(input);
			SharedPreferences sharedp = c.getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
			String prevod_ven = sharedp.getString(language_set+"_"+hash_prevoda, "!unknown!");
			if (prevod_ven.equals("!unknown!")) {
				// not there, set it as !none! for notice
				SharedPreferences.Editor editor = sharedp.edit();
				// The marker makes later calls take the "!none!" branch, so the same text is
				// queued for upload only once.
				editor.putString(language_set+"_"+hash_prevoda, "!none!");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				} else {
					editor.apply();
				}
				SharedPreferences sharedp_upload = c.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor upload_editor = sharedp_upload.edit();
				// The original text is stored under the same language and hash key so that it can
				// later be matched with its translation.
				upload_editor.putString("original_"+language_set+"_"+hash_prevoda, input);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					upload_editor.commit();
				} else {
					upload_editor.apply();
				}
			return input;
			} else {
				// return new value
				if (!prevod_ven.equals("!none!")) {
					return prevod_ven;
				} else {
					return input;
				}
			}
			
		} else {
			return input; // no need, return as it is
		}

	}
	
	/**
	 * Gunzips a byte array in 32-byte reads and returns the result decoded with the platform
	 * default charset.
	 */
	public static String decompress(final byte[] compressed) throws IOException {
        final ByteArrayOutputStream outStr = new ByteArrayOutputStream(); // decoded whole, so no character is split
        final ByteArrayInputStream in = new ByteArrayInputStream(compressed);

            final GZIPInputStream gunzip = new GZIPInputStream(in, 32);
            final byte[] buffer = new byte[32];
            int n;
            while ((n = gunzip.read(buffer)) != -1) {
            	outStr.write(buffer, 0, n);
            }
            gunzip.close();
            in.close();
           
            return outStr.toString();
    }
    
    public static String convertStreamToString(InputStream is) throws Exception {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops every line ending and a newline is appended after each line, so
            // "a\r\nb" becomes "a\nb\n", with a trailing newline even when the source had none.
            while ((line = reader.readLine()) != null) {
              sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
    }
    public static String getStringFromFile (String filePath) throws Exception {
        	File fl = new File(filePath);
        	FileInputStream fin = new FileInputStream(fl);
        	String ret = convertStreamToString(fin);
        	fin.close();        
        	return ret;
    }
    /**
     * Decompresses a gzip file into output_file through a 1 KB buffer, and try-with-resources
     * closes both streams on success and on failure.
     */
    public void gunzip_file(final String input_file, final String output_file) {
        final byte[] buffer = new byte[1024];
        try (final GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(input_file));
             final FileOutputStream out = new FileOutputStream(output_file)) {
            int len;
            while ((len = gzis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
            }
        } catch(IOException e) {
            new File(output_file).delete(); // a broken archive leaves no partial table
        }
     }
    public void show_toast(final Context c, final String num) {
    	Toast.makeText(c, "Table import finished! Imported rows: "+num, Toast.LENGTH_SHORT).show();
    }
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		down_m = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// this intent triggers when a download completed
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// on finish, get the file
			String table_name = "generic";
			String download_file = "generic.gz";
			int silent_download = 0;
			id = 0;
			// A broadcast without the extra yields 0.
			long dwnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			try {
				SQLiteDatabase db = context.openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null); // open db
				// Reads the queue row for this download; if none exists, the defaults above remain
				// and id stays 0.
				Cursor cursor = db.rawQuery("SELECT table_name, download_id, download_file, silent_download FROM table_download_queue WHERE download_id = "+dwnId, null);
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						id = cursor.getInt(cursor.getColumnIndex("download_id"));
						table_name = cursor.getString(cursor.getColumnIndex("table_name"));
						download_file = cursor.getString(cursor.getColumnIndex("download_file"));
						silent_download = cursor.getInt(cursor.getColumnIndex("silent_download"));
					}
				}
				cursor.close();
				db.close(); // close db
			} catch(SQLiteException ec) {
			}
			
			// Completions of downloads this app did not queue, or a failed queue lookup, fall
			// through here with nothing done.
			if (id == dwnId) { // download id matches!
				File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); // public downloads directory
				File file = new File(filesDir, download_file);
				long DownloadSize = file.length();
				
				// A zero length also covers a missing file, since File.length returns 0 for it.
				if (DownloadSize > 0) { // download was ok
					
					// Offsetting by the download id gives each table its own notification, e.g. id
					// 12 gives 1935850.
					int notification_id = 1935838+(int)id;
					Intent resultIntent = new Intent(context, MainActivity.class);
					resultIntent.putExtra("MainActivity.class", notification_id);
					PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, 0);
					
					// Values 0 and 1 both show the progress notification, and 2 or more import
					// without one.
					if (silent_download < 2) {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(translate("SDT database import",context)).setContentText(translate("Importing table structure",context)+" ("+table_name+")"+" ...");
						mBuilder.setContentIntent(resultPendingIntent);

						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(notification_id, mBuilder.getNotification());
					}

					// decompression to a text file
					String in_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+download_file;
					// The output name is derived from the download id, e.g. id 12 gives
					// sdt_download_table_12.txt in the Downloads directory.
					String out_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/sdt_download_table_"+id+".txt";
					File file_out_file = new File(out_file);
					try {
						// The empty file exists before decompression, so a failed gunzip leaves a
						// zero length that sends the flow to the error branch.
						file_out_file.createNewFile();
					} catch (IOException e) {
					}
					// decompress
					gunzip_file(in_file, out_file);
					// delete the input file
					File file_in = new File(in_file);
					// The archive is deleted whether or not decompression succeeded.
					file_in.delete();
					
					long DecompressedFileSize = new File(filesDir, "sdt_download_table_"+id+".txt").length();
					// Only a non-empty text file is handed on, and the service receives both the
					// file name and the id, the id passed as a string.
					if (DecompressedFileSize > 0) {
						// call service to start the process
						Intent intent2 = new Intent(context, cyleren_service_download.class);
						intent2.putExtra("download_file", "sdt_download_table_"+id+".txt");
						intent2.putExtra("download_id", id+"");
						context.startService(intent2);
					} else {
						try {
							SQLiteDatabase db = context.openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null); // open db
							// Dropping the row keeps a failed table from staying in the queue.
							db.execSQL("DELETE FROM table_download_queue WHERE download_id = "+id); // remove from download queue
							db.close(); // close db
						} catch(SQLiteException ec) {
						}
						Toast.makeText(context, translate("Table extraction error!",context), Toast.LENGTH_SHORT).show();
					}
					
				} else {
					// download error, remove from download queue
					try {
						SQLiteDatabase db = context.openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null); // open db
						db.execSQL("DELETE FROM table_download_queue WHERE download_id = "+id); // remove from download queue
						db.close(); // close db
					} catch(SQLiteException ec) {
					}
					Toast.makeText(context, translate("Table download error!",context), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
		// when user clicks on the download notification
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			// Any click on the download notification cancels every queued table, not only the
			// clicked one.
			SQLiteDatabase db = context.openOrCreateDatabase("cyleren.db", Context.MODE_PRIVATE, null); // open db
			Cursor cursor = db.rawQuery("SELECT table_name, download_id, download_file FROM table_download_queue", null);
			if (cursor.getCount() > 0) {
				// more than zero
				while (cursor.moveToNext()) {
					// This local id shadows the field and covers one queue row at a time.
					long id = cursor.getLong(cursor.getColumnIndex("download_id"));
					if (id > 0) {
						// cancel this queued download
						db.execSQL("DELETE FROM table_download_queue WHERE download_id = "+id); // remove download from queue
						// Uses down_m, set at the start of onReceive, to cancel the transfer and
						// delete its file through the download manager.
						down_m.remove(id);
						Toast.makeText(context, translate("Table download canceled!",context), Toast.LENGTH_SHORT).show();
					}
				}
			}
			cursor.close();
			db.close(); // close db
		}
	}

}
