/*
 * Toggles private mode each time the activity opens. The fourth character of the gb_status_bin
 * preference is flipped and written back, the private widget is recoloured and relabelled when any
 * instances exist, and the main screen is told to refresh. The activity then ends its process.
 * Labels pass through translate, which shares its preference files and keys with the download
 * receiver.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint({ "WorldWriteableFiles", "NewApi" })
public class private_activity extends Activity {

	// Translation language code, and 840 disables lookups, so translate returns its input as is.
	private int language_set = 840;
	int[] array_language_set = new int[]{840,705,50,276,380,8,100,642};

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

	// Translation lookup, the same as in the download receiver but using this activity as the
	// context. Unknown text is marked "!none!" and queued for upload under
	// "original_<language>_<md5>", and only a real stored translation replaces the input.
	public String translate(String input) {
		if (language_set != 840) {
			// get md5 of input - this is unique
			String hash_prevoda = md5(input);
			SharedPreferences sharedp = this.getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
			String prevod_ven = sharedp.getString(language_set+"_"+hash_prevoda, "!unknown!");
			if (prevod_ven.equals("!unknown!")) {
				// not there, set it as !none! for notice
				SharedPreferences.Editor editor = sharedp.edit();
				editor.putString(language_set+"_"+hash_prevoda, "!none!");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				} else {
					editor.apply();
				}
				SharedPreferences sharedp_upload = this.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor upload_editor = sharedp_upload.edit();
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
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_xml);

		// toggle status of private
		SharedPreferences preferences_gb_stat = this.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS);
		
		// The string must hold at least four characters or substring(3, 4) throws; the default
		// "011111" starts with private mode off.
		String gb_status_bin = preferences_gb_stat.getString("gb_status_bin", "011111");
		String gb_status_privat = gb_status_bin.substring(3, 4);
		int change_private_bit = 0;
		String color_new = "#CC0000";
		String text_new = this.translate("PRIVATE mode - ON");
		// A "0" bit currently means private on, so it is flipped to 1, labelled OFF and coloured
		// green; any other character flips to 0, ON, red.
		if (gb_status_privat.equals("0")) {
			change_private_bit = 1;
			color_new = "#007711";
			text_new = this.translate("PRIVATE mode - OFF");
		}
		
		String gb_status_prej = gb_status_bin.substring(0, 3);
		String gb_status_potem = gb_status_bin.substring(4);
		// Rebuilds the string with only index 3 changed, e.g. "011111" gives "011011".
		String nov_gb_status = gb_status_prej + change_private_bit + gb_status_potem;
		
		SharedPreferences.Editor editor = preferences_gb_stat.edit();
		editor.putString("gb_status_bin", nov_gb_status);
		editor.commit(); // not apply(): end_go() ends the process before a late write

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());		
		RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.widget_private);
		ComponentName projectWidget = new ComponentName(getApplicationContext(),cyleren_private_widget.class);
        
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(projectWidget);
        // The widget is updated only when at least one private widget is placed.
        if(appWidgetIds.length > 0) {
        	remoteViews.setInt(R.id.update_private, "setBackgroundColor", Color.parseColor(color_new));
        	remoteViews.setTextViewText(R.id.update_private, text_new);
			appWidgetManager.updateAppWidget(projectWidget, remoteViews);
        }
        
		// ask the main screen to refresh
		Intent intent = new Intent("refresh_main");
		// Sent before end_go, since that call kills the process.
		sendBroadcast(intent);
        
		end_go();
	}
	
    // Finishes the activity and then exits the whole process, which stops anything else running in
    // it.
    public void end_go() {
    	finish();
        System.exit(0);
    }
}
