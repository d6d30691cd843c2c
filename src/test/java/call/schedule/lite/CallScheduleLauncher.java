/*
 * Prints the state of the running app instead of asserting it, so the output shows what a user
 * would see after a schedule is stored and the app is launched. The order matters: the main
 * activity queues the service, running the service schedules the alarms and posts the
 * notification, and only then can the stored alarm be fired to open the alert.
 */
package call.schedule.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: runs the app on Robolectric as a phone would. A call with an alarm is stored, the launcher activity is
 * resolved from the manifest and opened, the service it starts runs, and the main screen's rows, the service's
 * notification and the alert of the alarm are printed. Run: mvn -q test -Dtest=CallScheduleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CallScheduleLauncher {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		myDbAdapter db = new myDbAdapter(app).open();
		db.createSchedule(0, "Place Call", "5550100", System.currentTimeMillis() + 120000, 0, 0, 0, 5, false, "", "", "", 0L, 0,
				"Call the office", "", 0, 0, "", 1);
		db.close();

		// Resolving the launcher from the manifest keeps the run on whichever activity the
		// manifest marks as main.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ListActivity main = (ListActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Takes the intent the main screen queued and runs the service's onStartCommand with flags
		// 0 and start id 1.
		Robolectric.buildService(CallScheduleService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);

		System.out.println("== " + main.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
		ListView list = main.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate each row afresh for printing.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("   " + text(row, R.id.text1) + " | " + text(row, R.id.text2) + " | " + text(row, R.id.text3) + " | " + text(row, R.id.text4));
		}
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(CallScheduleService.NOTIFICATION_ID);
		System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Only the alarm carrying ALARM_ACTION is fired; other scheduled alarms are left pending.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (CallScheduleService.ALARM_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) alarms.fireAlarm(a);
		// Idling the main looper runs work posted by the alarm before the started alert intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Activity alert = Robolectric.buildActivity(NotificationAlert.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		System.out.println("== alarm 5 seconds before, alert: " + text(alert.getWindow().getDecorView(), R.id.alerttext).replace("\n", " | "));
	}
}
