package call.schedule.lite;

import android.util.Log;

// Sends an e-mail from a Google account over SMTP with SASL XOAUTH2, the OAuth2 token standing for the password.
// The server is a setting: system properties callschedule.gmail.host and callschedule.gmail.port (default Google's).
public class OAuth2Authenticator {

	public boolean sendMail2(String subject, String body, String userEmail, String oauthToken, String to, String cc, String bcc) {
		Mail m = new Mail(userEmail, oauthToken);
		m.setHost(System.getProperty("callschedule.gmail.host", "smtp.gmail.com"));
		m.setPort(System.getProperty("callschedule.gmail.port", "587"));
		m.props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		m.setTo(new String[] { to });
		m.setCC(new String[] { cc });
		m.setBCC(new String[] { bcc });
		m.setFrom(userEmail);
		m.setSubject(subject);
		m.setBody(body);
		try {
			return m.send();
		} catch (Exception e) {
			Log.e("CallSchedule", "Failed to send email", e);
			return false;
		}
	}
}
