/*
 * Base class for Robolectric tests of the scheduling app. Helpers write and read rows of the
 * schedule database, start CallScheduleService, and find and fire the alarms it set through the
 * shadow alarm manager. Others read back notifications, toasts, dialogs and started activities.
 * The UI helpers click views or list rows and then drain the main looper with idle(), so posted
 * work has run before a test asserts. provider() installs a fake content provider whose rows sit
 * in static fields of Rows, so they are shared by every instance until the next call replaces
 * them.
 */
package call.schedule.lite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the database, the phone's alarms, dialogs, toasts and content providers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScheduleTestHelper {

	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Taken once per test instance; stored times and nextWorkday both measure against this same
	 * value, so they agree even as the clock moves on during the test.
	 */
	protected final long now = System.currentTimeMillis();

	/** A workday repeat's next time: a day on at a time, past now, Saturday and Sunday skipped. */
	protected long nextWorkday(long when) {
		// Steps at least one day even if when is already in the future. Date.getDay gives 0 for
		// Sunday and 6 for Saturday, so % 6 == 0 picks out exactly the weekend, in the local time
		// zone. Example: when = now - 1h on a Friday gives Saturday, which is skipped, then
		// Sunday, also skipped, so Monday is returned.
		do when += 24 * 3600 * 1000; while (when <= now || new Date(when).getDay() % 6 == 0);
		return when;
	}

	protected static void idle() {
		// Runs the main looper's due tasks, so queued broadcasts, receivers and posted callbacks
		// are handled before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (SendMailTask) finish and post back, for up to ten seconds. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Allows at most 200 passes of 50 ms, which is 10 s. On timeout it returns without
		// failing, so the caller's own assertion has to catch it. Each pass drains the main looper
		// so results posted back from the background thread are delivered.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	protected long store(String action, String phnumber, long when, int alarm, String sms, long end, int reply, String block) {
		myDbAdapter db = new myDbAdapter(app).open();
		// Columns the helper does not take get 0, false or empty strings. The returned row id is
		// what set, col and the tests then use.
		long id = db.createSchedule(0, action, phnumber, when, 0, 0, 0, alarm, false, sms, "", "", end, reply, "", block, 0, 0, "", 0);
		db.close();
		return id;
	}

	protected void set(long id, String assignments) {
		// Opens the database file by name, bypassing the adapter, so any column can be changed.
		// The assignments go into the SQL verbatim: set(3, "repeat=5") runs "update scheduleTable
		// set repeat=5 where _id=3".
		SQLiteDatabase db = app.openOrCreateDatabase("scheduleDB", 0, null);
		db.execSQL("update scheduleTable set " + assignments + " where _id=" + id);
		db.close();
	}

	protected String col(long id, String column) {
		myDbAdapter db = new myDbAdapter(app).open();
		Cursor c = db.fetchSchedule(id);
		// Gives null when no row has this id. Values come back as text, so a numeric column reads
		// like "-1".
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		db.close();
		return value;
	}

	protected int count() {
		myDbAdapter db = new myDbAdapter(app).open();
		Cursor c = db.fetchAllSchedule();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	protected CallScheduleService startService() {
		// Goes through the real lifecycle: onCreate, then onStartCommand with flags 0 and start id
		// 1. Returns the running instance.
		return Robolectric.buildService(CallScheduleService.class).create().startCommand(0, 1).get();
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The phone's alarm clock goes off for the alarm the service set with this action. */
	protected void fire(String action) {
		// Matches the first alarm whose PendingIntent wraps an intent with this action. It fires
		// that alarm and drains the looper so the receiver's work is done on return.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarms().fireAlarm(a);
				idle();
				return;
			}
		// Reached only when no scheduled alarm carries the action.
		fail("no alarm set for " + action);
	}

	protected boolean alarmSet(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return true;
		return false;
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected static String text(Notification n) {
		// Reads the text set on the notification's builder. A notification without text makes this
		// throw.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		// Message of the most recent alert dialog; throws if none has been shown.
		return shadowOf(dialog()).getMessage().toString();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** Opens a dialog with the button, types into its field and presses its set button. */
	protected static void enter(View screen, int button, int field, String text, int set) {
		click(screen, button);
		// The dialog is looked up after the click, so it is the one the button just opened. It is
		// looked up again for the set button.
		type(latest().getWindow().getDecorView(), field, text);
		click(latest().getWindow().getDecorView(), set);
	}

	protected static void clickItem(ListView list, int position) {
		// Builds the row view from the adapter and passes the adapter's own id for the position,
		// so the list's item-click listener gets the arguments a real tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** A long press on a list row, answered with a context menu item. */
	protected static MenuItem menuItem(int itemId, int position, long rowId) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rowId);
		// The proxy returns itemId for getItemId and returns info for every other method. That way
		// getMenuInfo hands the activity the row position and id, as after a long press.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId : info);
	}

	/** The four texts of a row of the main list: name or action, number, date, state. */
	protected static String[] row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		// Builds a fresh view for the position and reads its four text views in order.
		return new String[] { shown(v, R.id.text1), shown(v, R.id.text2), shown(v, R.id.text3), shown(v, R.id.text4) };
	}

	/** A content provider of the phone (media, contacts) answering every query with these rows (no columns: the query fails). */
	protected void provider(String authority, String[] columns, Object[]... rows) {
		// These fields are static, so the last call decides what every Rows instance returns, and
		// the values stay across tests until set again. Null columns makes every query return
		// null.
		Rows.columns = columns;
		Rows.rows = rows;
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// Registers the provider under the authority, so resolver queries for that authority reach
		// Rows.
		Robolectric.buildContentProvider(Rows.class).create(info);
	}

	/**
	 * Only query gives data. Type, insert, delete and update do nothing and return null or 0.
	 */
	public static class Rows extends ContentProvider {
		static String[] columns;
		static Object[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null cursor is what callers see as a failed query.
			if (columns == null) return null;
			MatrixCursor c = new MatrixCursor(columns);
			// The uri, projection, selection and order are ignored. Each row needs exactly one
			// value per column, or MatrixCursor.addRow throws IllegalArgumentException.
			for (Object[] r : rows) c.addRow(r);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
