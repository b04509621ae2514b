/*
 * Runs the app once under Robolectric with no assertions. It builds MainActivity from an
 * ACTION_MAIN intent, carrying SDT_ACTION and NFC_CODE only when the sdt_action property is set,
 * and prints the text of textView1 and textView2.
 */
package cyleren.client;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: mvn -q test -Dtest=cyleren_start [-Dsdt_action=USER_LOGIN -Dnfc_code=04A1B2] */
@RunWith(RobolectricTestRunner.class)
public class cyleren_start {

	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("sdt_action") != null) {
			// nfc_code may be absent, in which case NFC_CODE is stored as null.
			intent.putExtra("SDT_ACTION", System.getProperty("sdt_action")).putExtra("NFC_CODE", System.getProperty("nfc_code"));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Output is for reading only. Nothing here checks it.
		System.out.println(((TextView) main.findViewById(R.id.textView1)).getText());
		System.out.println(((TextView) main.findViewById(R.id.textView2)).getText());
	}
}
