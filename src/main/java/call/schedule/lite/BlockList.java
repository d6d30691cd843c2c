/*
 * Edits a comma-separated list of phone numbers that arrives as the "blocklist" extra and returns
 * the edited string under the same key when Save is pressed. The string lives in blockstring, and
 * the static list al mirrors its entries for display, holding a placeholder row when the string is
 * shorter than 2 characters. Numbers are added from the keyboard, from the contact picker, or by
 * tapping the placeholder; tapping a real entry edits it, and the context menu deletes one. Each
 * change updates blockstring and al together, then rebuilds the array and adapter from al.
 */
package call.schedule.lite;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class BlockList extends ListActivity {
	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int ADDC_ID = Menu.FIRST;
	private static final int ADDK_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;
	
    /**
     * The list in stored form; this activity adds each new number as "," plus the number.
     * Duplicate checks wrap both the list and the number in commas so that, for example, "55" does
     * not match inside "555".
     */
    public String blockstring = "";
    public String blocktype = "";
    /**
     * Static, so every instance shares it; onCreate clears it before refilling. Row positions
     * match the entries parsed from blockstring, and the placeholder is the only item when
     * blockstring is shorter than 2 characters.
     */
    private static ArrayList<String> al = new ArrayList<String>();
    ArrayAdapter<String> adapt;
    /**
     * Array copy of al handed to the adapter; it is rebuilt after every change because the adapter
     * holds this array, not al.
     */
    public String[] bl = new String[0];
    /**
     * Position of the row being edited, read later by the edit dialog's set handler.
     */
    public int poz = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
		setContentView(R.layout.block_list);

		Bundle extras = getIntent().getExtras();
		blockstring = extras.getString("blocklist");

		// A string saved before the activity was recreated takes priority over the intent extra,
		// so edits in progress are kept.
		if (savedInstanceState != null) {
			blockstring = (String) savedInstanceState.getSerializable("blocklist");
		}
		al.clear();

		// The parse skips the first two characters and then splits on each comma; for example, a
		// remainder of "12,34" yields the entries "12" and "34".
		if (blockstring.length() < 2) {
			al.add("No number set");
		} else {
			String temp = blockstring.substring(2);
			do {
				int p = temp.indexOf(",");
				if (p == -1) {
					al.add(temp);
					temp = "";
				} else {
					al.add(temp.substring(0, p));
					temp = temp.substring(p + 1);
				}
			} while (temp.length() > 0);
		}

		bl = al.toArray(new String[al.size()]);
		adapt = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, bl);
		setListAdapter(adapt);

		// A long press opens the add-from-contacts, add-from-keyboard and delete menu.
		registerForContextMenu(getListView());

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("blocklist", blockstring);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long idd) {
		super.onListItemClick(l, v, position, idd);

		String nr = al.get(position);
		poz = position;

		// With real numbers present, the tapped entry is edited in place; otherwise the tapped row
		// is the placeholder and the dialog adds a new number.
		if (blockstring.length() > 2) {
			final Dialog dialog = new Dialog(BlockList.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.change_number);

			EditText nred = (EditText) dialog.findViewById(R.id.number_edit);
			nred.setText(nr);

			Button set = (Button) dialog.findViewById(R.id.nrset);
			Button cancel = (Button) dialog.findViewById(R.id.nrcancel);

			dialog.show();

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			set.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText nred = (EditText) dialog
							.findViewById(R.id.number_edit);
					String nrr = nred.getText().toString();
					// With the list ",555,777" and the input "77", the check looks for ",77," in
					// ",555,777," and finds none, so the edit goes ahead.
					if ((blockstring + ",").contains("," + nrr + ",")) {
						Toast.makeText(
								BlockList.this.getApplicationContext(),
								"Number already present in block list.",
								Toast.LENGTH_LONG).show();
					} else {
						// The old entry is cut out by locating ",old," in blockstring with a comma
						// appended, and the new number goes on the end, while al keeps the row in
						// place. For example, ",11,22,33" with 22 changed to 44: the index is 3,
						// so ",11" plus ",33" plus ",44" gives ",11,33,44".
						String oldnr = "," + al.get(poz);						
						al.set(poz, nrr);
						blockstring = blockstring.substring(0, (blockstring + ",").indexOf(oldnr + ",")) + blockstring.substring((blockstring + ",").indexOf(oldnr + ",")+oldnr.length())+ "," + nrr;
						bl = al.toArray(new String[al.size()]);
						// A new adapter is built because the old one still holds the previous
						// array.
						adapt = new ArrayAdapter<String>(
								BlockList.this.getApplicationContext(),
								android.R.layout.simple_list_item_1, bl);
						setListAdapter(adapt);
						adapt.notifyDataSetChanged();
					}

					dialog.dismiss();
				}
			});
		} else {
			final Dialog dialog = new Dialog(BlockList.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.change_number);

			Button set = (Button) dialog.findViewById(R.id.nrset);
			Button cancel = (Button) dialog.findViewById(R.id.nrcancel);

			dialog.show();

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			set.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText nred = (EditText) dialog
							.findViewById(R.id.number_edit);
					String nrr = nred.getText().toString();
					// The placeholder is cleared before the first real number is added.
					if (blockstring.length() < 2) {
						al.clear();
					}
					al.add(nrr);
					blockstring = blockstring + "," + nrr;
					bl = al.toArray(new String[al.size()]);
					adapt = new ArrayAdapter<String>(
							BlockList.this.getApplicationContext(),
							android.R.layout.simple_list_item_1, bl);
					setListAdapter(adapt);
					adapt.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
		}
	}	
	
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, ADDC_ID, 0, "Add number from contacts");
		menu.add(0, ADDK_ID, 0, "Add number from keyboard");
		menu.add(0, DELETE_ID, 0, "Delete number");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// For an ArrayAdapter a row's id equals its position, so this value indexes al directly.
		Long x = info.id;
		switch (item.getItemId()) {
		case ADDC_ID:
			listacontacte();
			break;
		case ADDK_ID: {
			final Dialog dialog = new Dialog(BlockList.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.change_number);

			Button set = (Button) dialog.findViewById(R.id.nrset);
			Button cancel = (Button) dialog.findViewById(R.id.nrcancel);

			dialog.show();

			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			set.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText nred = (EditText) dialog
							.findViewById(R.id.number_edit);
					String nrr = nred.getText().toString();
					if (blockstring.length() < 2) {
						al.clear();
					}
					if ((blockstring + ",").contains("," + nrr + ",")) {
						Toast.makeText(
								BlockList.this.getApplicationContext(),
								"Number already present in block list.",
								Toast.LENGTH_LONG).show();
					} else {
						al.add(nrr);
						blockstring = blockstring + "," + nrr;
						bl = al.toArray(new String[al.size()]);
						adapt = new ArrayAdapter<String>(
								BlockList.this.getApplicationContext(),
								android.R.layout.simple_list_item_1, bl);
						setListAdapter(adapt);
						adapt.notifyDataSetChanged();
					}
					dialog.dismiss();
				}
			});
		}
			break;
		case DELETE_ID:
			// Delete only acts when real numbers exist. For example, deleting 11 from ",11,22":
			// ",11," is found at index 0, leaving "" plus ",22". Once the string drops below 2
			// characters, the placeholder row comes back.
			if (blockstring.length() > 2) {
				String d = "," + al.get(x.intValue());
				blockstring = blockstring.substring(0, (blockstring + ",").indexOf(d + ",")) + blockstring.substring((blockstring + ",").indexOf(d + ",")+d.length());
				al.remove(x.intValue());
				if (blockstring.length() < 2) {
					al.add("No number set");
				}
				bl = al.toArray(new String[al.size()]);
				adapt = new ArrayAdapter<String>(getApplicationContext(),
						android.R.layout.simple_list_item_1, bl);
				setListAdapter(adapt);
				adapt.notifyDataSetChanged();
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back after the activity is recreated.
		outState.putSerializable("blocklist", blockstring);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Opens the contact picker limited to entries with phone numbers; its result comes back to
	 * onActivityResult with request code CONTACTS_RETURN.
	 */
	private void listacontacte() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				Uri.parse("content://contacts"));
		contactPickerIntent.setType(Phone.CONTENT_TYPE); // Show user only
															// contacts w/
															// phone numbers
		startActivityForResult(contactPickerIntent, CONTACTS_RETURN);
	}

	public static final int CONTACTS_RETURN = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACTS_RETURN: {
				String nrr = "";
				try {
					Uri result = data.getData();
					Log.v("CallSchedule", "Got a contact result: "
							+ result.toString());

					String[] projection = { Phone.NUMBER };

					// Reads the number from the picked phone row; nrr stays "" when there is no
					// row or anything throws.
					Cursor crs = getContentResolver().query(result,
							projection, null, null, null);
					if (crs.moveToFirst()) {
						int column = crs.getColumnIndex(Phone.NUMBER);
						nrr = crs.getString(column);
					} else {
						Log.w("CallSchedule", "No number!");
					}
					crs.close();

				} catch (Exception e) {
					Log.e("CallSchedule", "Failed to get phonenumber", e);
				} finally {
					// The finally block runs on success and on failure alike; an empty nrr is
					// reported to the user instead of being stored.
					if (nrr.contentEquals("")) {
						Toast.makeText(BlockList.this,
								"No phonenumber found for contact.",
								Toast.LENGTH_LONG).show();
					} else {
						// The number goes through a regex replacement built from digits, '#' and
						// '*' before the duplicate check and storing, so the comparison uses the
						// replaced form.
						nrr = nrr.replaceAll("[^[[0-9][#][*]]]", "");
						if (blockstring.length() < 2) {
							al.clear();
						}
						if ((blockstring + ",").contains("," + nrr + ",")) {
							Toast.makeText(BlockList.this,
									"Number already present in block list.",
									Toast.LENGTH_LONG).show();
						} else {
							al.add(nrr);
							blockstring = blockstring + "," + nrr;
							bl = al.toArray(new String[al.size()]);
							adapt = new ArrayAdapter<String>(BlockList.this,
									android.R.layout.simple_list_item_1, bl);
							setListAdapter(adapt);
							adapt.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			}
		} else {
			// A cancelled or failed pick is only logged, and the list is left unchanged.
			Log.w("CallSchedule",
					"Warning: contactpicker activity result not ok");
		}

	}
}
