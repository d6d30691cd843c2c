/*
 * Tests CallScheduleService by storing schedule rows, starting the service and then firing the
 * alarms it set, in the order the service expects: the start action runs the scheduled action, and
 * the next action closes the row and moves on. Each test checks the visible effects. These are
 * call or dial intents, sent SMS and their reports, toasts, the status notification, and the row's
 * active and datetime columns.
 */
package call.schedule.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends ScheduleTestHelper {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 3600 * 1000;

	@Test
	public void placeCallAtItsTimeCallsTheNumberThenMarksItDoneAndMovesOn() {
		long first = store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, "");
		store("Place Call", "5550101", now + 2 * HOUR, 1, "", 0, 0, "");
		startService();
		assertEquals("Call scheduled to 5550100 at ", text(notification(CallScheduleService.NOTIFICATION_ID)));

		fire(CallScheduleService.START_ACTION);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
		assertEquals("CallSchedule trying to place call to 5550100", toast());

		// After the call, this alarm marks the first row done (active -1), and the notification
		// then names the second row's number.
		fire(CallScheduleService.NEXT_ACTION);
		assertEquals("-1", col(first, "active"));
		assertEquals("Call scheduled to 5550101 at ", text(notification(CallScheduleService.NOTIFICATION_ID)));
	}

	@Test
	public void hiddenNumberGetsTheCallerIdPrefixOfTheDevicesCountry() {
		set(store("Place Call", "5550100", now + HOUR, 1, "", 0, 0, ""), "hidenr=1");
		startService();
		assertTrue(alarmSet(CallScheduleService.START_ACTION));
		// Each locale qualifier is paired with the caller-id prefix expected for it. Uri.encode
		// keeps "*" but turns "#" into %23, so "#31#5550100" is compared as "%2331%235550100".
		String[][] prefixes = { { "en-rUS", "*67" }, { "en-rGB", "141" }, { "es-rAR", "*31*" }, { "de-rDE", "#31#" } };
		for (String[] p : prefixes) {
			RuntimeEnvironment.setQualifiers(p[0]);
			// The start intent is broadcast directly for each locale, so the same hidden-number
			// row runs again with only the locale changed.
			app.sendBroadcast(new Intent(CallScheduleService.START_ACTION));
			idle();
			assertEquals(p[0], "tel:" + android.net.Uri.encode(p[1] + "5550100"), nextStarted().getDataString());
		}
	}

	@Test
	public void expiredWorkdayRepeatMovesOnToTheNextWorkday() {
		long id = store("Place Call", "5550100", now - HOUR, 1, "", 0, 0, "");
		set(id, "repeat=5");
		startService();
		// Starting the service moves the overdue row forward; from a Friday, for example, it lands
		// on Monday at the same time of day.
		assertEquals(nextWorkday(now - HOUR), Long.parseLong(col(id, "datetime")));
	}

	@Test
	public void showDialOpensTheDialerWithTheNumber() {
		store("Show Dial", "5550100", now + HOUR, 1, "", 0, 0, "");
		startService();
		assertEquals("Show Dial scheduled to 5550100 at ", text(notification(CallScheduleService.NOTIFICATION_ID)));
		fire(CallScheduleService.START_ACTION);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
	}

	@Test
	public void smsSendsEachPartAndShowsTheDeliveryNotificationWhenAsked() {
		// The SIM must be ready before the service starts, for the SMS to be sent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		store("Send SMS", "5550100", now + HOUR, 1, "part one", 0, 1, "");
		// A second SMS, two seconds after the first, checks that a later send reports again.
		store("Send SMS", "5550100", now + HOUR + 2000, 1, "part two", 0, 1, "");
		startService();
		assertEquals("SMS scheduled to 5550100 at ", text(notification(CallScheduleService.NOTIFICATION_ID)));

		fire(CallScheduleService.START_ACTION);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("part one", sms.getLastSentTextMessageParams().getText());

		report(sms.getLastSentTextMessageParams().getSentIntent());
		assertEquals("CallSchedule - SMS sent", toast());
		report(sms.getLastSentTextMessageParams().getDeliveryIntent());
		assertEquals("SMS delivered successfully!", text(notification(CallScheduleService.SMS_NOTIFICATION_ID)));

		fire(CallScheduleService.NEXT_ACTION);
		fire(CallScheduleService.START_ACTION);
		assertEquals("part two", sms.getLastSentTextMessageParams().getText());
		int toasts = ShadowToast.shownToastCount();
		report(sms.getLastSentTextMessageParams().getSentIntent());
		// The second send report again shows exactly one toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		report(sms.getLastSentTextMessageParams().getDeliveryIntent());
		// After two delivery reports, the delivery notification's count is 2.
		assertEquals(2, notification(CallScheduleService.SMS_NOTIFICATION_ID).number);
	}

	/** The phone reports the SMS sent or delivered. */
	private void report(PendingIntent pi) {
		// An ordered broadcast with initial code RESULT_OK, so the receiver's getResultCode sees
		// success, as from the radio.
		app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		idle();
	}

	@Test
	public void blockIsActiveFromItsStartWithItsNotificationAndDoneAfterItsEnd() {
		// A block from one to two hours ahead, with the SMS reply "Busy".
		long id = store("Block Calls", "", now + HOUR, 1, "Busy", now + 2 * HOUR, 1, "E");
		startService();
		// Before its start, the block's row has active 3; it becomes 2 while blocking and -1 once
		// its end has passed.
		assertEquals("3", col(id, "active"));

		fire(CallScheduleService.BL_START_ACTION);
		assertEquals("2", col(id, "active"));
		assertEquals("CallSchedule trying to block calls with SMS reply", toast());
		assertEquals("Block all incoming calls (SMS reply) until ", text(notification(CallScheduleService.NOTIFICATION_ID)));

		fire(CallScheduleService.BL_NEXT_ACTION);
		assertEquals("-1", col(id, "active"));
		// With no other rows left, the status notification says nothing is scheduled.
		assertEquals("No activity scheduled.", text(notification(CallScheduleService.NOTIFICATION_ID)));
	}
}
