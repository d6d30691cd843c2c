/*
 * Reads every contact e-mail address from the contacts provider into a list and shows it. On a
 * tap, it returns an "email" extra made of the incoming "emails" text with the picked address
 * appended, and it echoes the caller's "return" value unchanged.
 */
package call.schedule.lite;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// Lists the contacts' e-mail addresses; the one picked is added to the field's addresses.
public class EmailList extends ListActivity {

	public String emails = "";
	public String ret = "";
	private ArrayList<String> adresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		emails = extras.getString("emails");
		ret = extras.getString("return");

		// Only the ADDRESS column is projected, so column 0 is the address; an address stored on
		// several contacts appears once per row.
		Cursor crs = getContentResolver().query(Email.CONTENT_URI, new String[] { Email.ADDRESS }, null, null, null);
		if (crs != null) {
			while (crs.moveToNext()) adresses.add(crs.getString(0));
			crs.close();
		}
		// The adapter is backed by adresses itself, so a clicked list position indexes the same
		// entry in adresses.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, adresses));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long idd) {
		super.onListItemClick(l, v, position, idd);

		String picked = adresses.get(position);
		Intent intent = new Intent();
		// For example, emails "A" and a pick of "B" give "A, B", while an empty emails string
		// gives just "B".
		intent.putExtra("email", emails.length() == 0 ? picked : emails + ", " + picked);
		intent.putExtra("return", ret);
		setResult(RESULT_OK, intent);
		finish();
	}
}
