/*
 * Joins the four fields of the form into one account string and appends it to the private
 * "Settings" preferences under the next free key. It then finishes, returning that key as the
 * "position" extra. Cancel finishes with RESULT_CANCELED and stores nothing.
 */
package call.schedule.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

// Adds an SMTP account to the "Settings" preferences as from||host||port||password and returns its position.
public class CustomAccount extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_account);

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String account = text(R.id.from) + "||" + text(R.id.host) + "||" + text(R.id.port) + "||" + text(R.id.password);
				SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
				// The count doubles as the next free key: with accounts "0" and "1" stored, n is
				// 2, this account goes under "2" and the count becomes 3.
				int n = settings.getInt("CustomAccounts", 0);
				settings.edit().putString(String.valueOf(n), account).putInt("CustomAccounts", n + 1).commit();
				Intent intent = new Intent();
				intent.putExtra("position", n);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
}
