/*
 * Tests sending Send Email schedules to a GreenMail SMTP server started fresh for each test, and
 * the edit screen's account and contact fields. A custom account travels in the phnumber column
 * after the recipients and a colon, as from||host||port||password. A bare address after the colon
 * names a Google account, whose AccountManager token is sent over XOAUTH2. That path reaches
 * GreenMail only because the test points OAuth2Authenticator's host and port properties at it, and
 * stopServer clears them again.
 */
package call.schedule.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** E-mails go to GreenMail, an SMTP server on this machine's loopback. */
public class EmailTest extends ScheduleTestHelper {

	private GreenMail server;
	private String smtp;

	@Before
	public void startServer() {
		// Port 0 lets the operating system pick a free port, which is read back when the account
		// string is built.
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.start();
		server.setUser("me@example.com", "me@example.com", "secret");
		// Ends in "||" so each test appends the password; with "to:" in front it forms a whole
		// phnumber value: recipients, colon, then from, host, port and password.
		smtp = "me@example.com||127.0.0.1||" + server.getSmtp().getPort() + "||";
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("callschedule.gmail.host");
		System.clearProperty("callschedule.gmail.port");
	}

	private long email(String to, String cc, String emailopt) {
		long id = store("Send Email", to, now + 3600000, 1, "See you at noon.", 0, 0, "Report");
		set(id, "emailcc='" + cc + "', emailopt='" + emailopt + "'");
		return id;
	}

	@Test
	public void customAccountMailArrivesAtEveryAddressWithTheNumberedSubjectAndTheNumberAdvances() throws Exception {
		// Two To addresses and one Cc give three deliveries. With emailopt "15||before: #||after:"
		// the subject becomes "Report #5" and the stored value afterwards reads "16||...". The
		// digits after the leading 1 are therefore the counter that each send advances.
		long id = email("a@example.com, b@example.com:" + smtp + "secret", "c@example.com:", "15||before: #||after:");
		startService();
		fire(CallScheduleService.START_ACTION);
		await(() -> "CallSchedule sent email successfully.".equals(toast()));

		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(3, got.length);
		MimeMessage m = got[0];
		assertEquals("Report #5", m.getSubject());
		assertEquals("me@example.com", m.getFrom()[0].toString());
		assertEquals("a@example.com, b@example.com", m.getHeader("To", ", "));
		assertEquals("c@example.com", m.getHeader("Cc", ", "));
		assertEquals("See you at noon.", GreenMailUtil.getBody(m).trim());
		assertEquals("16||before: #||after:", col(id, "emailopt"));
	}

