/*
 * Drives the alarm feature on Robolectric: choosing an alarm sound in the edit screen through
 * AlarmList, the dialogs shown when the media provider fails or is empty, and what a stored call
 * or block does when its alarm fires. The alarm tests fire the service actions in one order: ALARM
 * (or BL_ALARM) rings and opens NotificationAlert, WAIT silences it and START runs or skips the
 * activity. They then check which button on the alert decides the outcome.
 */
package call.schedule.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlarmTest extends ScheduleTestHelper {

	/**
	 * Content URI of audio row 8, listed as "Bell"; the tests expect it both from the picker and
	 * in the stored alarmuri column.
	 */
	private static final String BELL = "content://media/external/audio/media/8";

	private void audio(Object[]... rows) {
		provider("media", new String[] { "_id", "title" }, rows);
		// Gives ShadowMediaPlayer a 1000 ms clip with no preparation delay for BELL, so the player
		// can prepare and report isPlaying.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELL)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private ScheduleEdit editCall() {
		return Robolectric.buildActivity(ScheduleEdit.class, new Intent(app, ScheduleEdit.class).putExtra("Activity", "Place Call")).setup().get();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void pickingASoundPlaysItAndReturnsItsUriAndTitleToTheEditScreen() {
		audio(new Object[] { 7L, "Morning" }, new Object[] { 8L, "Bell" });
		ScheduleEdit edit = editCall();
		View v = edit.getWindow().getDecorView();
		click(v, R.id.alarmsoundbutton);
		Intent open = nextStarted();
		AlarmList list = Robolectric.buildActivity(AlarmList.class, open).setup().pause().resume().get();
		ListView lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount());

		// Row 1 is "Bell"; clicking it starts a preview on the list's own player, which saving
		// then releases and clears.
		clickItem(lv, 1);
		assertTrue(list.mAudioFocusHelper.mPlayer.isPlaying());
		click(list.getWindow().getDecorView(), R.id.save);
		assertNull(list.mAudioFocusHelper.mPlayer);
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(BELL, result.getStringExtra("alarmURI"));
		assertEquals("Bell", result.getStringExtra("alarmNAME"));

		// Hands the list's result to the waiting edit screen as if the picker had returned, so the
		// title label and the saved row can be checked.
		shadowOf(edit).receiveResult(open, Activity.RESULT_OK, result);
		assertEquals("Bell", shown(v, R.id.alarmsound));
		enter(v, R.id.changenumber, R.id.number_edit, "5550100", R.id.nrset);
		click(v, R.id.nextMinute);
		click(v, R.id.save);
		assertEquals(BELL, col(1, "alarmuri"));
	}

	@Test
	public void withoutAudioTheEditScreenSaysSoAndOpensNoList() {
		View v = editCall().getWindow().getDecorView();
		// Null columns make the sound button report a load error; an empty audio() provider then
		// reports no sounds, and neither case starts the list.
		provider("media", null);
		click(v, R.id.alarmsoundbutton);
		assertEquals("Error loading media!", dialogMessage());
		audio();
		click(v, R.id.alarmsoundbutton);
		assertEquals("No alarm sounds found!", dialogMessage());
		assertNull(nextStarted());
	}

	/** A call in an hour with a five-second alarm: the alarm goes off and the alert shows. */
	private NotificationAlert ring(CallScheduleService service) {
		audio(new Object[] { 8L, "Bell" });
		fire(CallScheduleService.ALARM_ACTION);
		assertTrue(service.mAudioFocusHelper.mPlayer.isPlaying());
		assertTrue(vibrating());
		Intent alert = nextStarted();
		assertEquals(NotificationAlert.class.getName(), alert.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationAlert.class, alert).setup().get();
	}

	/**
	 * Stores a call one hour ahead with a five-second alarm, the BELL sound and vibration on, then
	 * starts the service.
	 */
	private CallScheduleService callWithAlarm() {
		set(store("Place Call", "5550100", now + 3600000, 5, "", 0, 0, ""), "alarmuri='" + BELL + "', vibrate=1");
		return startService();
	}

	@Test
	public void alertsCancelStopsTheAlarmAndTheCallIsNotPlaced() {
		CallScheduleService service = callWithAlarm();
		NotificationAlert alert = ring(service);
		assertEquals("Place Call\n5550100\n" + DateFormat.getDateTimeInstance().format(now + 3600000),
				shown(alert.getWindow().getDecorView(), R.id.alerttext));
		click(alert.getWindow().getDecorView(), R.id.cancelaction);
		assertTrue(alert.isFinishing());

		// After Cancel, WAIT silences sound and vibration and marks the row -5, which the main
		// list shows as cancelled, so START places no call.
		fire(CallScheduleService.WAIT_ACTION);
		assertNull(service.mAudioFocusHelper.mPlayer);
		assertTrue(!vibrating());
		assertEquals("-5", col(1, "active"));
		fire(CallScheduleService.START_ACTION);
		assertNull(nextStarted());
	}

	@Test
	public void alertsStopAlarmOnlyStopsTheSoundAndTheCallIsStillPlaced() {
		CallScheduleService service = callWithAlarm();
		click(ring(service).getWindow().getDecorView(), R.id.stopalarm);

		fire(CallScheduleService.WAIT_ACTION);
		assertNull(service.mAudioFocusHelper.mPlayer);
		assertTrue(!vibrating());
		fire(CallScheduleService.START_ACTION);
		// Stop alarm only silences; the row stays active and START places the call.
		assertEquals(Intent.ACTION_CALL, nextStarted().getAction());
	}

	@Test
	public void alertOfAScheduleDeletedMeanwhileJustCloses() {
		NotificationAlert alert = ring(callWithAlarm());
		// Menu.FIRST + 1 on row id 1 deletes the schedule while its alert is still open.
		Robolectric.buildActivity(CallSchedule.class).setup().get().onContextItemSelected(menuItem(android.view.Menu.FIRST + 1, 0, 1));
		click(alert.getWindow().getDecorView(), R.id.cancelaction);
		assertTrue(alert.isFinishing());
	}

	@Test
	public void blockAlarmShowsWhatWillBeBlockedAndItsCancelKeepsTheBlockOff() {
		// A block from one to two hours ahead in mode "E" with reply 1, which the alert describes
		// as blocking all calls with an SMS reply.
		long id = store("Block Calls", "", now + 3600000, 5, "", now + 7200000, 1, "E");
		set(id, "alarmuri='" + BELL + "'");
		CallScheduleService service = startService();
		audio(new Object[] { 8L, "Bell" });
		fire(CallScheduleService.BL_ALARM_ACTION);
		assertTrue(service.mAudioFocusHelper.mPlayer.isPlaying());
		NotificationAlert alert = Robolectric.buildActivity(NotificationAlert.class, nextStarted()).setup().get();
		assertTrue(shown(alert.getWindow().getDecorView(), R.id.alerttext)
				.startsWith("Block Calls\nblock all incoming calls with automatic SMS reply\n"));
		click(alert.getWindow().getDecorView(), R.id.cancelaction);

		fire(CallScheduleService.BL_WAIT_ACTION);
		assertNull(service.mAudioFocusHelper.mPlayer);
		fire(CallScheduleService.BL_START_ACTION);
		assertEquals("-5", col(id, "active"));
	}
}
