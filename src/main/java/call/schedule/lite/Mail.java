/*
 * Collects SMTP settings in props and the message parts in fields through the setters. send then
 * builds a MimeMessage on a fresh Session made from those props and hands it to Transport with the
 * stored user and password. SMTP authentication and STARTTLS are switched on for every instance.
 * The Session reads props only when send runs, so setHost, setPort and any extra keys must be set
 * before send.
 */
package call.schedule.lite;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// Sends an e-mail through an SMTP account (JavaMail). Each address field may hold several comma-separated addresses.
public class Mail {

	/**
	 * Package-visible so callers in this package can add further mail.smtp keys before send.
	 */
	Properties props = new Properties();
	private String user;
	private String password;
	private String from = "";
	private String subject = "";
	private String body = "";
	/**
	 * Empty by default, so send adds no recipients of a type whose setter was never called.
	 */
	private String[] to = {};
	private String[] cc = {};
	private String[] bcc = {};

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
	}

	public void setHost(String host) {
		props.put("mail.smtp.host", host);
	}

	public void setPort(String port) {
		props.put("mail.smtp.port", port);
		// Port "465" turns on implicit SSL; any other port, such as "587", sets it to "false" and
		// leaves encryption to STARTTLS.
		props.put("mail.smtp.ssl.enable", String.valueOf(port.equals("465")));
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setCC(String[] cc) {
		this.cc = cc;
	}

	public void setBCC(String[] bcc) {
		this.bcc = bcc;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean send() throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(from));
		addRecipients(msg, Message.RecipientType.TO, to);
		addRecipients(msg, Message.RecipientType.CC, cc);
		addRecipients(msg, Message.RecipientType.BCC, bcc);
		msg.setSubject(subject);
		msg.setText(body);
		msg.setSentDate(new Date());
		Transport.send(msg, user, password);
		// Reaching this line means Transport.send finished; every failure leaves as an exception,
		// so false is never returned.
		return true;
	}

	private static void addRecipients(MimeMessage msg, Message.RecipientType type, String[] addresses) throws MessagingException {
		// Each entry goes through InternetAddress.parse, so a single string "A, B" adds two
		// recipients.
		for (String a : addresses) msg.addRecipients(type, InternetAddress.parse(a));
	}
}