	@Test
	public void wrongPasswordGivesTheFailureToastAndNoMail() throws Exception {
		// Cc ":" holds no address; the wrong password fails the SMTP login, giving the failure
		// toast and no stored message.
		email("a@example.com:" + smtp + "wrong", ":", "");
		startService();
		fire(CallScheduleService.START_ACTION);
		await(() -> "CallSchedule failed to send email.".equals(toast()));
		assertEquals("CallSchedule failed to send email.", toast());
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	public void googleAccountMailArrivesThroughXoauth2WithTheTokenTheAccountManagerGave() throws Exception {
		System.setProperty("callschedule.gmail.host", "127.0.0.1");
		System.setProperty("callschedule.gmail.port", String.valueOf(server.getSmtp().getPort()));
		// The token doubles as this GreenMail user's password, so an XOAUTH2 login with it
		// matches.
		server.setUser("me@gmail.com", "me@gmail.com", "token-1");
		Account me = new Account("me@gmail.com", "com.google");
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAccount(me);
		// Caches the token under the oauth2 scope string so AccountManager hands it back without
		// consulting an authenticator.
		am.setAuthToken(me, "oauth2:https://mail.google.com/", "token-1");

		email("a@example.com:me@gmail.com", "", "");
		startService();
		fire(CallScheduleService.START_ACTION);
		fire(CallScheduleService.SEND_EMAIL);
		await(() -> "CallSchedule sent email successfully.".equals(toast()));

		MimeMessage m = server.getReceivedMessages()[0];
		assertEquals("me@gmail.com", m.getFrom()[0].toString());
		assertEquals("a@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
		// Without emailopt the subject stays the plain "Report".
		assertEquals("Report", m.getSubject());
	}

	@Test
	public void googleAccountNeedingConsentOpensTheConsentScreenAndTriesAgain() {
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAccount(new Account("me@gmail.com", "com.google"));
		// An authenticator but no cached token makes the service start the consent screen from
		// outside an activity, hence FLAG_ACTIVITY_NEW_TASK. It also sets a SEND_EMAIL alarm to
		// try again.
		shadowOf(am).addAuthenticator("com.google");

		email("a@example.com:me@gmail.com", "", "");
		startService();
		fire(CallScheduleService.START_ACTION);
		assertTrue((nextStarted().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(alarmSet(CallScheduleService.SEND_EMAIL));
	}

	@Test
	public void subjectNumberCountsUpAndATrailingLetterAdvancesAndWraps() {
		myDbAdapter db = new myDbAdapter(app);
		// incrementST traced: "9" gives "10", "Part A" gives "Part B", "Z" wraps to "A" and "z" to
		// "a", while a trailing "-" and the empty string come back unchanged.
		assertArrayEquals(new String[] { "10", "Part B", "A", "a", "x-", "" }, new String[] { db.incrementST("9"), db.incrementST("Part A"),
				db.incrementST("Z"), db.incrementST("z"), db.incrementST("x-"), db.incrementST("") });
	}

	private ScheduleEdit editEmail() {
		return Robolectric.buildActivity(ScheduleEdit.class, new Intent(app, ScheduleEdit.class).putExtra("Activity", "Send Email")).setup().get();
	}

	@Test
	public void customAccountIsStoredSelectedInTheSpinnerAndSavedWithTheEmail() {
		ScheduleEdit edit = editEmail();
		// Opening the Send Email screen starts CustomAccount at once, before any field is touched.
		Intent open = nextStarted();
		assertEquals(CustomAccount.class.getName(), open.getComponent().getClassName());

		CustomAccount add = Robolectric.buildActivity(CustomAccount.class, open).setup().get();
		View v = add.getWindow().getDecorView();
		type(v, R.id.from, "me@example.com");
		type(v, R.id.host, "smtp.example.com");
		type(v, R.id.port, "587");
		type(v, R.id.password, "secret");
		click(v, R.id.save);
		assertEquals("me@example.com||smtp.example.com||587||secret", app.getSharedPreferences("Settings", 0).getString("0", ""));
		assertEquals(1, app.getSharedPreferences("Settings", 0).getInt("CustomAccounts", 0));

		shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		Spinner account = (Spinner) edit.findViewById(R.id.account);
		assertEquals("me@example.com||smtp.example.com||587||secret", account.getSelectedItem());
		// The spinner holds the new account plus one more entry, with the new one selected from
		// the returned position.
		assertEquals(2, account.getCount());

		View s = edit.getWindow().getDecorView();
		click(s, R.id.save);
		assertEquals("Please set email adress!", dialogMessage());
		type(s, R.id.emailto, "to@example.com");
		type(s, R.id.subject, "Report");
		type(s, R.id.message, "See you at noon.");
		click(s, R.id.emailopt);
		// In the numbering dialog, add_number and a prefix of " #" produce the emailopt
		// "11||before: #||after:" asserted below.
		click(latest().getWindow().getDecorView(), R.id.add_number);
		type(latest().getWindow().getDecorView(), R.id.char_before, " #");
		click(latest().getWindow().getDecorView(), R.id.optset);
		click(s, R.id.nextMinute);
		click(s, R.id.save);
		// Recipient and account share phnumber as to:account, and the subject is kept in the block
		// column.
		assertEquals("to@example.com:me@example.com||smtp.example.com||587||secret|Report|11||before: #||after:",
				col(1, "phnumber") + "|" + col(1, "block") + "|" + col(1, "emailopt"));
	}

	@Test
	public void pickedContactAddressIsAddedToTheFieldsAddresses() {
		provider("com.android.contacts", new String[] { "data1" }, new Object[] { "x@example.com" }, new Object[] { "y@example.com" });
		ScheduleEdit edit = editEmail();
		nextStarted();
		type(edit.getWindow().getDecorView(), R.id.emailcc, "a@example.com");
		click(edit.getWindow().getDecorView(), R.id.contactscc);
		Intent open = nextStarted();
		assertArrayEquals(new String[] { "a@example.com", "CC" }, new String[] { open.getStringExtra("emails"), open.getStringExtra("return") });

		EmailList list = Robolectric.buildActivity(EmailList.class, open).setup().get();
		ListView lv = list.getListView();
		clickItem(lv, 1);
		shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("a@example.com, y@example.com", shown(edit.getWindow().getDecorView(), R.id.emailcc));
	}
}
