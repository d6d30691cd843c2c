/*
 * Tests the ScheduleEdit screen for each action: what it saves, which dialog refuses incomplete
 * input, and how its sub-screens feed values back (contacts, block list, time dialog, repeat
 * spinner). Each test opens the screen with an "Activity" extra and drives its views through the
 * helpers. It then presses save and reads columns of the rows written, with ids counting from 1.
 */
package call.schedule.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScheduleEditTest extends ScheduleTestHelper {

	/**
	 * Same pattern as the screen's date display, so an expected time can be formatted and compared
	 * as text.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	private ScheduleEdit edit(String action) {
		return Robolectric.buildActivity(ScheduleEdit.class, new Intent(app, ScheduleEdit.class).putExtra("Activity", action)).setup().get();
	}

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Expects the phone-contact pick intent the screen just started and serves a contacts provider
	 * with one number or none. It returns data row 1 as the picked contact and idles so the screen
	 * handles the result before the test reads it.
	 */
	private void pickContact(Activity a, Object number) {
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		provider("com.android.contacts", new String[] { Phone.NUMBER }, number == null ? new Object[0][] : new Object[][] { { number } });
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		idle();
	}

	@Test
	public void placeCallSavesNumberTimeAndOptions() {
		ScheduleEdit edit = edit("Place Call");
		View v = screen(edit);
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		assertEquals("5550100", shown(v, R.id.telnr));
		// Time taken before the click; nextMinute sets one minute ahead, so the saved datetime
		// must fall within two seconds of clicked + 60000.
		long clicked = System.currentTimeMillis();
		click(v, R.id.nextMinute);
		((SeekBar) v.findViewById(R.id.hangup)).setProgress(30);
		assertEquals("Hang up after 30 seconds", shown(v, R.id.hanguptext));
		((SeekBar) v.findViewById(R.id.callvolume)).setProgress(15);
		// Progress 15 is labelled as maximum call volume.
		assertEquals("Set call volume to max", shown(v, R.id.callvolumetext));
		click(v, R.id.hidenr);
		click(v, R.id.speaker);
		enter(v, R.id.customnamebutton, R.id.custom_name_edit, "Office", R.id.nmset);
		assertEquals("Office", shown(v, R.id.customname));
		click(v, R.id.save);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(1, count());
		// First row written, so its id is 1.
		long id = 1;
		assertEquals("Place Call|5550100|30|15|1|1|Office", col(id, "action") + "|" + col(id, "phnumber") + "|" + col(id, "hangup")
				+ "|" + col(id, "callvolume") + "|" + col(id, "hidenr") + "|" + col(id, "speaker") + "|" + col(id, "name"));
		assertTrue(Math.abs(Long.parseLong(col(id, "datetime")) - (clicked + 60000)) < 2000);
		ListView list = Robolectric.buildActivity(CallSchedule.class).setup().get().getListView();
		// The custom name replaces the action as the row's title in the main list.
		assertEquals("Office", row(list, 0)[0]);
	}

	@Test
	public void placeCallRefusesMissingNumberOrTime() {
		View v = screen(edit("Place Call"));
		click(v, R.id.save);
		assertEquals("Please set phone number!", dialogMessage());
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		click(v, R.id.save);
		assertEquals("Please set the time!", dialogMessage());
		assertEquals(0, count());
	}

	@Test
	public void numberFromContactKeepsOnlyDialableCharacters() {
		ScheduleEdit edit = edit("Show Dial");
		click(screen(edit), R.id.contacts);
		// Spaces, brackets and dashes are dropped: "+1 (555) 010-0" becomes "+15550100".
		pickContact(edit, "+1 (555) 010-0");
		assertEquals("+15550100", shown(screen(edit), R.id.telnr));

		click(screen(edit), R.id.contacts);
		// A contact without a number gives a toast and keeps the previous number.
		pickContact(edit, null);
		assertEquals("No phonenumber found for contact.", toast());
		assertEquals("+15550100", shown(screen(edit), R.id.telnr));
	}

	@Test
	public void showDialSavesNumberAndHiddenNumber() {
		ScheduleEdit edit = edit("Show Dial");
		View v = screen(edit);
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		click(v, R.id.nextMinute);
		click(v, R.id.hidenr);
		click(v, R.id.save);
		assertEquals("Show Dial|5550100|1", col(1, "action") + "|" + col(1, "phnumber") + "|" + col(1, "hidenr"));
	}

	@Test
	public void smsNeedsAMessageAndIsStoredInPartsOf160Characters() {
		ScheduleEdit edit = edit("Send SMS");
		View v = screen(edit);
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		click(v, R.id.nextMinute);
		click(v, R.id.save);
		assertEquals("No message set!", dialogMessage());

		// 200 characters split into a 160-character row and a 40-character row with a later
		// datetime; the notification checkbox is stored as reply 1.
		String part1 = "a".repeat(160), part2 = "b".repeat(40);
		type(v, R.id.message, part1 + part2);
		assertEquals("200", shown(v, R.id.msg_lenght));
		assertEquals("2", shown(v, R.id.msg_nr));
		click(v, R.id.notification);
		click(v, R.id.save);
		assertEquals(2, count());
		assertEquals(part1 + "|1", col(1, "sms") + "|" + col(1, "reply"));
		assertEquals(part2, col(2, "sms"));
		assertTrue(Long.parseLong(col(2, "datetime")) > Long.parseLong(col(1, "datetime")));

		// Exactly 160 characters make one row (count 3) and 320 make two (count 5), the last
		// holding the second 160.
		saveSms(part1);
		assertEquals(3, count());
		saveSms(part1 + part1);
		assertEquals(5, count());
		assertEquals(part1, col(5, "sms"));
	}

	private void saveSms(String message) {
		View v = screen(edit("Send SMS"));
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		click(v, R.id.nextMinute);
		type(v, R.id.message, message);
		click(v, R.id.save);
	}

	@Test
	public void blockSavesPeriodModeAndReplyAndRefusesAnEndBeforeTheStart() {
		ScheduleEdit edit = edit("Block Calls");
		View v = screen(edit);
		long clicked = System.currentTimeMillis();
		click(v, R.id.nextMinute);
		click(v, R.id.pickTime2);
		// Setting the end time without changing it is refused as an invalid period.
		click(latest().getWindow().getDecorView(), R.id.set);
		click(v, R.id.save);
		assertEquals("Invalid period!", dialogMessage());

		click(v, R.id.pickDate2);
		// plus1 in the date dialog moves the end a day ahead, so the end lands near clicked +
		// 86400000. Block mode 1 is stored as "U" and the block message in the sms column.
		click(latest().getWindow().getDecorView(), R.id.plus1);
		click(latest().getWindow().getDecorView(), R.id.set);
		((Spinner) v.findViewById(R.id.blockmode)).setSelection(1);
		idle();
		click(v, R.id.reply);
		type(v, R.id.blockmessage, "In a meeting");
		click(v, R.id.save);

		assertEquals("Block Calls|U|1|In a meeting", col(1, "action") + "|" + col(1, "block") + "|" + col(1, "reply") + "|" + col(1, "sms"));
		long start = Long.parseLong(col(1, "datetime")), end = Long.parseLong(col(1, "lenght"));
		assertTrue(Math.abs(start - (clicked + 60000)) < 2000);
		assertTrue(Math.abs(end - (clicked + 86400000)) < 2000);
	}

	@Test
	public void blockListAddsChangesDeletesAndRefusesANumberAlreadyThere() {
		View v = screen(edit("Block Calls"));
		((Spinner) v.findViewById(R.id.blockmode)).setSelection(2);
		idle();
		// Block mode 2 is chosen before the block list button is used; the empty list shows a "No
		// number set" placeholder.
		click(v, R.id.blocklistbutton);
		BlockList bl = Robolectric.buildActivity(BlockList.class, nextStarted()).setup().get();
		ListView list = bl.getListView();
		assertEquals("No number set", list.getAdapter().getItem(0));

		clickItem(list, 0);
		type(latest().getWindow().getDecorView(), R.id.number_edit, "5550100");
		click(latest().getWindow().getDecorView(), R.id.nrset);
		bl.onContextItemSelected(menuItem(Menu.FIRST + 1, 0, 0));
		type(latest().getWindow().getDecorView(), R.id.number_edit, "5550100");
		click(latest().getWindow().getDecorView(), R.id.nrset);
		// A number already in the list is refused with a toast.
		assertEquals("Number already present in block list.", toast());
		bl.onContextItemSelected(menuItem(Menu.FIRST, 0, 0));
		pickContact(bl, "555-0101");
		clickItem(bl.getListView(), 0);
		type(latest().getWindow().getDecorView(), R.id.number_edit, "5550109");
		click(latest().getWindow().getDecorView(), R.id.nrset);
		// blockstring begins with "B" and joins the numbers with commas; the contact's "555-0101"
		// is stored without its dash.
		assertEquals("B,5550101,5550109", bl.blockstring);
		// Menu.FIRST + 2 at position 1 removes one entry, leaving 5550109, and save returns the
		// string as the "blocklist" extra.
		bl.onContextItemSelected(menuItem(Menu.FIRST + 2, 1, 1));
		assertEquals(1, bl.getListView().getAdapter().getCount());
		assertEquals("5550109", bl.getListView().getAdapter().getItem(0));

		click(screen(bl), R.id.save);
		assertEquals("B,5550109", shadowOf(bl).getResultIntent().getStringExtra("blocklist"));
	}

	@Test
	public void editingAStoredScheduleShowsItsValuesAndSavesTheChange() {
		long id = store("Place Call", "5550100", now + 3600000, 5, "", 0, 0, "");
		set(id, "name='Dentist', hangup=10");
		CallSchedule main = Robolectric.buildActivity(CallSchedule.class).setup().get();
		clickItem(main.getListView(), 0);
		Intent tap = nextStarted();
		// Tapping a row opens the edit screen with the row id as "_id".
		assertEquals(id, tap.getLongExtra("_id", 0));

		ScheduleEdit edit = Robolectric.buildActivity(ScheduleEdit.class, tap).setup().get();
		View v = screen(edit);
		assertEquals("5550100", shown(v, R.id.telnr));
		assertEquals("Dentist", shown(v, R.id.customname));
		assertEquals("Hang up after 10 seconds", shown(v, R.id.hanguptext));
		assertEquals("Set alarm 5 seconds before activity", shown(v, R.id.alarmtext));
		assertEquals(sdf.format(now + 3600000), shown(v, R.id.dateDisplay));

		enter(v, R.id.changenumber, R.id.number_edit, "5550199", R.id.nrset);
		click(v, R.id.save);
		assertEquals(1, count());
		// Save updates the row in place: still one row, with the new number and the untouched name
		// and alarm.
		assertEquals("5550199|Dentist|5", col(id, "phnumber") + "|" + col(id, "name") + "|" + col(id, "alarm"));
	}

	@Test
	public void repeatChoicesFallBackToOnlyOnceInTheLiteVersion() {
		View v = screen(edit("Send SMS"));
		Spinner delaytype = (Spinner) v.findViewById(R.id.delaytype);
		// Position 4 is a repeat choice; the lite screen shows a toast and sets the spinner back
		// to 0, only once.
		delaytype.setSelection(4);
		idle();
		assertEquals("Repeating activities available only in the full version!", toast());
		assertEquals(0, delaytype.getSelectedItemPosition());
	}

	@Test
	public void timePickerTurnsTheTwelveHourClockIntoTheDayTime() {
		View v = screen(edit("Place Call"));
		click(v, R.id.pickTime);
		View d = latest().getWindow().getDecorView();
		// 12 AM is midnight, so set shows 00:15:00.
		type(d, R.id.hours, "12");
		type(d, R.id.minutes, "15");
		type(d, R.id.seconds, "00");
		type(d, R.id.ampm, "AM");
		click(d, R.id.set);
		assertTrue(shown(v, R.id.dateDisplay).endsWith(" 00:15:00"));

		click(v, R.id.pickTime);
		d = latest().getWindow().getDecorView();
		type(d, R.id.minutes, "15");
		type(d, R.id.seconds, "00");
		type(d, R.id.ampm, "AM");
		// After minus1 and plus4 the field reads PM, and set shows 23:15:00, the PM hour plus
		// twelve.
		click(d, R.id.minus1);
		click(d, R.id.plus4);
		assertEquals("PM", shown(d, R.id.ampm));
		click(d, R.id.set);
		assertTrue(shown(v, R.id.dateDisplay).endsWith(" 23:15:00"));
	}
}
