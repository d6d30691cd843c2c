/*
 * Shows the schedule's name from the launching intent's extras, or its action when the name is
 * empty, together with the number and the scheduled time. Two buttons both record the answer for
 * the row with the given id through myDbAdapter and then close the screen: one calls cancelled and
 * the other calls dismissed.
 */
package call.schedule.lite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

// Shown while the alarm plays before an action: cancel the action, or only stop the alarm.
// CallScheduleService's wait loop reads the answer from the schedule's cancelled column.
public class NotificationAlert extends Activity {

	public long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_alert);

		Bundle extras = getIntent().getExtras();
		id = extras.getLong("id");
		String name = extras.getString("name");
		String phnumber = extras.getString("phnumber");
		// Keeps only the text before the first colon; for example, "12345:9" is shown as "12345".
		if (phnumber.contains(":")) phnumber = phnumber.substring(0, phnumber.indexOf(":"));

		TextView alerttext = (TextView) findViewById(R.id.alerttext);
		// "when" is a millisecond time value, formatted in the default locale's date-time style.
		alerttext.setText((name.contentEquals("") ? extras.getString("action") : name) + "\n" + phnumber + "\n"
				+ DateFormat.getDateTimeInstance().format(new Date(extras.getLong("when"))));

		Button cancelaction = (Button) findViewById(R.id.cancelaction);
		cancelaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(true);
			}
		});
		Button stopalarm = (Button) findViewById(R.id.stopalarm);
		stopalarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(false);
			}
		});
	}

	private void answer(boolean cancel) {
		// A new adapter is opened and closed for each answer, so no database handle stays open
		// after finish.
		myDbAdapter mDbHelper = new myDbAdapter(this);
		mDbHelper.open();
		if (cancel) mDbHelper.cancelled(id);
		else mDbHelper.dismissed(id);
		mDbHelper.close();
		finish();
	}
}
