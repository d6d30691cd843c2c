/*
 * Lets the user create or edit one scheduled action and writes it to the database through
 * myDbAdapter; the action is placing a call, showing the dialer, sending an SMS, blocking calls or
 * sending an email. onCreate works out the action kind from saved state, an intent extra or the
 * stored row, then inflates that kind's layout. It also wires a four-tab ViewFlipper and the
 * shared scheduling controls, and ends with populateFields, which copies an existing row back into
 * the views. Date, time, name, number and email-option dialogs write into shared fields such as
 * time, endtime, mYear through mSec, mAM, phnumber and emailopt. The save button checks the input
 * for each kind, then saveState reads those fields and views and stores the schedule. It splits
 * long SMS text and expands repeats into separate rows.
 */
package call.schedule.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleEdit extends Activity{
	
	//variables for datetime
	public TextView mDateTime;
	/**
	 * Date and time parts passed to createTime by the pickers; mMonth is zero-based like
	 * Calendar.MONTH, so January is 0.
	 */
	public int mYear;
	public int mMonth;
	public int mDay;
	public int mHour;
	public int mMinute;
	public int mSec;
	
	/**
	 * Either "AM" or "PM"; createTime uses it to turn the 12-hour hour from the pickers into
	 * HOUR_OF_DAY.
	 */
	public String mAM;
    
	/**
	 * Set by a long press on a plus or minus button and both cleared on ACTION_UP; the
	 * RepetetiveUpdater runnables re-post themselves only while one of them is true, so clearing
	 * them stops the auto-repeat.
	 */
	public boolean autoIncrement = false;
	public boolean autoDecrement = false;
	/**
	 * Hour, minute or second being stepped by the running hour, minute or second updater; the
	 * long-press handler seeds it from the button text.
	 */
	public Integer value;
	/**
	 * Queue that the auto-repeat runnables are posted to; it is created with the activity object,
	 * and the runnables change views, so they depend on running on the thread that created it.
	 */
	public Handler repeatUpdateHandler = new Handler();
	
	/**
	 * Value buttons inside the time and date dialogs; each time a dialog opens they are assigned
	 * again, so the updaters always write into the latest dialog.
	 */
	public Button hourvalue;
	public Button minvalue;
	public Button secvalue;
	public Button dayvalue;
	public Button monthvalue;
	public Button yearvalue;
	
	/**
	 * AM/PM label button of the time dialog; its text is read back when the dialog's set button is
	 * pressed.
	 */
	public Button amvalue;
	
	/**
	 * Step for RepetetiveUpdaterD: 86400000 (one day in milliseconds) adds or subtracts a day, 10
	 * means one calendar month and 20 means one calendar year.
	 */
	public long longvalue;
	
	/**
	 * Date shown in the date dialog; its buttons, RepetetiveUpdaterD and the set button all change
	 * or read this one object.
	 */
	public Calendar calendar;
	
	/**
	 * Null for a new schedule until it is saved; it is restored from saved state or the intent,
	 * and after saveState it holds the id of the last row created.
	 */
	public Long mRowId;
	/**
	 * Start and end instants in milliseconds, set by the pickers, the next-minute button or
	 * populateFields; endtime only matters for Block Calls, where save requires time to be before
	 * endtime.
	 */
	public Long time; 
	public Long endtime;
	/**
	 * For Block Calls the first character is the mode letter E, U, B or A, matching blockmode
	 * positions 0 to 3, and the rest is what BlockList receives and returns; for Send Email it
	 * carries the subject; the other kinds set it to "". The starting "A" keeps it at least one
	 * character long for the substring(1) calls.
	 */
	public String blockstring = "A";
    
    public boolean timeformat = false;
    /**
     * Repeat choices for the non-block actions; saveState maps positions 1 to 6 to fixed delays in
     * seconds, 7 to monthly date arithmetic and 8 to the custom minutes and seconds fields.
     */
    private static final String[] delayStrings = {"Only once", "Every minute", "Every 30 minutes", "Every hour", "Every day", "Every workday", "Every week", "Every month", "Custom time"};
    /**
     * Shorter repeat list used only for Block Calls; saveState reads its positions 1 to 4 as
     * daily, workday, weekly and monthly.
     */
    private static final String[] delayStrings2 = {"Only once", "Every day", "Every workday", "Every week", "Every month"};
    /**
     * Order must stay in step with the E, U, B, A letters written by the blockmode listener and
     * read back in populateFields.
     */
    private static final String[] blockstrings = {"Block all numbers", "Block unknown numbers","Block only numbers from list", "Allow only numbers from list"};
    /**
     * Repeat type spinner; because it is backed by an ArrayAdapter, getSelectedItemId returns the
     * position, and the save code compares it directly with 0 to 8.
     */
    public Spinner delaytype;
    
    /**
     * Custom delay fields, minutes in cdelay1 and seconds in cdelay2; they are combined as minutes
     * * 60 + seconds, so "2" and "30" give 150 seconds.
     */
    public EditText cdelay1;
    public EditText cdelay2;
    public TextView cdelaytext1;
    public TextView cdelaytext2;

    /**
     * Repeat-count seek bar: progress p means p + 2 runs, and 98 means until cancelled, which
     * saveState stores as 100.
     */
    public SeekBar repeat;
    public TextView repeattext;
    
    /**
     * Seconds of warning before the action; the label and the stored value are both progress + 1.
     */
    public SeekBar alarm;
    public TextView alarmtext;
    
    public EditText message;
    public TextView msg_lenght;
    public TextView msg_nr;
    
    public EditText emailto;
    public EditText emailcc;
    public EditText emailbcc;
    
    public EditText subject;
    
    public Spinner blockmode;
    public TextView blockend;
    
    public TextView nr;
    public SeekBar hangup;
    public SeekBar callvolume;
    public SeekBar setcallvolume;
    
    public TextView hanguptext;
    public CheckBox hidenr;
    public CheckBox onspeaker;
    public CheckBox reply;
    public CheckBox notification;
    public CheckBox setvibrate;
    
    public TextView alarmname;
    public TextView customname;
    
    public String customnamestring = "";
    
    /**
     * Index of the displayed ViewFlipper child, 0 to 3, mapped to IB1 to IB4; the highlighted
     * button is the one at this index.
     */
    public int tab = 1;
    
    /**
     * True when the screen was opened for an existing row rather than a new action kind.
     */
    public boolean edit;
    
	public myDbAdapter mDbHelper;
	
	private ViewFlipper vf;
	
	/**
	 * True while the pickers edit the start time and false while they edit the Block Calls end
	 * time; createTime and both dialogs branch on it.
	 */
	public boolean startdateselect = true;
	
	/**
	 * Name of the action kind, compared with contentEquals everywhere to pick the layout, the
	 * checks and the saved columns; being static, it is shared by all instances of this class.
	 */
	public static String actsel;
	
	String activitys[] = {"Place Call", "Show Dial", "Send SMS", "Block Calls", "Send Email"};
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to know which
	 * screen answered.
	 */
	public static final int CONTACTS_RETURN = 0;
    private static final int ACTIVITY_BLOCKLIST = 1;
    private static final int ACTIVITY_SET_RINGTONE = 2;
    public static final int EMAIL_RETURN = 3;
    public static final int ACTIVITY_CUSTOM_ACCOUNT = 4;
    public static final int EMAILOPT_RETURN = 4;
	
	/**
	 * List given to the repeat spinner, chosen in onCreate by action kind.
	 */
	public String[]dstr;
	
	/**
	 * Number chosen from contacts or typed in the change-number dialog, which is prefilled with
	 * it; for email it holds the To address taken from the stored row.
	 */
	public String phnumber = "";
	/**
	 * Email numbering settings as built by showEmailOpt: a "1" or "0" flag, then the start number,
	 * "||before:" text and "||after:" text. For example, numbering on, start 5, before " #" and
	 * after "" give "15||before: #||after:".
	 */
	public String emailopt = "";
	/**
	 * Content URI string of the chosen alarm sound, or "" for none; populateFields matches it
	 * against media rows to show the title.
	 */
	public String alarmURI = "";
	
	/**
	 * Sending-account spinner for Send Email; its last entry is "Custom accounts".
	 */
	public Spinner account; 
    
	public ImageButton IB1;
	public ImageButton IB2;
	public ImageButton IB3;
	public ImageButton IB4;
    
    /**
     * Pattern used both to show times in the labels and to parse those labels back in saveState;
     * onCreate and onResume build it from the system settings.
     */
    public DateFormat sdf;
    
    /**
     * Builds the date pattern, works out whether this is a new or existing schedule and its kind,
     * and inflates and wires that kind's layout. It then sets up the tab bar, the shared
     * scheduling controls and the save logic, and finally loads any stored row.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
              
		super.onCreate(savedInstanceState);
     
		// Asks the window manager to blur whatever lies behind this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
		
		Boolean validdf = true;
		String dfv="";
		String tfv="";
		// Either setting can be missing, in which case it reads as null; an exception from the
		// settings provider sends the code to the default date pattern.
		try{
		dfv = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT); 
		tfv = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24 );  
		} catch(Exception e){
		 validdf = false;
		}
		// A usable system date pattern gets a time part added. For example, "MM/dd/yyyy" with
		// TIME_12_24 "12" becomes "MM/dd/yyyy hh:mm:ss aa", and with "24" or no setting it gets "
		// HH:mm:ss". Otherwise "dd-MM-yyyy" is used with the same time rule.
		if(validdf && dfv != null && dfv.length() > 1){
			if(tfv != null){
			if(tfv.contentEquals("24")) dfv = dfv + " HH:mm:ss";
		    else dfv = dfv + " hh:mm:ss aa";
			}else dfv = dfv + " HH:mm:ss";
		}else{
		if(tfv != null){
			if(tfv.contentEquals("24")) dfv = "dd-MM-yyyy HH:mm:ss";
		    else dfv = "dd-MM-yyyy hh:mm:ss aa";
			}else dfv = "dd-MM-yyyy HH:mm:ss";
		}
		
		// SimpleDateFormat rejects a malformed pattern with an exception, so a bad system setting
		// falls back to a fixed 24-hour pattern.
		try{
		sdf = new SimpleDateFormat(dfv);
		}catch(Exception e){
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		}
		
		// The database is opened here only to look up the action kind of an existing row and is
		// closed again below; populateFields and saveState open it again themselves.
		mDbHelper = new myDbAdapter(this);
		mDbHelper.open();
		
		actsel = null;
               
		edit = false;
        
		// After a rotation or process restart, the row id and action kind come back from
		// onSaveInstanceState, and the intent is not read.
		mRowId = (savedInstanceState == null) ? null :
			(Long) savedInstanceState.getSerializable("_id");
		actsel = (savedInstanceState == null) ? null :
			(String) savedInstanceState.getSerializable("activity");
		
		
		// The "Activity" extra marks a new schedule of that kind; without it the intent carries
		// the "_id" of an existing row, whose action column supplies the kind.
		if(mRowId == null) {
			Bundle extras = getIntent().getExtras();
			actsel = extras.getString("Activity");
			if(actsel == null) {
				// Bundle.getLong returns 0 when "_id" is missing.
				mRowId = extras.getLong("_id");
				edit = true;
				Cursor schedule = null;
				try{
                schedule = mDbHelper.fetchSchedule(mRowId);
                if(schedule != null) {
                	if (schedule.moveToFirst()) {
                		actsel = schedule.getString(schedule.getColumnIndex("action"));
                	}
				}
				}catch(Exception e){
					
				}
				if (schedule != null) {
        		schedule.close();
                }
			}
		}
		// Closed before the layout work; no cursor from it stays open.
		mDbHelper.close();
		
		// Each branch inflates its own layout and finds that kind's views; the code after the last
		// branch looks up the shared scheduling views by id in whichever layout was set.
		if(actsel.contentEquals("Place Call")){
		setContentView(R.layout.activity_call);
		// Non-block kinds clear blockstring; only Send Email later reuses it, as the subject.
		blockstring = "";
		nr = (TextView) findViewById(R.id.telnr);
		hangup = (SeekBar) findViewById(R.id.hangup);
		callvolume = (SeekBar) findViewById(R.id.callvolume);
		hanguptext = (TextView) findViewById(R.id.hanguptext);
		hidenr = (CheckBox) findViewById(R.id.hidenr);
		onspeaker = (CheckBox) findViewById(R.id.speaker);
		// setcallvolume and callvolume refer to the same seek bar; saveState reads it through
		// setcallvolume.
		setcallvolume = (SeekBar) findViewById(R.id.callvolume);
		
        // Opens the system phone picker; the chosen number arrives in onActivityResult under
        // CONTACTS_RETURN.
        Button contactsbutton = (Button) findViewById(R.id.contacts);
        contactsbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	listacontacte();
                }
            });
        
        // Opens a dialog prefilled with the current number, which lets the user type a number by
        // hand.
        Button changenumber = (Button) findViewById(R.id.changenumber);
        changenumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	showChangeNumber(phnumber);
            }
        });
        
        hangup.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {             
            }

            // Shows the hang-up delay: 0 means never hang up, 1 uses the singular, and 5 reads
            // "Hang up after 5 seconds".
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	Integer pr = progress;
            	if(pr == 0){
        			hanguptext.setText("Don't hang up");            			
            	} else{
            		if(pr == 1) hanguptext.setText("Hang up after 1 second");
            		else hanguptext.setText("Hang up after " + pr.toString() + " seconds");
            	}
            }
        });
        callvolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {             
            }

            // Progress 0 leaves the volume alone, 1 is labeled min, 15 is labeled max and values
            // in between are shown as numbers.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	Integer pr = progress;
            	TextView callvolumetext = (TextView) findViewById(R.id.callvolumetext);
            	if(pr == 0){
            		callvolumetext.setText("Don't change call volume");            			
            	} else{
            		if(pr == 1) callvolumetext.setText("Set call volume to min");
            		else if(pr == 15) callvolumetext.setText("Set call volume to max");
            		else callvolumetext.setText("Set call volume to " + pr.toString());
            	}
            }
        });
		}
		
		if(actsel.contentEquals("Show Dial")){
			setContentView(R.layout.activity_dial);
			blockstring = "";
			nr = (TextView) findViewById(R.id.telnr);
			hidenr = (CheckBox) findViewById(R.id.hidenr);
	        Button contactsbutton = (Button) findViewById(R.id.contacts);
	        contactsbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	listacontacte();
	                }
	            });
	        
	        Button changenumber = (Button) findViewById(R.id.changenumber);
	        changenumber.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	showChangeNumber(phnumber);
	            }
	        });
			
		}
		
		if(actsel.contentEquals("Send SMS")){
			setContentView(R.layout.activity_sms);
			blockstring = "";
			nr = (TextView) findViewById(R.id.telnr);
			
	        message = (EditText) findViewById(R.id.message);
	        msg_lenght = (TextView) findViewById(R.id.msg_lenght);
	        msg_nr = (TextView) findViewById(R.id.msg_nr);
	        notification = (CheckBox) findViewById(R.id.notification);
	        
	        Button contactsbutton = (Button) findViewById(R.id.contacts);
	        contactsbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	listacontacte();
	                }
	          });
	        
	        message.addTextChangedListener(new TextWatcher(){
                // Counts 160-character SMS parts as length / 160 + 1 for non-empty text, so 200
                // characters shows 2 parts and 100 shows 1.
                public void afterTextChanged(Editable r) {
                	Integer lenght = message.getText().toString().length();
                	msg_lenght.setText(lenght.toString());
                	 if(lenght == 0) msg_nr.setText("0");
                	 else{
                		 Integer nr = (lenght / 160) + 1;
                		 msg_nr.setText(nr.toString());
                	 }
                    }


                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }


                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
	        
	        Button changenumber = (Button) findViewById(R.id.changenumber);
	        changenumber.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	showChangeNumber(phnumber);
	            }
	        });
	        	        
		}
		
        // Block Calls keeps its own start and end pickers and a reply message that stays disabled
        // until the reply box is checked.
        if(actsel.contentEquals("Block Calls")){
    		setContentView(R.layout.activity_block);
    		
    		blockend = (TextView) findViewById(R.id.blockend);
    		
    		message = (EditText) findViewById(R.id.blockmessage);
    		message.setEnabled(false);
    		
    		msg_lenght = (TextView) findViewById(R.id.msg_lenght);
	        msg_nr = (TextView) findViewById(R.id.msg_nr);
	        
	        blockmode = (Spinner) findViewById(R.id.blockmode);
    		
	        reply = (CheckBox) findViewById(R.id.reply);
	        reply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Focusability is switched together with the enabled state, so an unchecked
					// box also stops the field from taking focus.
					if(isChecked) {
						message.setEnabled(true);
						message.setFocusableInTouchMode(true);
					}
					else {
						message.setEnabled(false);
						message.setFocusable(false);
					}
				}
			});
	        
	        message.addTextChangedListener(new TextWatcher(){
		        public void afterTextChanged(Editable r) {
		        	Integer lenght = message.getText().toString().length();
		        	msg_lenght.setText(lenght.toString());
		        	 if(lenght == 0) msg_nr.setText("0");
		        	 else{
		        		 Integer nr = (lenght / 160) + 1;
		        		 msg_nr.setText(nr.toString());
		        	 }
		            }

		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		            }

		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        }
		    });
	        
	        // End-time pickers clear startdateselect, so createTime writes endtime and the
	        // blockend label instead of time.
	        Button pickDate2 = (Button) findViewById(R.id.pickDate2);
			pickDate2.setOnClickListener(new View.OnClickListener() {
			    
			public void onClick(View v) {
				startdateselect = false;
			    pickDate();
			}
			});
			
			Button pickTime2 = (Button) findViewById(R.id.pickTime2);
			pickTime2.setOnClickListener(new View.OnClickListener() {
			    
			public void onClick(View v) {
				startdateselect = false;
			    pickTime();
			}
		    });
	        
	        // Before BlockList opens, the first character is rewritten from the spinner, so the
	        // list screen gets the current mode; for example, position 2 turns "A..." into "B...".
	        Button blocklistbutton = (Button) findViewById(R.id.blocklistbutton);
	        blocklistbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	  Intent i = new Intent(getApplicationContext(), BlockList.class);
	                	  if(blockmode.getSelectedItemPosition() == 0) blockstring = "E" + blockstring.substring(1);
	                	  if(blockmode.getSelectedItemPosition() == 1) blockstring = "U" + blockstring.substring(1);
	                	  if(blockmode.getSelectedItemPosition() == 2) blockstring = "B" + blockstring.substring(1);
	                	  if(blockmode.getSelectedItemPosition() == 3) blockstring = "A" + blockstring.substring(1);
	                	  i.putExtra("blocklist", blockstring);
	                      startActivityForResult(i, ACTIVITY_BLOCKLIST);
	                }
	            });
	        
	        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, blockstrings); 
		    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		    blockmode.setAdapter(adapter2); 
		    blockmode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The list button is shown only for the list-based modes at positions 2 and 3;
					// every selection also puts the matching letter into blockstring.
					Button blockbutton = (Button) findViewById(R.id.blocklistbutton);
					if(arg2 > 1) blockbutton.setVisibility(View.VISIBLE);
					else blockbutton.setVisibility(View.GONE);
					if(arg2 == 0) blockstring = "E" + blockstring.substring(1);
					if(arg2 == 1) blockstring = "U" + blockstring.substring(1);
					if(arg2 == 2) blockstring = "B" + blockstring.substring(1);
					if(arg2 == 3) blockstring = "A" + blockstring.substring(1);
				}

				public void onNothingSelected(AdapterView<?> arg0) {	
				}  
		    });
        }
        
        if(actsel.contentEquals("Send Email")){
			setContentView(R.layout.activity_email);
			blockstring = "";
			emailto = (EditText) findViewById(R.id.emailto);
			emailcc = (EditText) findViewById(R.id.emailcc);
			emailbcc = (EditText) findViewById(R.id.emailbcc);
			
	        message = (EditText) findViewById(R.id.message);
	        subject = (EditText) findViewById(R.id.subject);
	        account = (Spinner) findViewById(R.id.account);
	        notification = (CheckBox) findViewById(R.id.notification);
	        
	        // The account list is system accounts of one fixed type, then custom accounts read
	        // from the "Settings" preferences under keys "0", "1" and so on up to
	        // "CustomAccounts", then a final "Custom accounts" entry. For example, 2 system
	        // accounts and 1 custom account give a 4-element array.
	        AccountManager am = AccountManager.get(getBaseContext());
	        Account[] accounts = am.getAccountsByType("com.google");
	        int i = 0;
	        int k = 0;
	        
	        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
	        int customaccounts = settings.getInt("CustomAccounts", 0);
	        
	        String emails[] = new String[accounts.length + customaccounts + 1];
	        for(Account a : accounts) {
	        	emails[i++] = a.name;
	        }
	        while(i < accounts.length + customaccounts) {
	        	String acc = settings.getString(String.valueOf(k++), "");
	        	emails[i++] = acc;
	        }
	        emails[i] = "Custom accounts";

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, emails);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            account.setAdapter(spinnerArrayAdapter);
            account.setSelection(0);
            account.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                	// Choosing the last entry opens CustomAccount; onActivityResult then rebuilds
                	// this list and selects the account that came back.
                	if(account.getItemAtPosition(position).toString().contentEquals("Custom accounts")) {
                		 Intent i = new Intent(getApplicationContext(), CustomAccount.class);
                         startActivityForResult(i, ACTIVITY_CUSTOM_ACCOUNT);
                	}
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
	        
	        // The To, Cc and Bcc pickers pass the current field text and a tag; the EMAIL_RETURN
	        // result uses the tag to choose which field to fill.
	        Button contactsbutton = (Button) findViewById(R.id.contacts);
	        contactsbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	listacontacte2("TO");
	                }
	            });
	        
	        Button cccontactsbutton = (Button) findViewById(R.id.contactscc);
	        cccontactsbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	listacontacte2("CC");
	                }
	            });
	        
	        Button bcccontactsbutton = (Button) findViewById(R.id.contactsbcc);
	        bcccontactsbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	listacontacte2("BCC");
	                }
	            });
	        
	        // Opens the numbering dialog, which rewrites emailopt when its set button is pressed.
	        Button optbutton = (Button) findViewById(R.id.emailopt);
	        optbutton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	startemailopt(emailopt);
	                }
	            });
        }
		
		vf = (ViewFlipper)findViewById(R.id.layoutswitcher);
	    
	    IB1 = (ImageButton) findViewById(R.id.IB1);
	    IB2 = (ImageButton) findViewById(R.id.IB2);
	    IB3 = (ImageButton) findViewById(R.id.IB3);
	    IB4 = (ImageButton) findViewById(R.id.IB4);
	    
	    // Highlights the tab button of the child the flipper starts on, using 0xFF555555 for the
	    // active button and 0xFF333333 for the others.
	    tab = vf.getDisplayedChild();
		if(tab == 0){
	    	IB1.setBackgroundColor(0xFF555555);
	    	IB2.setBackgroundColor(0xFF333333);
	    	IB3.setBackgroundColor(0xFF333333);
	    	IB4.setBackgroundColor(0xFF333333);
	    }
		if(tab == 1){
	    	IB1.setBackgroundColor(0xFF333333);
	    	IB2.setBackgroundColor(0xFF555555);
	    	IB3.setBackgroundColor(0xFF333333);
	    	IB4.setBackgroundColor(0xFF333333);
	    }
		if(tab == 2){
	    	IB1.setBackgroundColor(0xFF333333);
	    	IB2.setBackgroundColor(0xFF333333);
	    	IB3.setBackgroundColor(0xFF555555);
	    	IB4.setBackgroundColor(0xFF333333);
	    }
	    if(tab == 3){	    	
	    	IB1.setBackgroundColor(0xFF333333);
	    	IB2.setBackgroundColor(0xFF333333);
	    	IB3.setBackgroundColor(0xFF333333);
	    	IB4.setBackgroundColor(0xFF555555);
	    }
	    
	    // Moving to a lower index uses showPrevious with the right-to-left pair of animations, and
	    // moving to a higher one uses showNext with the left-to-right pair. Jumps across two tabs
	    // call setDisplayedChild. From tab 3, showNext wraps round to child 0.
	    IB1.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
            	tab = vf.getDisplayedChild();
            	if(tab == 3) {
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.showNext(); 
        		    IB1.setBackgroundColor(0xFF555555);
        	    	IB4.setBackgroundColor(0xFF333333);
                }      
                if(tab == 1){
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.showPrevious(); 
        		    tab = vf.getDisplayedChild();
                    IB1.setBackgroundColor(0xFF555555);
                    IB2.setBackgroundColor(0xFF333333);
                }
                if(tab == 2) {
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.setDisplayedChild(0);
        		    tab = vf.getDisplayedChild();
        		    IB1.setBackgroundColor(0xFF555555);
        	    	IB3.setBackgroundColor(0xFF333333);
                }
            }
        });
	    // Same rules for tab 1: from 0 it steps forward, from 2 it steps back and from 3 it jumps.
	    IB2.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
            	tab = vf.getDisplayedChild();
            	if(tab == 0){
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.showNext();
        		    IB1.setBackgroundColor(0xFF333333);
        		    IB2.setBackgroundColor(0xFF555555);
                }
                if(tab == 2){
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.showPrevious();
        		    tab = vf.getDisplayedChild();
                    IB2.setBackgroundColor(0xFF555555);
                    IB3.setBackgroundColor(0xFF333333);
                }
                if(tab == 3) {
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.setDisplayedChild(1);
        		    tab = vf.getDisplayedChild();
                    IB2.setBackgroundColor(0xFF555555);
                    IB4.setBackgroundColor(0xFF333333);
                }
            }
        });
	    // Tab 2: from 1 it steps forward, from 0 it jumps forward and from 3 it steps back.
	    IB3.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
            	tab = vf.getDisplayedChild();
            	if(tab == 1){
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.showNext();
        		    IB2.setBackgroundColor(0xFF333333);
        		    IB3.setBackgroundColor(0xFF555555);
                }
                if(tab == 0){
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.setDisplayedChild(2);
        		    tab = vf.getDisplayedChild();
        		    IB1.setBackgroundColor(0xFF333333);
        		    IB3.setBackgroundColor(0xFF555555);
                }
                if(tab == 3) {
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.showPrevious();
        		    tab = vf.getDisplayedChild();
                    IB4.setBackgroundColor(0xFF333333);
                    IB3.setBackgroundColor(0xFF555555);
                }
            }
        });
	    // Tab 3: from 0, showPrevious wraps round to the last child; from 1 it jumps and from 2 it
	    // steps forward.
	    IB4.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
            	tab = vf.getDisplayedChild();
            	if(tab == 0){
                	vf.setInAnimation(inFromRightAnimation());
                	vf.setOutAnimation(outToLeftAnimation());
        		    vf.showPrevious();
        		    IB1.setBackgroundColor(0xFF333333);
        		    IB4.setBackgroundColor(0xFF555555);
                }
                if(tab == 1){
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.setDisplayedChild(3);
        		    tab = vf.getDisplayedChild();
                    IB2.setBackgroundColor(0xFF333333);
                    IB4.setBackgroundColor(0xFF555555); 
                }
                if(tab == 2) {
                	vf.setInAnimation(inFromLeftAnimation());
                	vf.setOutAnimation(outToRightAnimation());
        		    vf.showNext();
        		    tab = vf.getDisplayedChild();
                    IB3.setBackgroundColor(0xFF333333);
                    IB4.setBackgroundColor(0xFF555555);             
                }
            }
        });
        
		mDateTime = (TextView) findViewById(R.id.dateDisplay);
		repeat = (SeekBar) findViewById(R.id.repeat);
		repeattext = (TextView) findViewById(R.id.repeattext);
		delaytype = (Spinner) findViewById(R.id.delaytype);
		cdelay1 = (EditText) findViewById(R.id.cdelay1);
		cdelay2 = (EditText) findViewById(R.id.cdelay2);
		cdelaytext1 = (TextView) findViewById(R.id.cdelaytext1);
		cdelaytext2 = (TextView) findViewById(R.id.cdelaytext2);
		alarm = (SeekBar) findViewById(R.id.alarm);
		alarmtext = (TextView) findViewById(R.id.alarmtext);
		customname = (TextView) findViewById(R.id.customname);
		alarmname = (TextView) findViewById(R.id.alarmsound);
		setvibrate = (CheckBox) findViewById(R.id.vibrate);
		
		
    	// Repeat count and custom delay controls start hidden; populateFields shows them for a
    	// stored repeating row.
    	repeat.setVisibility(View.GONE);
		repeattext.setVisibility(View.GONE);
		cdelay1.setVisibility(View.GONE);
		cdelaytext1.setVisibility(View.GONE);
		cdelay2.setVisibility(View.GONE);
		cdelaytext2.setVisibility(View.GONE);
		
	    if(actsel.contentEquals("Block Calls")) dstr = delayStrings2;
	    else dstr = delayStrings;
	    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dstr); 
	    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    delaytype.setAdapter(adapter1); 
	    delaytype.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				// Only position 0 is accepted. Any other choice shows a toast and calls
				// setSelection(0), which runs this listener again with 0 and hides the repeat
				// controls.
				if(arg2 == 0){
					repeat.setVisibility(View.GONE);
					repeattext.setVisibility(View.GONE);
					cdelay1.setVisibility(View.GONE);
					cdelaytext1.setVisibility(View.GONE);
			    	cdelay2.setVisibility(View.GONE);
					cdelaytext2.setVisibility(View.GONE);
				} else{
					Toast.makeText(getBaseContext(), "Repeating activities available only in the full version!", Toast.LENGTH_SHORT).show();
					delaytype.setSelection(0);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}   
	    });
	    
	    
	    // The custom delay fields start at "0", so the save checks parse numbers unless the user
	    // clears them.
	    cdelay1.setText("0");
		cdelay2.setText("0");
    	alarm.setProgress(0);
    	
		
    	// With no stored row, the pickers start from the current date and time.
    	final Calendar c = Calendar.getInstance();  
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mSec = c.get(Calendar.SECOND);
		
		repeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {             
            }

            // Progress 0 reads "Do it 2 times" and 97 reads 99 times; 98 and above read until
            // cancelled, and saveState turns progress into a count of progress + 2.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if(progress < 98) repeattext.setText("Do it " + String.valueOf(progress+2) + " times");
            	else repeattext.setText("Do it until cancelled");
            }
        });
    
		alarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {             
            }

            // The label shows progress + 1 seconds, the same value saveState stores; progress 0
            // means no alarm.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if(progress == 0) alarmtext.setText("No alarm set before activity");
            	else alarmtext.setText("Set alarm " + String.valueOf(progress+1) + " seconds before activity");
            }
        });
		
		Button alarmsound = (Button) findViewById(R.id.alarmsoundbutton);
        alarmsound.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					// Looks for audio on external storage first and uses internal storage when
					// that query fails or has no rows. AlarmList opens only when some row exists;
					// otherwise an error dialog explains why.
					ContentResolver contentResolver = getContentResolver();
					Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					Cursor crs = null;
					try{
					 crs = contentResolver.query(uri, null, null, null, null); 
					}catch(Exception e){
						
					}
					if(crs == null) {
					uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
					crs = null;
					try{crs = contentResolver.query(uri, null, null, null, null);
					}catch(Exception e){
					}
					 if(crs == null) {
						 mediaerror("Error loading media!");
					 }else{
						if(!crs.moveToFirst()) {
							mediaerror("No alarm sounds found!");
						}else{
							Intent i = new Intent(getApplicationContext(), AlarmList.class);
		                    startActivityForResult(i, ACTIVITY_SET_RINGTONE);
						}
					 }
					}	
					else{
					if(!crs.moveToFirst()) {
						uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
						// The empty external cursor is closed before the variable is reused for
						// the internal query, so the close at the end only handles the last
						// cursor.
						crs.close();
						crs = null;
						try{crs = contentResolver.query(uri, null, null, null, null);
						}catch(Exception e){
						}
						if(crs == null) {
							 mediaerror("Error loading media!");
						 }else{
							if(!crs.moveToFirst()) {
								mediaerror("No alarm sounds found!");
							}else{
								Intent i = new Intent(getApplicationContext(), AlarmList.class);
			                    startActivityForResult(i, ACTIVITY_SET_RINGTONE);
							}
						 }
					}else{
						Intent i = new Intent(getApplicationContext(), AlarmList.class);
	                    startActivityForResult(i, ACTIVITY_SET_RINGTONE);
					}
					}			
					if(crs != null) crs.close();
                }
            });
		
		Button pickDate = (Button) findViewById(R.id.pickDate);
		pickDate.setOnClickListener(new View.OnClickListener() {
		    
			public void onClick(View v) {
				startdateselect = true;
			    pickDate();
			}
		});
		
		Button pickTime = (Button) findViewById(R.id.pickTime);
		pickTime.setOnClickListener(new View.OnClickListener() {
		    
			public void onClick(View v) {
				startdateselect = true;
			    pickTime();
			}
		});
		
		Button nextMinute = (Button) findViewById(R.id.nextMinute);
		nextMinute.setOnClickListener(new View.OnClickListener() {
		    
			public void onClick(View v) {
				// Formats now + 60 seconds and parses the text back, so time holds exactly what
				// the label shows. For example, 12:00:30.750 becomes the label 12:01:30 and
				// 12:01:30.000 in time.
				long now = System.currentTimeMillis()+60*1000;
				mDateTime.setText(sdf.format(now));
				String str = mDateTime.getText().toString();
				try {
					time = sdf.parse(str).getTime();
				}catch(Exception e){
					final Calendar c = Calendar.getInstance();
					time = c.getTimeInMillis();
				}
			}
		});
		 
		// Leaves without saving and without setting a result.
		Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        
        Button customnamebutton = (Button) findViewById(R.id.customnamebutton);
        customnamebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              pickName();
            }
        });
        
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	if(actsel.contentEquals("Block Calls")) {
            		// Block Calls needs both times chosen and the start before the end; a checked
            		// reply box also needs a message.
            		if(mDateTime.getText().toString().contentEquals("Start time not set") || blockend.getText().toString().contentEquals("End time not set") || time >= endtime) {
            			wronglenght();
            		}else{
            			if(reply.isChecked() && message.getText().length() == 0) nomessage();
                        else {
            			saveState();
                        setResult(RESULT_OK);                        
                        finish();
                        }
            		}
            	}else if(actsel.contentEquals("Send Email")) {
            		String isadress = null;
            		try{
            		isadress = emailto.getText().toString();
            		}catch(Exception e){
            			
            		}
            		// An email address must be non-empty and contain '@'; a custom repeat
            		// (position 8) needs a delay of at least 5 seconds.
            		if(isadress == null || isadress.contentEquals("No adress set") || isadress.contentEquals("") || isadress.indexOf("@") == -1) wrongadrr();
            		else{
            		  if(mDateTime.getText().toString().contentEquals("No time set")) wrongtime();
                      else{
                    	  Integer dly = 0;
                    	  try{
                    	  dly = Integer.parseInt(cdelay1.getText().toString()) * 60 + Integer.parseInt(cdelay2.getText().toString());
                    	  }catch(NumberFormatException e){dly = 0;}
                    	  if(delaytype.getSelectedItemId() == 8 && dly < 5) wrongdly();
                    	  else{
                          if(message.getText().length() == 0) nomessage();
              			else {
                            saveState();
                            setResult(RESULT_OK);                        
                            finish();
                            }
                      }
                      }
            		} 
            	}else{
            		 String isnumber = null;
            		 try{
            		 isnumber = nr.getText().toString();
            		 }catch(Exception e){
            			 
            		 }
            		 // Calls, dial and SMS need a number and a time; a custom repeat needs a
            		 // non-zero delay, and SMS also needs message text.
            		 if(isnumber == null || isnumber.contentEquals("No number set") || isnumber.contentEquals("")) {
                        wrongnr();
            		 }
            		else{
                       if(mDateTime.getText().toString().contentEquals("No time set")) wrongtime();
                       else{
                    	   Integer dly = 0;
                      	  try{
                      	  dly = Integer.parseInt(cdelay1.getText().toString()) * 60 + Integer.parseInt(cdelay2.getText().toString());
                      	  }catch(NumberFormatException e){dly = 0;}
                      	  if(delaytype.getSelectedItemId() == 8 && dly == 0) wrongdly();
                      	  else{
                           if(actsel.contentEquals("Send SMS") && message.getText().length() == 0) nomessage();
                           else {
                           saveState();
                           setResult(RESULT_OK);                        
                           finish();
                           }
                      }
                        }
            		 }
            	}
            }
        });
         
        // Runs last so every view and listener it fills or triggers already exists.
        populateFields(actsel);
	}
	
	/**
	 * Position of the last ACTION_DOWN, kept until the matching ACTION_UP to work out the swipe
	 * direction.
	 */
	private float oldTouchValueX;
	private float oldTouchValueY;
	
	/**
	 * Turns a horizontal swipe on parts of the screen that no child view handles into a tab
	 * change, then highlights the new tab's button. The event is never consumed.
	 */
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
		switch (touchevent.getAction())
		{
		case MotionEvent.ACTION_DOWN:	
		{
			oldTouchValueX = touchevent.getX();  
			oldTouchValueY = touchevent.getY();  	
			break;                                                          
		}
		case MotionEvent.ACTION_UP: 
		{
            float diffX = touchevent.getX() - oldTouchValueX;
            float diffY = touchevent.getY() - oldTouchValueY;
            if(diffX < 0) diffX = diffX * -1;
            if(diffY < 0) diffY = diffY * -1;
            // Counts as a swipe only when horizontal travel is larger than vertical travel.
            boolean valid = false;
            if(diffX > diffY) valid = true;
            // A finger moving right shows the next child. For example, down at (100,200) and up at
            // (300,220) gives dx 200 > dy 20, so the view goes forward one tab and wraps from 3 to
            // 0.
            if (oldTouchValueX < touchevent.getX() && valid) {
            	vf.setInAnimation(inFromLeftAnimation());
            	vf.setOutAnimation(outToRightAnimation());
    		    vf.showNext();
    		    tab = vf.getDisplayedChild();
    		    if(tab == 0){
    		    	IB1.setBackgroundColor(0xFF555555);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 1){
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF555555);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 2){
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF555555);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 3){	    	
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF555555);
    		    }
     }
            // A finger moving left shows the previous child and wraps from 0 to 3.
            if (oldTouchValueX > touchevent.getX() && valid) {
            	vf.setInAnimation(inFromRightAnimation());
            	vf.setOutAnimation(outToLeftAnimation());
    		    vf.showPrevious();
    		    tab = vf.getDisplayedChild();
    		    if(tab == 0){
    		    	IB1.setBackgroundColor(0xFF555555);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 1){
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF555555);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 2){
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF555555);
    		    	IB4.setBackgroundColor(0xFF333333);
    		    }
    		    if(tab == 3){	    	
    		    	IB1.setBackgroundColor(0xFF333333);
    		    	IB2.setBackgroundColor(0xFF333333);
    		    	IB3.setBackgroundColor(0xFF333333);
    		    	IB4.setBackgroundColor(0xFF555555);
    		    }
            }
        }	
		}
		return false;
		
	}
	
	// created for the animation
	public static Animation inFromRightAnimation() {
		// Starts one parent width to the right (+1.0) and slides to its resting place in 350 ms,
		// speeding up; used with outToLeftAnimation when moving back a tab.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(350);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	// for the animation
	public static Animation outToLeftAnimation() {
		// Slides the outgoing child from its place to one parent width to the left, with the same
		// timing as the incoming animation.
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(350);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

    //  static for the animation
	public static Animation inFromLeftAnimation() {
		// Starts one parent width to the left and slides in; used with outToRightAnimation for
		// showNext.
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	// created for the animation
	public static Animation outToRightAnimation() {
		// Moves the outgoing child one parent width to the right while the new one enters from the
		// left.
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(350);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	/**
	 * For an existing row, copies every stored column into the views and fields: the start time,
	 * vibrate, alarm sound, kind-specific values, repeat settings, alarm lead time and custom
	 * name. It does nothing when mRowId is null. The cursor and the database are closed at the
	 * end.
	 */
	private void populateFields(String act) {
		if (mRowId != null) {
			mDbHelper.open();
		    Cursor schedule = null;
		    Boolean valid = false;
		    try{
		     schedule = mDbHelper.fetchSchedule(mRowId);
		      if(schedule != null) {
		    	if (schedule.moveToFirst()) {
		    		valid = true;
		    	}
		      }
			}catch(Exception e){
				valid = false;
			}
		     if(valid) {
		    	mDateTime.setText("");
		    	// The stored datetime is epoch milliseconds; it sets time and the picker fields
		    	// and is shown through sdf.
		    	Long dtms = schedule.getLong(schedule.getColumnIndex("datetime"));
		    	
		    	
		    	Integer vibr = schedule.getInt(schedule.getColumnIndex("vibrate"));
				if(vibr == 1) setvibrate.setChecked(true);
				else setvibrate.setChecked(false);
		    	
				Date dt = new Date();
				dt.setTime(dtms);
				time = dt.getTime();
		    	// Date.getYear counts from 1900 and getMonth is zero-based, so a stored March 2013
		    	// gives mYear 2013 and mMonth 2.
		    	mYear = dt.getYear()+1900;
				mMonth = dt.getMonth();
				mDay = dt.getDate();
				mHour = dt.getHours();
				mMinute = dt.getMinutes();
				mSec = dt.getSeconds();
				mDateTime.setText(sdf.format(dt));
				
				alarmURI = schedule.getString(schedule.getColumnIndex("alarmuri"));
				// An empty URI means no sound; a URI naming neither the external nor the internal
				// table is cleared.
				if(alarmURI.contentEquals("")) alarmname.setText("No alarm sound set");
				else{
					ContentResolver contentResolver = getContentResolver();
					Uri uri = null;
					Boolean found = false;
					boolean external = false;
					Boolean validalarm = false;
					if(alarmURI.contains("external"))  {
						uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						external = true;
						validalarm = true;
					}else{
						if(alarmURI.contains("internal")) {
							uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
							external = false;
							validalarm = true;
						}else{
							validalarm=false;
							alarmURI = "";
							alarmname.setText("No alarm sound set");
						}
					}
					 if(validalarm){
					Cursor crs = contentResolver.query(uri, null, null, null, null); 
					if(crs == null) found = false; 
					else{
					if(crs.moveToFirst()) {
					  int titleColumn = crs.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TITLE);
					  int idColumn = crs.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID);
					  // Rebuilds each row's content URI from its _ID and compares it with
					  // alarmURI, ignoring case; the loop stops at the first match and shows that
					  // title. With no match the label says none is set.
					  do {
					        long thisId = crs.getLong(idColumn);
					        Uri contentUri = null;
					        if(external) contentUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, thisId);
					        else contentUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, thisId);
					        if(alarmURI.equalsIgnoreCase(contentUri.toString())) {
					         found = true;
					         alarmname.setText(crs.getString(titleColumn));
					        }
					   } while(crs.moveToNext() && !found);
					  if(!found) alarmname.setText("No alarm sound set");
					}else found = false;
					}
					if(crs != null) {
						 crs.close();
					}
					 }	
				}
				
				if(act.contentEquals("Place Call")){
				nr.setText("");
				nr.setText(schedule.getString(schedule.getColumnIndex("phnumber")));
				phnumber = schedule.getString(schedule.getColumnIndex("phnumber"));
				
				// The hang-up column is parsed from a string; the label is then rebuilt because
				// the text is set here directly.
				hangup.setProgress(Integer.parseInt(schedule.getString(schedule.getColumnIndex("hangup"))));
				if(hangup.getProgress() == 0){
        			hanguptext.setText("Don't hang up");            			
            	} else{
            		if(hangup.getProgress() == 1) hanguptext.setText("Hang up after 1 second");
            		else hanguptext.setText("Hang up after " + hangup.getProgress() + " seconds");
            	}
				
				Integer hidnr = schedule.getInt(schedule.getColumnIndex("hidenr"));
				if(hidnr == 1) hidenr.setChecked(true);
				else hidenr.setChecked(false);
				
				Integer speaker = schedule.getInt(schedule.getColumnIndex("speaker"));
				if(speaker == 1) onspeaker.setChecked(true);
				else onspeaker.setChecked(false);
				
				setcallvolume.setProgress(schedule.getInt(schedule.getColumnIndex("callvolume")));
				TextView callvolumetext = (TextView) findViewById(R.id.callvolumetext);
            	if(setcallvolume.getProgress() == 0){
            		callvolumetext.setText("Don't change call volume");            			
            	} else{
            		if(setcallvolume.getProgress() == 1) callvolumetext.setText("Set call volume to min");
            		else if(setcallvolume.getProgress() == 15) callvolumetext.setText("Set call volume to max");
            		else{
            			Integer pr = setcallvolume.getProgress();
            			callvolumetext.setText("Set call volume to " + pr.toString());
            		}
            	}
				}
				
				if(act.contentEquals("Show Dial")){
					nr.setText("");
					nr.setText(schedule.getString(schedule.getColumnIndex("phnumber")));
					phnumber = schedule.getString(schedule.getColumnIndex("phnumber"));
					
					Integer hidnr = schedule.getInt(schedule.getColumnIndex("hidenr"));
					if(hidnr == 1) hidenr.setChecked(true);
					else hidenr.setChecked(false);
				}
				
				if(act.contentEquals("Send SMS")){
					nr.setText("");
					nr.setText(schedule.getString(schedule.getColumnIndex("phnumber")));
					phnumber = schedule.getString(schedule.getColumnIndex("phnumber"));
					
					message.setText("");
					message.setText(schedule.getString(schedule.getColumnIndex("sms")));
					Integer re = schedule.getInt(schedule.getColumnIndex("reply")); 
					if(re == 1) notification.setChecked(true);	
					else notification.setChecked(false);
				}
				
				if(act.contentEquals("Send Email")){
				
					emailto.setText("");
					phnumber = schedule.getString(schedule.getColumnIndex("phnumber"));
					emailopt = schedule.getString(schedule.getColumnIndex("emailopt"));
					String dbemailcc = schedule.getString(schedule.getColumnIndex("emailcc"));
					
					if(phnumber.contains(":")) {
						String account_email = phnumber.substring(phnumber.indexOf(":") + 1);
						Integer i = 0;
						while(i < account.getCount() && !account.getItemAtPosition(i).toString().equalsIgnoreCase(account_email)) i++;
						account.setSelection(i);
						
						phnumber = phnumber.substring(0, phnumber.indexOf(":"));
					}
					// Cc and Bcc are stored together as "cc:bcc" and split at the first colon;
					// with no colon both fields stay empty.
					if(dbemailcc.contains(":")) {
						emailcc.setText(dbemailcc.substring(0, dbemailcc.indexOf(":")));
						emailbcc.setText(dbemailcc.substring(dbemailcc.indexOf(":") + 1));
					}
					
					emailto.setText(phnumber);
					
					message.setText("");
					message.setText(schedule.getString(schedule.getColumnIndex("sms")));
					
					// The email subject is stored in the block column.
					blockstring = schedule.getString(schedule.getColumnIndex("block"));
					subject.setText(blockstring);
					
					Integer re = schedule.getInt(schedule.getColumnIndex("reply")); 
					if(re == 1) notification.setChecked(true);	
					else notification.setChecked(false);
				}
				
				if(act.contentEquals("Block Calls")){
					blockstring = schedule.getString(schedule.getColumnIndex("block"));
					// Each check scans the whole stored string, and the last one that matches sets
					// the mode.
					if(blockstring.contains("E")) blockmode.setSelection(0);
					if(blockstring.contains("U")) blockmode.setSelection(1);
					if(blockstring.contains("B")) blockmode.setSelection(2);
					if(blockstring.contains("A")) blockmode.setSelection(3);

					message.setText(schedule.getString(schedule.getColumnIndex("sms")));
					// The block end time is stored in the lenght column as epoch milliseconds and
					// goes into endtime and its label.
					dt.setTime(schedule.getLong(schedule.getColumnIndex("lenght")));
					blockend.setText(sdf.format(dt));
					endtime = dt.getTime();
					Integer re = schedule.getInt(schedule.getColumnIndex("reply"));                
					if(re == 1) reply.setChecked(true);
					else reply.setChecked(false);
				}

				alarm.setProgress(1);
				
				Integer rep = schedule.getInt(schedule.getColumnIndex("repeat"));
				// The delay column is in milliseconds: 150000 becomes 150 seconds, shown as 2
				// minutes and 30 seconds.
				Integer delay = Integer.parseInt(schedule.getString(schedule.getColumnIndex("delay")))/1000;
				Integer delaymin = delay / 60;
				Integer delaysec = delay - (delaymin * 60);
				
				
				cdelay1.setText(delaymin.toString());
				cdelay2.setText(delaysec.toString());
				// Repeat 0 means a one-off and hides the repeat controls. A value above 7 is shown
				// as the custom entry with its delay fields, and any other value is used as the
				// spinner position. Repeating rows show the count as until cancelled.
				if(rep == 0 ){
					repeattext.setVisibility(View.GONE);
					repeat.setVisibility(View.GONE);
					repeat.setProgress(0);
					repeattext.setText("Do it 2 times");
				}else{
				repeattext.setVisibility(View.VISIBLE);
		    	repeat.setVisibility(View.VISIBLE);
				if(rep > 7){
                    	delaytype.setSelection(8);
                        cdelay1.setVisibility(View.VISIBLE);
                    	cdelaytext1.setVisibility(View.VISIBLE);
                    	cdelay2.setVisibility(View.VISIBLE);
                    	cdelaytext2.setVisibility(View.VISIBLE);
				}
				else delaytype.setSelection(Integer.parseInt(schedule.getString(schedule.getColumnIndex("repeat"))));
				repeat.setProgress(98);
				repeattext.setText("Do it until cancelled");
				}
				
				// Stored alarm values are progress + 1, so 1 becomes progress 0 and the "no alarm"
				// text.
				alarm.setProgress(Integer.parseInt(schedule.getString(schedule.getColumnIndex("alarm")))-1);
				if(alarm.getProgress() == 0) alarmtext.setText("No alarm set before activity");
            	else alarmtext.setText("Set alarm " + schedule.getString(schedule.getColumnIndex("alarm")) + " seconds before activity");
				
				// An empty stored name is shown as "Not set", which saveState turns back into "".
				customnamestring = schedule.getString(schedule.getColumnIndex("name"));
				if(customnamestring.contentEquals("")) customname.setText("Not set");
				else customname.setText(customnamestring);
		     }
	        if (schedule != null) {
	        		schedule.close();
	        }
	        mDbHelper.close();
		}
	}
	
    /**
     * Keeps the row id and action kind, so onCreate can restore them without the intent or a
     * database lookup.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("_id", mRowId);
		outState.putSerializable("activity", actsel);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Rebuilds sdf from the current system settings with the same rules as onCreate, so formats
     * changed while paused take effect.
     */
    @Override
	protected void onResume() {
		super.onResume();
		Boolean validdf = true;
		String dfv="";
		String tfv="";
		try{
		dfv = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT); 
		tfv = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24 );  
		} catch(Exception e){
		 validdf = false;
		}
		if(validdf && dfv != null && dfv.length() > 1){
			if(tfv != null){
			if(tfv.contentEquals("24")) dfv = dfv + " HH:mm:ss";
		    else dfv = dfv + " hh:mm:ss aa";
			}else dfv = dfv + " HH:mm:ss";
		}else{
		if(tfv != null){
			if(tfv.contentEquals("24")) dfv = "dd-MM-yyyy HH:mm:ss";
		    else dfv = "dd-MM-yyyy hh:mm:ss aa";
			}else dfv = "dd-MM-yyyy HH:mm:ss";
		}
		
		try{
		sdf = new SimpleDateFormat(dfv);
		}catch(Exception e){
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		}
	}
	
	/**
	 * Gathers everything from the views and shared fields and writes it. An unchanged one-off
	 * non-SMS schedule is inserted, or updated in place when it already exists. SMS text is saved
	 * as one row per 160-character part. A repeating schedule has its old row deleted and one row
	 * written per run (and per SMS part), with mRowId left as the last new id.
	 */
	private void saveState() {
		mDbHelper.open();
		
		// Works out the action kind again from the intent or the stored row, the same way onCreate
		// does, so act below matches the row being saved.
		if(mRowId == null) {
			Bundle extras = getIntent().getExtras();
			actsel = extras.getString("Activity");
			if(actsel == null) {
				mRowId = extras.getLong("_id");
				Cursor schedule = null;
				try{
                schedule = mDbHelper.fetchSchedule(mRowId);
                if(schedule != null) {
                	if (schedule.moveToFirst()) {
                		actsel = schedule.getString(schedule.getColumnIndex("action"));
                	}
				}
				}catch(Exception e){
					
				}
				if (schedule != null) {
        		schedule.close();
                }
			}
		}else{
			Cursor schedule = null;
			try{
            schedule = mDbHelper.fetchSchedule(mRowId);
            if(schedule != null) {
            	if (schedule.moveToFirst()) {
            		actsel = schedule.getString(schedule.getColumnIndex("action"));
            	}
			}
			}catch(Exception e){
				
			}
			if (schedule != null) {
    		schedule.close();
            }
		}
		
        // Shared views are looked up again by id in the current layout before their values are
        // read.
        mDateTime = (TextView) findViewById(R.id.dateDisplay);
		repeat = (SeekBar) findViewById(R.id.repeat);
		cdelay1 = (EditText) findViewById(R.id.cdelay1);
		cdelay2 = (EditText) findViewById(R.id.cdelay2);
		alarm = (SeekBar) findViewById(R.id.alarm);
		customname = (TextView) findViewById(R.id.customname);
		setvibrate = (CheckBox) findViewById(R.id.vibrate);
        
		String phnr = "";
		
    	String dtstr = mDateTime.getText().toString();
    	Long dtms;
    	
    	// Parses the start label back to milliseconds; text that does not parse, such as a "not
    	// set" message, is saved as the current time.
    	try {
			dtms = sdf.parse(dtstr).getTime();
		}catch(Exception e){
			final Calendar c = Calendar.getInstance();
			dtms = c.getTimeInMillis();
		}
    	
    	Integer rep = 1;
		Integer dly = 0;
		Integer hngup = 0;
		Long lenght_nr = 0L;
		Integer alrm = 1;
		Integer rply = 0;
		Integer speaker = 0;
		Integer callvolume = 0;
		Boolean hdnr = false;
		String act = actsel;
		String SMS = "";
		Integer vibrate = 0;
		
		String dbemailcc = "";
		String dbemailopt = "";
		
		// Vibrate and the other flags are stored as 0 or 1.
		if(setvibrate.isChecked()) vibrate = 1;
		
		// The "Not set" placeholder and an empty label are both stored as "".
		customnamestring = customname.getText().toString();
		if(customnamestring.contentEquals("Not set") || customnamestring.contentEquals("")) customnamestring = "";
			
		if(act.contentEquals("Place Call")){
			nr = (TextView) findViewById(R.id.telnr);
			phnr = nr.getText().toString();
			hangup = (SeekBar) findViewById(R.id.hangup);
			hidenr = (CheckBox) findViewById(R.id.hidenr);
			try{
		    hngup = hangup.getProgress();
			}catch (NumberFormatException e) {
				hngup = 0;
		    }
			hdnr = hidenr.isChecked();
			rply = 0;
			onspeaker = (CheckBox) findViewById(R.id.speaker);
			if(onspeaker.isChecked()) speaker = 1;
			setcallvolume = (SeekBar) findViewById(R.id.callvolume);
			callvolume = setcallvolume.getProgress();
		}

				
		if(act.contentEquals("Show Dial")){
			nr = (TextView) findViewById(R.id.telnr);
			phnr = nr.getText().toString();
			hidenr = (CheckBox) findViewById(R.id.hidenr);
			hdnr = hidenr.isChecked();
		}
			
		if(act.contentEquals("Send SMS")){
			nr = (TextView) findViewById(R.id.telnr);
			phnr = nr.getText().toString();
			message = (EditText) findViewById(R.id.message);
			SMS = message.getText().toString();
			notification = (CheckBox) findViewById(R.id.notification);
			if(notification.isChecked()) rply = 1;
			else rply = 0;
		}
		
		if(act.contentEquals("Send Email")){
			nr = (TextView) findViewById(R.id.telnr);
			
			emailto = (EditText) findViewById(R.id.emailto);
			emailcc = (EditText) findViewById(R.id.emailcc);
			emailbcc = (EditText) findViewById(R.id.emailbcc);
			dbemailcc = emailcc.getText().toString() + ":" + emailbcc.getText().toString();
			// Numbering options are only stored once the options dialog has filled emailopt.
			if(emailopt.length() > 0) dbemailopt = emailopt;
			
			phnr = emailto.getText().toString();
			message = (EditText) findViewById(R.id.message);
			subject = (EditText) findViewById(R.id.subject);
			account = (Spinner) findViewById(R.id.account);
			phnr = phnr + ":"  + account.getSelectedItem().toString();
			SMS = message.getText().toString();
			blockstring = subject.getText().toString();
			notification = (CheckBox) findViewById(R.id.notification);
			if(notification.isChecked()) rply = 1;
			else rply = 0;
		}
			
		// A block end that does not parse is stored as the current time.
		if(act.contentEquals("Block Calls")){
		message = (EditText) findViewById(R.id.blockmessage);
		blockend = (TextView) findViewById(R.id.blockend);
		reply = (CheckBox) findViewById(R.id.reply);
		try{
		lenght_nr = sdf.parse(blockend.getText().toString()).getTime();
		}catch(Exception e){
		final Calendar c = Calendar.getInstance();
		lenght_nr = c.getTimeInMillis();
		}
		
		SMS = message.getText().toString();
		if(reply.isChecked()) rply = 1;
		else rply = 0;
		}
		
		try{
		// Count of runs from the seek bar, progress + 2, so progress 98 gives 100; position 0 of
		// the repeat spinner forces a single run.
		rep = repeat.getProgress() + 2;
		}catch (NumberFormatException e) {
			rep = 1;
	    }
		if(delaytype.getSelectedItemId() == 0) rep = 1;
		// Delay in seconds per spinner position. For the non-block list, 1 is 60, 2 is 1800, 3 is
		// 3600, 4 and 5 are 86400 and 6 is 604800. Block Calls reads positions 1 and 2 (day and
		// workday) as 86400, 3 (week) as 604800 and 4 (month) as 86400.
		if(delaytype.getSelectedItemId() == 1) {
			if(act.contentEquals("Block Calls")) dly = 86400;
			else dly = 60;
		}
		if(delaytype.getSelectedItemId() == 2) {
			if(act.contentEquals("Block Calls")) dly = 86400;
			else dly = 1800;
		}
		if(delaytype.getSelectedItemId() == 3) {
			if(act.contentEquals("Block Calls")) dly = 604800;
			else dly = 3600;
		}
		if(delaytype.getSelectedItemId() == 4) dly = 86400;
		if(delaytype.getSelectedItemId() == 5) dly = 86400;
		if(delaytype.getSelectedItemId() == 6) dly = 604800;
		// Monthly runs get delay 0 and are spaced by calendar month arithmetic in the loops below.
		if(delaytype.getSelectedItemId() == 7) dly = 0;
		// A custom delay is minutes * 60 + seconds; a field that does not parse falls back to
		// delay 0 and a single run.
		if(delaytype.getSelectedItemId() == 8) {
			try{
			 dly = Integer.parseInt(cdelay1.getText().toString()) * 60 + Integer.parseInt(cdelay2.getText().toString());
			} catch (NumberFormatException e) {
				dly = 0;
		        rep = 1;
		    }
		}
			
		try{
		// Alarm lead time in seconds, stored as progress + 1.
		alrm = alarm.getProgress() + 1;
		}catch (NumberFormatException e) {
			alrm = 0;
	    }
		Integer active = 0;
		
		// Splits the SMS text into 160-character parts in msgs, with i ending as the number of
		// parts. For example, 350 characters give parts of 160, 160 and 30 and i = 3, while 100
		// characters give one part and i = 1.
		if(act.contentEquals("Send SMS")){
			Integer i = 0;			
			java.util.ArrayList<String> msgs = new java.util.ArrayList<String>();
			msgs.clear();
			do{
				if(SMS.length() <= 160) msgs.add(SMS);	
				else{
					msgs.add(SMS.substring(0, 160));
					SMS = SMS.substring(160);
					
					if(SMS.length() <= 160) {
						msgs.add(SMS);
						i++;
					}
				}	
				i++;
			}while(SMS.length() > 160);

		// A single run or until-cancelled deletes any existing row and inserts one row per part.
		// The fifth argument is the spinner position, or the delay in milliseconds for the custom
		// entry.
		if(rep == 1 || rep == 100){
			if(mRowId != null) {
				mDbHelper.deleteSchedule(mRowId);
			}
			for(int j = 0 ; j < i ; j++){
				long id;
				// Parts are spaced 2000 + alrm * 1000 ms apart; with alrm 1, three parts go at T,
				// T+3000 and T+6000.
				if(delaytype.getSelectedItemId() == 8) id = mDbHelper.createSchedule(active, act, phnr, dtms + (2000+alrm*1000) * j, (dly * 1000), (dly * 1000), hngup, alrm, hdnr, msgs.get(j), "", "", 0L, rply, customnamestring, "", callvolume, speaker, alarmURI, vibrate);
				else id = mDbHelper.createSchedule(active, act, phnr, dtms + (2000+alrm*1000) * j, (int)delaytype.getSelectedItemId(), (dly * 1000), hngup, alrm, hdnr, msgs.get(j), "", "", 0L, rply, customnamestring, "", callvolume, speaker, alarmURI, vibrate);
				if(id > 0) mRowId = id;
			}
	    } else{
			// For a repeat count, every run gets its own row per part, each stored with 0 as the
			// fifth argument.
			if(mRowId != null) mDbHelper.deleteSchedule(mRowId);
			long dlly = dly * 1000;
			// Starting one delay early lets the first step land exactly on dtms; for example, a
			// 3600 s delay gives T, T+3600000, T+7200000 and so on.
			long when = dtms - dlly;
			for(int j = 1; j <= rep; j++) {
				// For monthly runs after the first, the same day and time move to the next month,
				// and December rolls into January of the next year.
				if(delaytype.getSelectedItemId() == 7 && j > 1){
					Date dd = new Date(when);
					int mnth = dd.getMonth();
					if((mnth + 1) > 11) {
			    		dd.setYear(dd.getYear() + 1);
			    		dd.setMonth(0);
					}else{
			    		dd.setMonth((mnth+1));
					}	
					when = dd.getTime();
			    }
				else when = when + dlly;
				
				// For the workday repeat, a run on Saturday (getDay 6) moves two days ahead and
				// one on Sunday (0) moves one; the shift stays in when, so a Friday start gives
				// Fri, Mon, Tue.
				if(delaytype.getSelectedItemId() == 5) {
					int wd = new Date(when).getDay();
					if(wd == 6) when = when + 2 * 86400 * 1000;
					if(wd == 0) when = when + 86400 * 1000;
			    }
				for(int k=0; k < i ; k++){
					long idy = mDbHelper.createSchedule(active, act, phnr, when + (2000+alrm*1000) * (k), 0, (dly * 1000), hngup, alrm, hdnr, msgs.get(k), "", "", 0L, rply, customnamestring, "", callvolume, speaker, alarmURI, vibrate);
					if(idy > 0) mRowId = idy;
				}
			}
	    }
		}else{
		// A single run or until-cancelled inserts a new row, or updates the existing row in place,
		// using the same fifth-argument rule as the SMS path.
		if(rep == 1 || rep == 100 ){
			if(mRowId == null) {
				long id;
				if(delaytype.getSelectedItemId() == 8) id = mDbHelper.createSchedule(active, act, phnr, dtms, (dly * 1000), (dly * 1000), hngup, alrm, hdnr, SMS, dbemailcc, dbemailopt, lenght_nr, rply, customnamestring, blockstring, callvolume, speaker, alarmURI, vibrate);
				else id = mDbHelper.createSchedule(active, act, phnr, dtms, (int)delaytype.getSelectedItemId(), (dly * 1000), hngup, alrm, hdnr, SMS, dbemailcc, dbemailopt, lenght_nr, rply, customnamestring, blockstring, callvolume, speaker, alarmURI, vibrate);
				if(id > 0) mRowId = id;
			}
			else{
				if(delaytype.getSelectedItemId() == 8) mDbHelper.updateSchedule(mRowId, act, phnr, dtms, (dly * 1000), (dly * 1000), hngup, alrm, hdnr, 0, SMS, dbemailcc, dbemailopt, lenght_nr, rply, customnamestring, blockstring, callvolume, speaker, alarmURI, vibrate, 0);
				else mDbHelper.updateSchedule(mRowId, act, phnr, dtms, (int)delaytype.getSelectedItemId(), (dly * 1000), hngup, alrm, hdnr, 0, SMS, dbemailcc, dbemailopt, lenght_nr, rply, customnamestring, blockstring, callvolume, speaker, alarmURI, vibrate, 0);
			}
	    } else{
			// Repeat counts delete the existing row and write one row per run.
			if(mRowId != null) {
				mDbHelper.deleteSchedule(mRowId);
			}
			long dlly = dly * 1000;
			long when = dtms - dlly;
			// The block end time steps in parallel with the start, so every blocking window keeps
			// its length.
			long whene = lenght_nr - dlly;
			String incnr = "";
			String emailsubjinc = "";
			String newemailopt = "";
			for(int i = 1; i <= rep; i++) {
				// Monthly stepping applies to the non-block monthly entry (7) and to the Block
				// Calls monthly entry (4); the first run always takes the plain delay step.
				if(((act.contentEquals("Block Calls") && (delaytype.getSelectedItemId() == 4)) || (delaytype.getSelectedItemId() == 7)) && i > 1){
					Date dd = new Date(when);
					int mnth = dd.getMonth();
					if((mnth + 1) > 11) {
			    		dd.setYear(dd.getYear() + 1);
			    		dd.setMonth(0);
					}else{
			    		dd.setMonth((mnth+1));
					}
					// For Block Calls the end date moves ahead one month as well, after the start
					// has already been advanced.
					if(act.contentEquals("Block Calls")) {
					 dd = new Date(whene);
					 mnth = dd.getMonth();
					
					 if((mnth + 1) > 11) {
				    		dd.setYear(dd.getYear() + 1);
				    		dd.setMonth(0);
					 }else{
				    		dd.setMonth((mnth+1));
					 }
					 whene = dd.getTime();
					}
                    when = dd.getTime();
			    }else {
			     if(act.contentEquals("Block Calls")) whene = whene + dlly;
			     when = when + dlly;
			    }
				
				// Weekend skipping applies to the non-block workday entry (5) and to the Block
				// Calls workday entry (2), and the block end is shifted the same way.
				if((act.contentEquals("Block Calls") && (delaytype.getSelectedItemId() == 2)) || (delaytype.getSelectedItemId() == 5)) {
					int wd = new Date(when).getDay();
					if(wd == 6) when = when + 2 * 86400 * 1000;
					if(wd == 0) when = when + 86400 * 1000;
				if(act.contentEquals("Block Calls")) {	
					wd = new Date(whene).getDay();
					if(wd == 6) whene = whene + 2 * 86400 * 1000;
					if(wd == 0) whene = whene + 86400 * 1000;
				}
			    }
				
				// With numbering switched on, every row gets subject + before + number + after.
				// The first run uses the start number, and later runs pass the previous number
				// through mDbHelper.incrementST. The stored options get a leading "0" in place of
				// "1".
				if(act.contentEquals("Send Email") && dbemailopt.length() > 0 && dbemailopt.substring(0, 1).contentEquals("1")) {
					// For example, emailopt "15||before: #||after:" with subject "Report" gives
					// "Report #5" for the first run.
					String number = emailopt.substring(1, emailopt.indexOf("||"));
					String before = emailopt.substring(emailopt.indexOf("before:") + 7, emailopt.indexOf("||", emailopt.indexOf("before:")));
					String after =  emailopt.substring(emailopt.indexOf("after:") + 6);
					newemailopt = "0" + emailopt.substring(1);
					if(incnr.length() == 0) incnr = number;
					else{
						incnr  = mDbHelper.incrementST(incnr);
					}
					emailsubjinc = blockstring + before + incnr + after;
				}
				
				long idx;
				// Numbered subjects and options go into the row only when numbering produced a
				// subject; otherwise the plain subject and options are stored.
				if(emailsubjinc.length() > 0) idx = mDbHelper.createSchedule(active, act, phnr, when, 0, (dly * 1000), hngup, alrm, hdnr, SMS, dbemailcc, newemailopt, whene, rply, customnamestring, emailsubjinc, callvolume, speaker, alarmURI, vibrate);
				else idx = mDbHelper.createSchedule(active, act, phnr, when, 0, (dly * 1000), hngup, alrm, hdnr, SMS, dbemailcc, dbemailopt, whene, rply, customnamestring, blockstring, callvolume, speaker, alarmURI, vibrate);
				if(idx > 0) mRowId = idx;
			}
	    }
		}
		mDbHelper.close();
	}
    
        /**
         * Opens the system picker limited to phone entries; the result comes back under
         * CONTACTS_RETURN.
         */
        private void listacontacte(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                                             Uri.parse("content://contacts"));
        contactPickerIntent.setType(Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, CONTACTS_RETURN);
        }

        /**
         * Passes the chosen field's current text and its tag to EmailList, which hands the tag
         * back so the result fills the same field.
         */
        private void listacontacte2(String ret){
        Intent i = new Intent(getApplicationContext(), EmailList.class);
        String adresses = "";
        if(ret.contentEquals("TO")) adresses = emailto.getText().toString();
        if(ret.contentEquals("CC")) adresses = emailcc.getText().toString();
        if(ret.contentEquals("BCC")) adresses = emailbcc.getText().toString();
        i.putExtra("emails", adresses);
        i.putExtra("return", ret);
        startActivityForResult(i, EMAIL_RETURN);
        }
        
        /**
         * The argument is not used; the dialog reads emailopt itself.
         */
        private void startemailopt(String settings){
        	showEmailOpt();
        }
        
        /**
         * Applies what a child screen returned, keyed by request code; results that are not OK are
         * only logged and change nothing.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            String nrr = "";
            Uri result;
            Cursor crs = null;
            
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                // Reads the picked phone number; the cursor is always closed in finally, and a
                // non-empty number goes through the same character-class replacement for both the
                // label and phnumber.
                case CONTACTS_RETURN:
                	try {
                        result = data.getData();
                        Log.v("CallSchedule", "Got a contact result: "+result.toString());
                       
                        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
                		crs = getContentResolver().query(result, projection, null, null, null);
                		if(crs.moveToFirst()){
                			int i = crs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                			nrr = crs.getString(i);
                			Log.v("CallSchedule", "Got number: "+nrr);        
                	    } else {
                	    	Log.w("CallSchedule", "No number!");
                	    } 
                       
                        } catch (Exception ie) {
                                Log.e("CallSchedule", "Failed to get phonenumber", ie);
                        }
                        finally{
                        	if(crs != null) {
                                crs.close();
                        	}
                        	 nr = (TextView) findViewById(R.id.telnr);
                        	 if(nrr == "") {
                        		 Toast.makeText(this, "No phonenumber found for contact." , Toast.LENGTH_LONG).show();
                             }
                        	 else{
                             nr.setText(nrr.replaceAll("[^[[0-9][#][*][,][;][+]]]", ""));
                             phnumber = nrr.replaceAll("[^[[0-9][#][*][,][;][+]]]", "");
                        	 }
                             }
                        break;
                // BlockList hands back the whole block string, mode letter included, and it
                // replaces blockstring.
                case ACTIVITY_BLOCKLIST: 
                	try{
                	Bundle extras = data.getExtras();
                    blockstring = extras.getString("blocklist");
                    }catch(Exception e) {
                    	
                    }
                    break;
                // Saves the chosen sound's URI and shows its name; missing extras leave the old
                // choice.
                case ACTIVITY_SET_RINGTONE:     
                	try{
                	Bundle extras = data.getExtras();
                	alarmURI = extras.getString("alarmURI");
                    alarmname = (TextView) findViewById(R.id.alarmsound);
                    alarmname.setText(extras.getString("alarmNAME"));
                   }catch(Exception e) {	
            	   }
                    break;
                // The returned tag picks the field; a To result also updates phnumber.
                case EMAIL_RETURN:     
                	try{
                	Bundle extras = data.getExtras();
                	String res = extras.getString("email");
                	String ret = extras.getString("return");
                	if(ret.contentEquals("TO")) {
                		emailto = (EditText) findViewById(R.id.emailto);
                		emailto.setText(res);
                		phnumber = res;
                	}
                	if(ret.contentEquals("CC")) {
                		emailcc = (EditText) findViewById(R.id.emailcc);
                		emailcc.setText(res);
                	}
                	if(ret.contentEquals("BCC")) {
                		emailbcc = (EditText) findViewById(R.id.emailbcc);
                		emailbcc.setText(res);
                	}
                   }catch(Exception e) {	
                   }
                    break;
                // The returned position is offset by the system account count to index the rebuilt
                // list; for example, with 2 system accounts, position 1 selects entry 3. If it
                // lands on the final "Custom accounts" entry, the first entry is selected.
                case ACTIVITY_CUSTOM_ACCOUNT:     
                	Integer poz = 0;
                	try{
                	Bundle extras = data.getExtras();
                	poz = extras.getInt("position");
                   }catch(Exception e) {
                	   
                   }	
                   
                   Account[] accounts = AccountManager.get(getBaseContext()).getAccountsByType("com.google");
                   poz = poz + accounts.length;
                   int i = 0;
 	               int k = 0;
 	               SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
 	               int customaccounts = settings.getInt("CustomAccounts", 0);
 	        
 	               String emails[] = new String[accounts.length + customaccounts + 1];
 	               for(Account a : accounts) {
 	            	emails[i++] = a.name;
 	               }
 	               while(i < accounts.length + customaccounts) {
 	            	String acc = settings.getString(String.valueOf(k++), "");
 	            	emails[i++] = acc;
 	               }
 	               emails[i] = "Custom accounts";
 	               if(poz == i) poz = 0;
 	               
 	                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, emails);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    account.setAdapter(spinnerArrayAdapter);
                    account.setSelection(poz);
                    
                    break;
                }
            } else {
                    Log.w("CallSchedule", "Warning: activity result not ok");
            }
        }
	
	/**
	 * These wrappers open the custom dialogs; callers set startdateselect first.
	 */
	private void pickDate() {
		showDatePicker();	
	}
	
	private void pickTime() {
		showTimePicker();
 	}
	
	private void pickName() {
 	    showNamePicker(customnamestring);
	}
	
	/**
	 * Builds an instant from the picker parts and stores it as the start or end time depending on
	 * startdateselect; seconds are kept and milliseconds cleared.
	 */
	private void createTime(int Y, int M, int D, int h, int min, int s, String AM) {
		Calendar c = Calendar.getInstance();
		try{
		c.clear();			
		c.set(Calendar.YEAR, Y);
		c.set(Calendar.MONTH, M);
	    c.set(Calendar.DAY_OF_MONTH, D);
	    c.set(Calendar.MINUTE, min);
	    c.set(Calendar.SECOND, s);
	    c.set(Calendar.MILLISECOND, 0);
        // Converts the 12-hour form: 3 PM becomes 15, 12 PM stays 12, 12 AM becomes 0 and 9 AM
        // stays 9.
        if(AM.contentEquals("PM")) {
            if(h < 12) c.set(Calendar.HOUR_OF_DAY, h+12);
            else c.set(Calendar.HOUR_OF_DAY, h);
        }
        else{
            if(h < 12) c.set(Calendar.HOUR_OF_DAY, h);
            else c.set(Calendar.HOUR_OF_DAY, 0);
        }
        }catch(Exception e){
          c = Calendar.getInstance();
        }
        // The label is formatted from the same value, so saveState parses back the same instant.
        if(startdateselect){
		time = c.getTimeInMillis();
        mDateTime.setText(sdf.format(time));
        }else{
        endtime = c.getTimeInMillis(); 
        blockend.setText(sdf.format(endtime));
        }
	 }
	
	/**
	 * Only checks that the string is neither null nor empty.
	 */
	public static boolean isGlobalPhoneNumber(String phoneNumber) {
	    return !TextUtils.isEmpty(phoneNumber);
	    }
	
	   /**
	    * Each warning shows a modal alert whose OK button just closes it; the save handler has
	    * already returned without finishing, so the user can correct the field.
	    */
	   private void wrongnr() {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage("Please set phone number!");
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
	   
	   private void wrongadrr() {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage("Please set email adress!");
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
	   
	   private void wrongdly() {
	           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
	           wrnDialog.setMessage("Please set correct delay between repeating activities!");
	           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	                   return;
	           } }); 
	           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
	           wrnDialog.show();
	   }
	   
	   private void wrongtime() {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage("Please set the time!");
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
	   
	   private void wronglenght() {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage("Invalid period!");
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
	   
	   private void nomessage() {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage("No message set!");
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
	   
       /**
        * Same alert pattern with a caller-supplied message, used by the alarm sound lookup.
        */
       private void mediaerror(String str) {
           AlertDialog wrnDialog = new AlertDialog.Builder(this).create();
           wrnDialog.setMessage(str);
           wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                   return;
           } }); 
           wrnDialog.setIcon(R.drawable.alert_dialog_icon);
           wrnDialog.show();
   }
       
       
       
       
       /**
        * Opens the custom time dialog with hour, minute, second and AM/PM steppers, starting from
        * the start or end time (or now when that is unset). Set passes the values with the stored
        * date parts to createTime.
        */
       public void showTimePicker(){
    	   final Dialog dialog = new Dialog(this);
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    dialog.setContentView(R.layout.custom_time);
    	    ImageButton hourplus = (ImageButton) dialog.findViewById(R.id.plus1);
    	    ImageButton minplus = (ImageButton) dialog.findViewById(R.id.plus2);
    	    ImageButton secplus = (ImageButton) dialog.findViewById(R.id.plus3);
            ImageButton amplus = (ImageButton) dialog.findViewById(R.id.plus4);
    	    
    	    ImageButton hourminus = (ImageButton) dialog.findViewById(R.id.minus1);
    	    ImageButton minminus = (ImageButton) dialog.findViewById(R.id.minus2);
    	    ImageButton secminus = (ImageButton) dialog.findViewById(R.id.minus3);
            ImageButton amminus = (ImageButton) dialog.findViewById(R.id.minus4);
    	    
    	    hourvalue = (Button) dialog.findViewById(R.id.hours);
    	    minvalue = (Button) dialog.findViewById(R.id.minutes);
    	    secvalue = (Button) dialog.findViewById(R.id.seconds);
    	    
    	    amvalue = (Button) dialog.findViewById(R.id.ampm);
    	    
    	    Button set = (Button) dialog.findViewById(R.id.set);
    	    Button cancel = (Button) dialog.findViewById(R.id.cancel);    
    	    dialog.show();
    	    Calendar calendar = Calendar.getInstance();
    	    if(startdateselect){
    	    if(time == null) ;
    	    else calendar.setTimeInMillis(time);
    	    }else{
    	    	if(endtime == null) ;
        	    else calendar.setTimeInMillis(endtime);
    	    }
    	    // Calendar.HOUR runs 0 to 11, so 0 is shown as "12"; 14:05:09 shows as 02, 05, 09 with
    	    // PM.
    	    int hour = calendar.get(Calendar.HOUR);
    	    int minute = calendar.get(Calendar.MINUTE);
    	    int seconds = calendar.get(Calendar.SECOND);
    	    String curhour = String.valueOf(hour);
    	    String curmin = String.valueOf(minute);
    	    String cursec = String.valueOf(seconds);
    	    if(curhour.length() == 1) curhour = "0" + curhour;
    	    if(curmin.length() == 1) curmin = "0" + curmin;
    	    if(cursec.length() == 1) cursec = "0" + cursec;
            String am_pm;
            if(calendar.get(Calendar.AM_PM) == Calendar.AM)am_pm = "AM";
            else am_pm = "PM";
            amvalue.setText(am_pm);
            mAM = am_pm;
            if(curhour.equalsIgnoreCase("00")) curhour = "12";
    	    hourvalue.setText(curhour);
    	    minvalue.setText(curmin);
    	    secvalue.setText(cursec);
    	    
    	    cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	dialog.dismiss();
                }
            });
    	    
    	    // Parses the button texts, so values from clicks and from the auto-repeat runnables
    	    // are both picked up.
    	    set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	int hour = Integer.parseInt(hourvalue.getText().toString());                            
                	int min = Integer.parseInt(minvalue.getText().toString());
                	int sec = Integer.parseInt(secvalue.getText().toString());
                    String am = amvalue.getText().toString();

                    // update global datetime  
                   mHour = hour;
                   mMinute = min;
                   mSec = sec;
                   mAM = am;
                    
                   dialog.dismiss();
                   createTime(mYear, mMonth, mDay, hour, min, sec, am);
                }
            });
    	    
    	    // The hour steps from 12 round to 1, matching the 12-hour display, and is zero-padded
    	    // to two digits.
    	    hourplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String shour = hourvalue.getText().toString();
                	int hour = Integer.parseInt(shour);
    				if(hour == 12) hour = 1;
    				else hour = hour + 1;
    				shour = String.valueOf(hour);
    				mHour = hour;
    				if(shour.length() == 1) shour = "0" + shour;	
    				hourvalue.setText(shour);
                }
            });
    	    
    	    // A long press starts auto-repeat from the current text; returning false lets the
    	    // click also fire once.
    	    hourplus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    						autoIncrement = true;
    						autoDecrement = false;
    						value = Integer.parseInt(hourvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterH() );
    					return false;
    					}
    				}
    			);
    			// Lifting the finger clears both flags, which stops the running updater at its
    			// next tick; returning false leaves normal click handling in place.
    			hourplus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							    autoIncrement = false;
    								autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    // Steps down from 1 round to 12.
    	    hourminus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String shour = hourvalue.getText().toString();
                	int hour = Integer.parseInt(shour);
    				if(hour == 1) hour = 12;
    				else hour = hour - 1;
    				shour = String.valueOf(hour);
    				mHour = hour;
    				if(shour.length() == 1) shour = "0" + shour;	
    				hourvalue.setText(shour);
                }
            });
    	    
    	    hourminus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    						autoDecrement = true;
    						autoIncrement = false;
    						value = Integer.parseInt(hourvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterH() );
    					return false;
    					}
    				}
    			);
    			hourminus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							     autoIncrement = false;
    							     autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    // Minutes wrap from 59 to 0 and from 0 to 59, and are zero-padded.
    	    minplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String smin = minvalue.getText().toString();
                	int min = Integer.parseInt(smin);
    				if(min == 59) min = 0;
    				else min = min + 1;
    				smin = String.valueOf(min);	
    				mMinute = min;
    				if(smin.length() == 1) smin = "0" + smin;
    				minvalue.setText(smin);
                }
            });
    	    
    	    minplus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoIncrement = true;
    						autoDecrement = false;
    						value = Integer.parseInt(minvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterM() );
    					return false;
    					}
    				}
    			);
    			minplus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    minminus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String smin = minvalue.getText().toString();
                	int min = Integer.parseInt(smin);
    				if(min == 0) min = 59;
    				else min = min - 1;
    				smin = String.valueOf(min);
    				mMinute = min;
    				if(smin.length() == 1) smin = "0" + smin;
    				minvalue.setText(smin);
                }
            });
    	    
    	    minminus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoDecrement = true;
    						autoIncrement = false;
    						value = Integer.parseInt(minvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterM() );
    					return false;
    					}
    				}
    			);
    			minminus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							      autoIncrement = false;
    							     autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    // Seconds follow the same wrap rules as minutes.
    	    secplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String ssec = secvalue.getText().toString();
                	int sec = Integer.parseInt(ssec);
    				if(sec == 59) sec = 0;
    				else sec = sec + 1;
    				ssec = String.valueOf(sec);
    				mSec = sec;
    				if(ssec.length() == 1) ssec = "0" + ssec;
    				secvalue.setText(ssec);
                }
            });
    	    
    	    secplus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoIncrement = true;
    						autoDecrement = false;
    						value = Integer.parseInt(secvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterS() );
    					return false;
    					}
    				}
    			);
    			secplus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    secminus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String ssec = secvalue.getText().toString();
                	int sec = Integer.parseInt(ssec);
    				if(sec == 0) sec = 59;
    				else sec = sec - 1;
    				ssec = String.valueOf(sec);	
    				mSec = sec;
    				if(ssec.length() == 1) ssec = "0" + ssec;
    				secvalue.setText(ssec);
                }
            });
    	    
    	    secminus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoDecrement = true;
    						autoIncrement = false;
    						value = Integer.parseInt(secvalue.getText().toString());
    						repeatUpdateHandler.post( new RepetetiveUpdaterS() );
    					return false;
    					}
    				}
    			);
    			secminus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    amplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String am;
                	if(amvalue.getText().toString() == "AM") am = "PM";
                	else am = "AM";
                    amvalue.setText(am);
                    mAM = am;
                }
            });
   	    
       amminus.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
      	    String am;
        	if(amvalue.getText().toString() == "AM") am = "PM";
      	    else am = "AM";
      	    amvalue.setText(am);
      	    mAM = am;
          }
        });
    	  
       } 
       
    	
       /**
        * Opens the custom date dialog; day, month and year steppers change the shared calendar.
        * Set takes the date from that calendar and the time of day from the existing start or end
        * time (or from the calendar when that is unset), then calls createTime.
        */
       public void showDatePicker(){

    	    final Dialog dialog = new Dialog(this);
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    dialog.setContentView(R.layout.custom_date);
    	    ImageButton dayplus = (ImageButton) dialog.findViewById(R.id.plus1);
    	    ImageButton monthplus = (ImageButton) dialog.findViewById(R.id.plus2);
    	    ImageButton yearplus = (ImageButton) dialog.findViewById(R.id.plus3);
    	    
    	    ImageButton dayminus = (ImageButton) dialog.findViewById(R.id.minus1);
    	    ImageButton monthminus = (ImageButton) dialog.findViewById(R.id.minus2);
    	    ImageButton yearminus = (ImageButton) dialog.findViewById(R.id.minus3);
    	    
    	    dayvalue = (Button) dialog.findViewById(R.id.day);
    	    monthvalue = (Button) dialog.findViewById(R.id.month);
    	    yearvalue = (Button) dialog.findViewById(R.id.year);
    	    
    	    Button set = (Button) dialog.findViewById(R.id.set);
    	    Button cancel = (Button) dialog.findViewById(R.id.cancel);    
    	    dialog.show();
    	    // Assigned to the field rather than a local variable, because the stepper listeners
    	    // and RepetetiveUpdaterD must change this same object.
    	    calendar = Calendar.getInstance();
    	    if(startdateselect){
        	    if(time == null) ;
        	    else calendar.setTimeInMillis(time);
        	    }else{
        	    	if(endtime == null) ;
            	    else calendar.setTimeInMillis(endtime);
        	    }
    	    // The month is shown as the short US name, such as "Mar", and the day is zero-padded.
    	    String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    	    String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
    	    String curyear = String.valueOf(calendar.get(Calendar.YEAR));
    	    if(curday.length() == 1) curday = "0" + curday;
    	    dayvalue.setText(curday);
    	    monthvalue.setText(curmonth);
    	    yearvalue.setText(curyear);
    	    cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	dialog.dismiss();
                }
            });
    	    
    	    set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    // Keeps the time of day from the existing instant in 12-hour form plus AM/PM,
                    // so changing only the date leaves the time unchanged; for example, 15:20
                    // gives mHour 3 and "PM".
                    if(startdateselect ? time == null : endtime == null)
                     {
                		mHour = calendar.get(Calendar.HOUR);
                		if(calendar.get(Calendar.AM_PM) == Calendar.AM)mAM = "AM";
                        else mAM = "PM";
                		mMinute = calendar.get(Calendar.MINUTE);
                		mSec = calendar.get(Calendar.SECOND);
                     } 
                    else
                     {
                    	Calendar tc = Calendar.getInstance();
                    	if(startdateselect) tc.setTimeInMillis(time);
                       else tc.setTimeInMillis(endtime);
                		mHour = tc.get(Calendar.HOUR);
                		if(tc.get(Calendar.AM_PM) == Calendar.AM)mAM = "AM";
                        else mAM = "PM";
                		mMinute = tc.get(Calendar.MINUTE);
                		mSec = tc.get(Calendar.SECOND);
                     } 
            		mDay = calendar.get(Calendar.DAY_OF_MONTH);
            		mYear = calendar.get(Calendar.YEAR);
            		mMonth = calendar.get(Calendar.MONTH);
            		
            		dialog.dismiss();
            		createTime(mYear, mMonth, mDay, mHour, mMinute, mSec, mAM);
                }
            });
    	    
    	    // Day steps add or subtract exactly 86400000 ms instead of using calendar fields.
    	    dayplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	long timems = calendar.getTimeInMillis();
                	longvalue = 86400 * 1000;
                	timems = timems + longvalue;
                	calendar.setTimeInMillis(timems);
                	String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            	    String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
            	    String curyear = String.valueOf(calendar.get(Calendar.YEAR));
            	    if(curday.length() == 1) curday = "0" + curday;
            	    dayvalue.setText(curday);
            	    monthvalue.setText(curmonth);
            	    yearvalue.setText(curyear);
                }
            });
    	    
    	    // Sets longvalue to one day in milliseconds for RepetetiveUpdaterD.
    	    dayplus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoIncrement = true;
    						autoDecrement = false;
    						longvalue = 86400 * 1000;
    						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
    					return false;
    					}
    				}
    			);
    			dayplus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    dayminus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	long timems = calendar.getTimeInMillis();
                	longvalue = 86400 * 1000;
                	timems = timems - longvalue;
                	calendar.setTimeInMillis(timems);
                	String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            	    String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
            	    String curyear = String.valueOf(calendar.get(Calendar.YEAR));
            	    if(curday.length() == 1) curday = "0" + curday;
            	    dayvalue.setText(curday);
            	    monthvalue.setText(curmonth);
            	    yearvalue.setText(curyear);
                }
            });
    	    
    	    dayminus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoDecrement = true;
    						autoIncrement = false;
    						longvalue = 86400 * 1000;
    						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
    					return false;
    					}
    				}
    			);
    			dayminus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
    	    // Calendar.add clamps the day to the new month's length, so Jan 31 becomes Feb 28 or
    	    // 29.
    	    monthplus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	calendar.add(Calendar.MONTH, 1);
            		String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        	        String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
        	        String curyear = String.valueOf(calendar.get(Calendar.YEAR));
        	        if(curday.length() == 1) curday = "0" + curday;
        	        dayvalue.setText(curday);
        	        monthvalue.setText(curmonth);
        	        yearvalue.setText(curyear);
                }
            });
    	    
    	    // The value 10 tells RepetetiveUpdaterD to step by calendar month.
    	    monthplus.setOnLongClickListener(
    				new View.OnLongClickListener(){
    					public boolean onLongClick(View arg0){
    					    autoIncrement = true;
    						autoDecrement = false;
    						longvalue = 10;
    						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
    					return false;
    					}
    				}
    			);
    			monthplus.setOnTouchListener( 
    				new View.OnTouchListener(){
    					public boolean onTouch(View v,MotionEvent event){
    						if( (event.getAction()==MotionEvent.ACTION_UP))
    							{
    							   autoIncrement = false;
    							   autoDecrement = false;
    							}
    							return false;
    					}
    				}
    			);
    	    
       monthminus.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
    	  calendar.add(Calendar.MONTH, -1);
    	  String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    	  String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
    	  String curyear = String.valueOf(calendar.get(Calendar.YEAR));
    	  if(curday.length() == 1) curday = "0" + curday;
    	  dayvalue.setText(curday);
    	  monthvalue.setText(curmonth);
    	  yearvalue.setText(curyear);
        }
      });
       
       monthminus.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View arg0){
					    autoDecrement = true;
						autoIncrement = false;
						longvalue = 10;
						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
					return false;
					}
				}
			);
			monthminus.setOnTouchListener( 
				new View.OnTouchListener(){
					public boolean onTouch(View v,MotionEvent event){
						if( (event.getAction()==MotionEvent.ACTION_UP))
							{
							   autoIncrement = false;
							   autoDecrement = false;
							}
							return false;
					}
				}
			);
       
      // Calendar.add keeps a valid date, so Feb 29 plus one year becomes Feb 28.
      yearplus.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
    	calendar.add(Calendar.YEAR, 1);
  		String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	    String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
	    String curyear = String.valueOf(calendar.get(Calendar.YEAR));
	    if(curday.length() == 1) curday = "0" + curday;
	    dayvalue.setText(curday);
	    monthvalue.setText(curmonth);
	    yearvalue.setText(curyear);
      }
    });
      
      // The value 20 tells RepetetiveUpdaterD to step by calendar year.
      yearplus.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View arg0){
					    autoIncrement = true;
						autoDecrement = false;
						longvalue = 20;
						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
					return false;
					}
				}
			);
			yearplus.setOnTouchListener( 
				new View.OnTouchListener(){
					public boolean onTouch(View v,MotionEvent event){
						if( (event.getAction()==MotionEvent.ACTION_UP))
							{
							   autoIncrement = false;
							   autoDecrement = false;
							}
							return false;
					}
				}
			);
      
      yearminus.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        calendar.add(Calendar.YEAR, -1);
  		String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	    String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
	    String curyear = String.valueOf(calendar.get(Calendar.YEAR));
	    if(curday.length() == 1) curday = "0" + curday;
	    dayvalue.setText(curday);
	    monthvalue.setText(curmonth);
	    yearvalue.setText(curyear);
      }
    });
      
      yearminus.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View arg0){
					    autoDecrement = true;
						autoIncrement = false;
						longvalue = 20;
						repeatUpdateHandler.post( new RepetetiveUpdaterD() );
					return false;
					}
				}
			);
			yearminus.setOnTouchListener( 
				new View.OnTouchListener(){
					public boolean onTouch(View v,MotionEvent event){
						if( (event.getAction()==MotionEvent.ACTION_UP))
							{
							     autoIncrement = false;
							     autoDecrement = false;
							}
							return false;
					}
				}
			);
       } 
       
   /**
    * Auto-repeat for the hour button: while a flag is set it steps value with the 12 to 1 wrap,
    * writes it zero-padded and re-posts itself after 200 ms. Once both flags are cleared it
    * returns without re-posting, ending the chain.
    */
   class RepetetiveUpdaterH implements Runnable {
		public void run() {
			if( autoIncrement ){
				if(value == 12) value = 1;
				else value++;
				String svalue = value.toString();
				if(svalue.length() == 1) svalue = "0" + svalue;
				hourvalue.setText(svalue);
				repeatUpdateHandler.postDelayed( new RepetetiveUpdaterH(), 200 );
			}
			else if( autoDecrement ){
				if(value == 1) value = 12;
				else value--;
				String svalue = value.toString();
				if(svalue.length() == 1) svalue = "0" + svalue;
				hourvalue.setText(svalue);
				repeatUpdateHandler.postDelayed( new RepetetiveUpdaterH(), 200 );
			}
		}
	}
       
   
	/**
	 * Minute auto-repeat, wrapping from 59 to 0 and back, re-posted every 100 ms.
	 */
	class RepetetiveUpdaterM implements Runnable {
			public void run() {
				if( autoIncrement ){
					if(value == 59) value = 0;
					else value++;
					String svalue = value.toString();
					if(svalue.length() == 1) svalue = "0" + svalue;
					minvalue.setText(svalue);
					repeatUpdateHandler.postDelayed( new RepetetiveUpdaterM(), 100 );
				}
				else if( autoDecrement ){
					if(value == 0) value = 59;
					else value--;
					String svalue = value.toString();
					if(svalue.length() == 1) svalue = "0" + svalue;
					minvalue.setText(svalue);
					repeatUpdateHandler.postDelayed( new RepetetiveUpdaterM(), 100 );
				}
			}
		}
	  
	
	/**
	 * Second auto-repeat, with the same wrap and timing as the minute updater.
	 */
	class RepetetiveUpdaterS implements Runnable {
		public void run() {
			if( autoIncrement ){
				if(value == 59) value = 0;
				else value++;
				String svalue = value.toString();
				if(svalue.length() == 1) svalue = "0" + svalue;
				secvalue.setText(svalue);
				repeatUpdateHandler.postDelayed( new RepetetiveUpdaterS(), 100 );
			}
			else if( autoDecrement ){
				if(value == 0) value = 59;
				else value--;
				String svalue = value.toString();
				if(svalue.length() == 1) svalue = "0" + svalue;
				secvalue.setText(svalue);
				repeatUpdateHandler.postDelayed( new RepetetiveUpdaterS(), 100 );
			}
		}
	}
	
	   /**
	    * Date auto-repeat driven by longvalue: 10 steps a month, 20 steps a year and any other
	    * value is added as milliseconds. It refreshes all three labels and re-posts every 100 ms
	    * while a flag is set.
	    */
	   class RepetetiveUpdaterD implements Runnable {
			public void run() {
				if( autoIncrement ){
					long timems = calendar.getTimeInMillis();
					if(longvalue == 10){ 
						 calendar.add(Calendar.MONTH, 1);
					}
					else{
						if(longvalue == 20){
							 calendar.add(Calendar.YEAR, 1);
						}
						else{
					     timems = timems + longvalue;
					     calendar.setTimeInMillis(timems);
						}
					}
				    String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
					String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
					String curyear = String.valueOf(calendar.get(Calendar.YEAR));
					if(curday.length() == 1) curday = "0" + curday;
					dayvalue.setText(curday);
					monthvalue.setText(curmonth);
					yearvalue.setText(curyear);
					repeatUpdateHandler.postDelayed( new RepetetiveUpdaterD(), 100 );
				}
				else if( autoDecrement ){
					long timems = calendar.getTimeInMillis();
					if(longvalue == 10){ 
						 calendar.add(Calendar.MONTH, -1);
					}
					else{
						if(longvalue == 20){
							 calendar.add(Calendar.YEAR, -1);
						}
						else{
					     timems = timems - longvalue;
					     calendar.setTimeInMillis(timems);
						}
					}
				    String curday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
					String curmonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.US);
					String curyear = String.valueOf(calendar.get(Calendar.YEAR));
					if(curday.length() == 1) curday = "0" + curday;
					dayvalue.setText(curday);
					monthvalue.setText(curmonth);
					yearvalue.setText(curyear);
					repeatUpdateHandler.postDelayed( new RepetetiveUpdaterD(), 100 );
				}
			}
		}
	  
	   
	       /**
	        * Dialog for typing a number by hand, prefilled with the given text; set copies the
	        * text into phnumber and the number label.
	        */
	       public void showChangeNumber(String name){

	    	    final Dialog dialog = new Dialog(this);
	    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	    dialog.setContentView(R.layout.change_number);

	    	    Button set = (Button) dialog.findViewById(R.id.nrset);
	    	    Button cancel = (Button) dialog.findViewById(R.id.nrcancel);    
	    	    dialog.show();
	    	    
	    	    EditText cstn = (EditText) dialog.findViewById(R.id.number_edit);
	    	    cstn.setText(name);
	    	    
	    	    cancel.setOnClickListener(new View.OnClickListener() {

	                public void onClick(View v) {
	                	dialog.dismiss();
	                }
	            });
	    	    
	    	    set.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	            		EditText cstn = (EditText) dialog.findViewById(R.id.number_edit);
	            		phnumber = cstn.getText().toString();
	            		nr = (TextView) findViewById(R.id.telnr);
	            		nr.setText(phnumber);
	                    dialog.dismiss();
	                }
	            });
	    	  
	       } 
       
       
       
       /**
        * Dialog for the schedule's custom name; an empty name is shown as "Not set".
        */
       public void showNamePicker(String name){

    	    final Dialog dialog = new Dialog(this);
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    dialog.setContentView(R.layout.custom_name);

    	    Button set = (Button) dialog.findViewById(R.id.nmset);
    	    Button cancel = (Button) dialog.findViewById(R.id.nmcancel);    
    	    dialog.show();
    	    
    	    EditText cstn = (EditText) dialog.findViewById(R.id.custom_name_edit);
    	    cstn.setText(name);
    	    
    	    cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	dialog.dismiss();
                }
            });
    	    
    	    set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		EditText cstn = (EditText) dialog.findViewById(R.id.custom_name_edit);
            		customnamestring = cstn.getText().toString();
            		customname = (TextView) findViewById(R.id.customname);        	
	                if(customnamestring.contentEquals("")) customname.setText("Not set");
	                else customname.setText(customnamestring);
                    dialog.dismiss();
                }
            });
    	  
       } 
       
       /**
        * Dialog for email subject numbering: it reads emailopt into a checkbox and three text
        * fields, and set writes the fields back in the same format.
        */
       public void showEmailOpt() {
    	    final Dialog dialog = new Dialog(this);
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    dialog.setContentView(R.layout.email_opt);

    	    Button set = (Button) dialog.findViewById(R.id.optset);
    	    Button cancel = (Button) dialog.findViewById(R.id.optcancel);    
    	    dialog.show();
    	    
    	    CheckBox use_numbering = (CheckBox) dialog.findViewById(R.id.add_number);
    	    EditText etnumber = (EditText) dialog.findViewById(R.id.start);
    	    EditText etbefore = (EditText) dialog.findViewById(R.id.char_before);
        	EditText etafter = (EditText) dialog.findViewById(R.id.char_after);
    	    
        	// Parses the flag, the start number up to the first "||", then the before and after
        	// texts.
        	if(emailopt.length() > 0) {
        		String number = emailopt.substring(1, emailopt.indexOf("||"));
            	String before = emailopt.substring(emailopt.indexOf("before:") + 7, emailopt.indexOf("||", emailopt.indexOf("before:")));
            	String after = emailopt.substring(emailopt.indexOf("after:") + 6);
            	etnumber.setText(number);
        		etbefore.setText(before);
        		etafter.setText(after);
        		use_numbering.setChecked(emailopt.substring(0, 1).contentEquals("1"));
        	}else{
        		use_numbering.setChecked(false);
        		etnumber.setText("");
        		etbefore.setText("");
        		etafter.setText("");
        	}
        	// An empty start number defaults to "1".
        	if(etnumber.getText().toString().length() < 1) etnumber.setText("1");
        	
    	    cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	dialog.dismiss();
                }
            });
    	    
    	    set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		CheckBox use_numbering = (CheckBox) dialog.findViewById(R.id.add_number);
            		EditText etnumber = (EditText) dialog.findViewById(R.id.start);
            		EditText etbefore = (EditText) dialog.findViewById(R.id.char_before);
                	EditText etafter = (EditText) dialog.findViewById(R.id.char_after);
            	    String build = "";
            	    if(use_numbering.isChecked()) build = "1";
            	    else build = "0";
            	    // For example, checked, start "1", before "-" and after "" build
            	    // "11||before:-||after:".
            	    build = build + etnumber.getText().toString() + "||before:" + etbefore.getText().toString() + "||after:" + etafter.getText().toString();
            	    emailopt = build;
                    dialog.dismiss();
                }
            });
       } 
       
}
