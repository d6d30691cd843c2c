/*
 * Tests the CallSchedule main screen: the manifest launcher reaching it, the text and state shown
 * for each stored schedule, and the rollover of expired repeating schedules when the screen opens.
 * It also covers the insert, refresh, clear, long-press and stop controls. Several tests change
 * stored rows and then reopen or refresh the screen to see the new state.
 */
package call.schedule.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends ScheduleTestHelper {

	private static final long HOUR = 3600 * 1000;

	private CallSchedule open() {
		return Robolectric.buildActivity(CallSchedule.class).setup().get();
	}

	@Test
	public void launcherOpensMainScreenWithStoredScheduleAndServiceNotification() throws Exception {
		store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, "");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CallSchedule.class.getName(), launch.getComponent().getClassName());
		ActivityController<? extends Activity> main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

		// row() yields the row's texts in the order title, detail, time, state.
		String[] r = row(((CallSchedule) main.get()).getListView(), 0);
		// Both the list and the stop button must get a nonzero height, so neither is squeezed out
		// by the layout.
		assertTrue(((CallSchedule) main.get()).getListView().getHeight() > 0 && main.get().findViewById(R.id.stop_button).getHeight() > 0);
		assertEquals("Place Call", r[0]);
		assertEquals("5550100", r[1]);
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(now + HOUR), r[2]);
		assertEquals("active", r[3]);

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CallScheduleService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(CallScheduleService.class, service).create().startCommand(0, 1);
		// The service's notification names the number of the stored call, matched as exact text.
		assertEquals("Call scheduled to 5550100 at ", text(notification(CallScheduleService.NOTIFICATION_ID)));
	}

	@Test
	public void listShowsEachScheduleWithItsState() {
		set(store("Place Call", "5550100", now - 2 * HOUR, 1, "", 0, 0, ""), "active=-1");
		store("Send SMS", "5550101", now - HOUR, 1, "hi", 0, 0, "");
		store("Block Calls", "", now - 60000, 1, "busy", now + HOUR, 1, "E");
		set(store("Place Call", "5550102", now + HOUR, 1, "", 0, 0, ""), "name='Dentist'");
		store("Show Dial", "5550103", now + 2 * HOUR, 1, "", 0, 0, "");
		set(store("Send Email", "to@example.com:me@example.com", now + 3 * HOUR, 1, "text", 0, 0, "Report"),
				"emailopt='17||before: #||after:.'");
		set(store("Place Call", "5550104", now + 4 * HOUR, 1, "", 0, 0, ""), "active=-3");
		set(store("Place Call", "5550105", now + 5 * HOUR, 1, "", 0, 0, ""), "active=-5");
		store("Block Calls", "", now - 90 * 60000, 1, "", now - HOUR, 0, "U");

		ListView list = open().getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String[] r = row(list, i);
			rows.add(r[0] + "|" + r[1] + "|" + r[3]);
		}
		// Rows come out by ascending datetime (-2 h, -90 min, -1 h, -1 min, then +1 h to +5 h).
		// States traced: active=-1 reads done, a past start reads expired, a block inside its
		// window reads block active, -3 reads deactivated and -5 cancelled. Here the +1 h row
		// reads active and later ones scheduled. A block's detail shows its reply flag, a custom
		// name replaces the action, and emailopt 17 with after text "." makes "Report #7.".
		assertArrayEquals(new String[] { "Place Call|5550100|done", "Block Calls|no reply|expired",
				"Send SMS|5550101|expired", "Block Calls|with reply|block active", "Dentist|5550102|active",
				"Show Dial|5550103|scheduled", "Send Email|Report #7.|scheduled", "Place Call|5550104|deactivated",
				"Place Call|5550105|cancelled" }, rows.toArray());
		// The running block's time column ends with its end time as " - HH:mm".
		assertTrue(row(list, 3)[2].endsWith(" - " + new SimpleDateFormat("HH:mm").format(now + HOUR)));
	}

	@Test
	public void expiredRepeatingSchedulesMoveOnToTheNextWorkdayAndTheNextMonth() {
		// repeat=5 moves a past call to the next workday; repeat=4 moves a past block's start into
		// the future and keeps its one-hour span, with lenght holding the end time.
		long workday = store("Place Call", "5550100", now - HOUR, 1, "", 0, 0, "");
		set(workday, "repeat=5");
		long block = store("Block Calls", "", now - 2 * HOUR, 1, "", now - HOUR, 0, "E");
		set(block, "repeat=4");
		open();
		assertEquals(nextWorkday(now - HOUR), Long.parseLong(col(workday, "datetime")));
		long start = Long.parseLong(col(block, "datetime"));
		assertTrue(start > now);
		assertEquals(HOUR, Long.parseLong(col(block, "lenght")) - start);
	}

	@Test
	public void insertOffersTheFiveActionsAndOpensTheEditScreenOnlyWithoutSchedule() {
		CallSchedule main = open();
		click(main.getWindow().getDecorView(), R.id.insert_button);
		assertArrayEquals(new String[] { "Place Call", "Show Dial", "Send SMS", "Block Calls", "Send Email" },
				shadowOf(dialog()).getItems());
		// Item 2 is Send SMS; the positive button then opens the edit screen with that action as
		// the "Activity" extra.
		shadowOf(dialog()).clickOnItem(2);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent edit = nextStarted();
		assertEquals(ScheduleEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("Send SMS", edit.getStringExtra("Activity"));

		// With one schedule stored, the lite version refuses a second: a toast and no edit screen.
		store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, "");
		main = open();
		click(main.getWindow().getDecorView(), R.id.insert_button);
		assertEquals("Try the full version for unlimited schedules!", toast());
		assertNull(nextStarted());
	}

	@Test
	public void refreshClearExpiredAndDeleteAll() {
		store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, "");
		CallSchedule main = open();
		// These two rows are stored after the screen opened, and refresh brings the list to three.
		store("Show Dial", "5550101", now - HOUR, 1, "", 0, 0, "");
		store("Block Calls", "", now - HOUR, 1, "", now + HOUR, 0, "E");

		click(main.getWindow().getDecorView(), R.id.refresh_button);
		assertEquals("Schedule refreshed", toast());
		assertEquals(3, main.getListView().getAdapter().getCount());

		// Only the past Show Dial row is cleared; the block that started an hour ago runs until an
		// hour ahead, so it stays.
		click(main.getWindow().getDecorView(), R.id.clear_expired);
		assertEquals("Deleted 1 items from database", toast());
		assertEquals(2, main.getListView().getAdapter().getCount());

		click(main.getWindow().getDecorView(), R.id.clear_all);
		assertEquals("Delete all schedules?", dialogMessage());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Deleted 2 item(s) from the database.", toast());
		assertEquals(0, main.getListView().getAdapter().getCount());
	}

	@Test
	public void longPressDeactivatesReactivatesAndDeletes() {
		long id = store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, "");
		CallSchedule main = open();

		// Menu.FIRST on the row id toggles between deactivated and active; Menu.FIRST + 1 deletes
		// from both list and database.
		main.onContextItemSelected(menuItem(android.view.Menu.FIRST, 0, id));
		assertEquals("deactivated", row(main.getListView(), 0)[3]);
		main.onContextItemSelected(menuItem(android.view.Menu.FIRST, 0, id));
		assertEquals("active", row(main.getListView(), 0)[3]);
		main.onContextItemSelected(menuItem(android.view.Menu.FIRST + 1, 0, id));
		assertEquals(0, main.getListView().getAdapter().getCount());
		assertEquals(0, count());
	}

	@Test
	public void stopButtonStopsAndRestartsTheServiceAndKeepsTheChoice() {
		CallSchedule main = open();
		// Clears the start the first open made, so the later checks see only what the second open
		// or the button starts.
		shadowOf(app).clearStartedServices();

		click(main.getWindow().getDecorView(), R.id.stop_button);
		assertEquals(1, app.getSharedPreferences("Settings", 0).getInt("ServiceStopped", 0));
		assertEquals(CallScheduleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("CallSchedule service stopped", toast());

		main = open();
		// ServiceStopped=1 survives reopening: the main screen then starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		click(main.getWindow().getDecorView(), R.id.stop_button);
		assertEquals(0, app.getSharedPreferences("Settings", 0).getInt("ServiceStopped", 1));
		assertEquals("Started CallSchedule service", toast());
		assertEquals(CallScheduleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
