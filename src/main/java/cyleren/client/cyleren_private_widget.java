/*
 * Home-screen widget provider that shows whether private mode is on. It reads the fourth character
 * of gb_status_bin in cyleren_gbstatus and sets the button colour and label accordingly. Tapping
 * the button opens private_activity. Labels go through translate, which uses the same preference
 * cache as the other classes: an unknown string is queued for upload and returned unchanged until
 * a translation is stored. md5 supplies the cache keys.
 */
package cyleren.client;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint({"WorldWriteableFiles", "NewApi"})

public class cyleren_private_widget extends AppWidgetProvider {
	private int language_set = 840;	// DEFAULT LANG SET (ENG)
	
	int array_language_set[] = {840, 705, 50, 276, 380, 8, 100, 642}; // eng, sls, ben, deu, ita, alb, bul, rou // support languages
	
	private PendingIntent service = null;

	// Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or an
	// empty string if MD5 is unavailable.
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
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
	
	// Takes a Context because an AppWidgetProvider cannot open preferences by itself. The key
	// "<language_set>_<md5>" reads "!unknown!" when absent, "!none!" when queued, or holds the
	// translation.
	public String translate(String incoming, Context context) {
		if (language_set != 840) {
			String hash_prevoda = md5(incoming);
			String prevod_ven = "";
			
	        SharedPreferences sharedp = context.getSharedPreferences("cyleren_translate", Context.MODE_MULTI_PROCESS);
			prevod_ven = sharedp.getString(""+language_set+"_"+hash_prevoda, "!unknown!");
			
			String vn_za_vedno = "";	
			
			// On first sight, the key is set to "!none!" so the text is queued once. The original
			// goes under "original_<lang>_<hash>" in cyleren_translate_upload, and the
			// untranslated text is returned.
			if (prevod_ven.equals("!unknown!")) {	
				// PRVEMO UPLOADAT NA PREVOD
				SharedPreferences.Editor editor = sharedp.edit();
				
				editor.putString(""+language_set+"_"+hash_prevoda, "!none!");
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					editor.commit();
				} else {
					editor.apply();
				}
				
				// DODAMO ZA UPLOAD NA SERVER
				SharedPreferences sharedp_upload = context.getSharedPreferences("cyleren_translate_upload", Context.MODE_MULTI_PROCESS);
				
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
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	   RemoteViews views;
       views = new RemoteViews(context.getPackageName(), R.layout.widget_private);

       // Looks up the ids of every instance of this provider from the manager, so all of them are
       // refreshed.
       ComponentName thisWidget = new ComponentName(context, cyleren_private_widget.class);
       int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

       // Update every widget instance of this provider
       for (int widgetId : allWidgetIds) {
           Intent intent = new Intent(context, private_activity.class);
           // Uses request code 0 with no flags, so every instance shares an equal PendingIntent
           // for the same activity.
           PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
           views.setOnClickPendingIntent(R.id.update_private, pendingIntent);
           
           SharedPreferences sharedp = context.getSharedPreferences("cyleren_gbstatus", Context.MODE_MULTI_PROCESS);
           // Falls back to "011111" when no status is stored. Its fourth character is '1', so the
           // widget shows OFF in green.
           String gb_status_bin = sharedp.getString("gb_status_bin", "011111");
    	    
    	    // substring(3, 4) is the fourth character. '0' means private mode is on and shows red;
    	    // any other character shows off in green.
    	    if (gb_status_bin.substring(3, 4).equals("0")) {
				views.setInt(R.id.update_private, "setBackgroundColor", Color.parseColor("#CC0000"));
				views.setTextViewText(R.id.update_private, translate("PRIVATE mode - ON", context));
			} else {
				views.setInt(R.id.update_private, "setBackgroundColor", Color.parseColor("#007711"));
				views.setTextViewText(R.id.update_private, translate("PRIVATE mode - OFF", context));
			}
           // Each instance receives the same RemoteViews, built once before the loop and updated
           // on each pass.
           appWidgetManager.updateAppWidget(widgetId, views);
       }
	}
}
