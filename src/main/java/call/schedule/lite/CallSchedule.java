/*
 * Shows the saved call, SMS, email, dial and call-blocking schedules as a list, and lets the user
 * add, edit, deactivate, delete and clear them and start or stop the background schedule service.
 * getschedule() first moves every due repeating row in the database to its next run time. It then
 * fills a set of static parallel lists that EfficientAdapter reads, and marks which rows are
 * active. Each button, dialog, activity result and onResume reloads those lists and calls
 * notifyDataSetChanged(). Most of them also call startservice(), which starts the service only
 * while the persisted stop flag is 0.
 */
package call.schedule.lite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapfortap.Banner;
import com.tapfortap.Interstitial;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CallSchedule extends ListActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult ignores them and reloads
	 * the list for every result.
	 */
	private static final int ACTIVITY_CREATE = 1;
	private static final int ACTIVITY_EDIT = 0;
	/**
	 * Item ids for the two context menu entries; onContextItemSelected switches on them.
	 */
	private static final int DEACTIVATE_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	/**
	 * Static so the static EfficientAdapter can format row times with it; onCreate and onResume
	 * rebuild it from the system date and 12/24-hour settings, so it is null until onCreate runs.
	 */
	private static DateFormat sdf;
	
	private myDbAdapter mDbHelper;
	private EfficientAdapter adap;
	/**
	 * 0 means the service should run and 1 means the user stopped it; onCreate loads it from the
	 * "Settings" preferences and the stop button writes it back.
	 */
	public static int servicestopped = 0;
	public ImageButton stopbutton;
	/**
	 * Set to true only when an interstitial is shown on an empty list, so that dismissing the ad,
	 * or a failed ad, opens the new-schedule dialog afterwards.
	 */
	public boolean show = false;
	/**
	 * Counts presses of the insert button; once it passes 4 it resets to 0 and an interstitial may
	 * be shown.
	 */
	private int counter = 0;
	
	/**
	 * Parallel lists with one entry per database row, filled in cursor order by getschedule();
	 * index i in each list describes the same schedule, and the adapter's getCount is taken from
	 * action.size().
	 */
	private static ArrayList<String> action = new ArrayList<String>();
	private static ArrayList<String> number = new ArrayList<String>();
	private static ArrayList<Long> when = new ArrayList<Long>();
	private static ArrayList<Long> id = new ArrayList<Long>();
	private static ArrayList<Integer> activ = new ArrayList<Integer>();
	private static ArrayList<Long> lenght = new ArrayList<Long>();
	private static ArrayList<Integer> reply = new ArrayList<Integer>();
	private static ArrayList<String> name = new ArrayList<String>();
	private static ArrayList<Integer> rep = new ArrayList<Integer>();
	/**
	 * Action chosen in the new-schedule dialog; it is read by the OK handler and reset to "" on
	 * Cancel.
	 */
	private static String act = "";

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
    /**
     * Creates the tracker for a given name lazily on first use and caches it in mTrackers, so
     * later calls reuse the same instance; synchronized so that two callers cannot both create and
     * store one.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        String dfv = "";
        String tfv = "";
        Boolean valid = true;
        
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.newTracker(R.xml.tracker);
        /********** Set dispatch period to 10 seconds *************/
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(10);
        
        Banner banner = (Banner) this.findViewById(R.id.banner);
        // Logs an analytics screen view when a banner arrives and an event when it is tapped; a
        // failed banner is ignored.
        Banner.BannerListener bl = new Banner.BannerListener() {
        	
        	@Override
			public void bannerOnReceive(Banner arg0) {

				
				Tracker trcker = getTracker(TrackerName.APP_TRACKER);
				
                trcker.setScreenName("Banner shown");
                trcker.send(new HitBuilders.AppViewBuilder().build());

			}
			
			@Override
			public void bannerOnFail(Banner arg0, String arg1, Throwable arg2) {

				
				
			}
			
			@Override
			public void bannerOnTap(Banner arg0) {

				
				Tracker trcker = getTracker(TrackerName.APP_TRACKER);
				trcker.send(new HitBuilders.EventBuilder().setCategory("Ads")
                        .setAction("Banner tap")
                        .setLabel("Tap for Tap")
                        .build());
				
			}
        	
		};
        
		banner.setListener(bl);
		
		// The interstitial's listener ties the ad to the insert flow: on dismiss or on failure it
		// opens createSchedule() only when the insert button set show, then resets show so the
		// dialog opens once.
		final Interstitial interstitial = Interstitial.create(this, new Interstitial.InterstitialListener() {
			
			@Override
			public void interstitialOnReceive(Interstitial arg0) {

			}
			
			@Override
			public void interstitialOnFail(Interstitial arg0, String arg1, Throwable arg2) {
				if(show == true){
					createSchedule();
					show = false;
				}
					

			}
			
			@Override
			public void interstitialOnShow(Interstitial arg0) {

				
				Tracker trcker = getTracker(TrackerName.APP_TRACKER);
				
                trcker.setScreenName("Interstitial shown");
                trcker.send(new HitBuilders.AppViewBuilder().build());

			}
			
			@Override
			public void interstitialOnTap(Interstitial arg0) {


				Tracker trcker = getTracker(TrackerName.APP_TRACKER);
				trcker.send(new HitBuilders.EventBuilder().setCategory("Ads")
                        .setAction("Interstitial tap")
                        .setLabel("Tap for Tap")
                        .build());
				
			}
			
			@Override
			public void interstitialOnDismiss(Interstitial arg0) {
				if(show == true){
					createSchedule();
					show = false;
				}
				
				
			}
		});
		
		// Reads the user's system date format and 12/24-hour setting; any exception marks the date
		// format as unusable.
		try {
		    dfv = Settings.System.getString(getContentResolver(),Settings.System.DATE_FORMAT);
	    	tfv = Settings.System.getString(getContentResolver(),Settings.System.TIME_12_24);
		} catch (Exception e) {
		    valid = false;
		}
		
		// Builds the display pattern from the date part plus a time part chosen by the 12/24
		// setting; for example "MM-dd-yyyy" with "12" gives "MM-dd-yyyy hh:mm:ss aa", while a
		// missing or one-character date format falls back to "dd-MM-yyyy".
		if(valid == false || dfv == null || dfv.length() <= 1){
			if(tfv != null){
				if(tfv.contentEquals("24"))
					dfv = "dd-MM-yyyy HH:mm:ss";
				else
					dfv = "dd-MM-yyyy hh:mm:ss aa";
			}
			else
				dfv = "dd-MM-yyyy HH:mm:ss";
		}
		else{
			if(tfv != null){
				if(tfv.contentEquals("24"))
					dfv = dfv + " HH:mm:ss";
				else
					dfv = dfv + " hh:mm:ss aa";
			}
			else
				dfv = dfv + " HH:mm:ss";
		}
		
		// SimpleDateFormat rejects an invalid pattern with an exception, in which case the fixed
		// day-month-year 24-hour pattern is used.
		try{
			sdf = new SimpleDateFormat(dfv);
		}
		catch(Exception e){
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		}
		
		mDbHelper = new myDbAdapter(this);
   	         	       	
        // The lists must be filled before the adapter is attached, because getCount and getView
        // read them directly.
        getschedule();
               
        adap = new EfficientAdapter(this);
        setListAdapter(adap);
        registerForContextMenu(getListView());
                
        // The stop flag survives restarts through the private "Settings" preferences; the button
        // icon is chosen from it below.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        servicestopped = settings.getInt("ServiceStopped", 0);
        
        stopbutton = (ImageButton) this.findViewById(R.id.stop_button);
        
        stopbutton.setOnClickListener(new View.OnClickListener(){

   			@Override
   			public void onClick(View v) {
   				
   				SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
   					
				SharedPreferences.Editor editor = settings.edit();
				
				 // Toggles the flag, writes it with commit() before changing the in-memory value,
				 // then stops or starts the service, which also swaps the button icon.
				 if(servicestopped == 0){
	   					editor.putInt("ServiceStopped", 1);
	   					editor.commit();
	   					servicestopped = 1;
	   					stopservice();
	   				}
	   				else{
	   					editor.putInt("ServiceStopped", 0);
	   					editor.commit();
	   					servicestopped = 0;
	   					startservice();
	   					Toast.makeText(getBaseContext(),"Started CallSchedule service",Toast.LENGTH_SHORT).show();
	   				}
					
				
   				
   			}
           	
           });
        
        if(servicestopped == 0)
        {
        	stopbutton.setImageResource(R.drawable.icon_stop);
        }
        else{
        	stopbutton.setImageResource(R.drawable.icon_play);}
               
        ImageButton insertbutton = (ImageButton) this.findViewById(R.id.insert_button);
        
        insertbutton.setOnClickListener(new View.OnClickListener()
        {
               		
        	public void onClick(View v)
           	{
        		// Schedules are limited here: when the list already has an entry, a toast is shown
        		// instead of the dialog. An interstitial is shown on every press where the counter
        		// has passed 4 and the ad is ready.
        		counter = counter + 1;
            	
            	if(interstitial.isReadyToShow()){

	        		// On a non-empty list an ad may still be shown, but show stays false so that
	        		// closing the ad opens no dialog.
	        		if(action.size() != 0){
	     	    		Toast.makeText(getBaseContext(),"Try the full version for unlimited schedules!",Toast.LENGTH_SHORT).show();
	     	    		show = false;
	     	    		if(counter > 4){
	     	    			counter = 0;
	     	    			interstitial.showAndLoad();
	     	    		}
	     	    	}
	        		else
	        		{
	        			// On an empty list the ad is shown first and the dialog opens from the
	        			// dismiss or failure callback; otherwise the dialog opens at once.
	        			if(counter > 4){
	     	    			counter = 0;
	     	    			show = true;
	     	    			interstitial.showAndLoad();
	     	    		}
	        			else{
	        				show = false;
	        				createSchedule();
	        			}
	        		}

            	}
            	else{

            		// When no ad is ready one is requested for later presses, and the same
            		// one-schedule limit applies without any ad.
            		interstitial.load();
            		show = false;
            		if(action.size() == 0)
            			createSchedule();
            		else
            			Toast.makeText(getBaseContext(),"Try the full version for unlimited schedules!",Toast.LENGTH_SHORT).show();
            			
            	}
           	}
           		
        });
        
        ImageButton refreshbutton = (ImageButton) this.findViewById(R.id.refresh_button);
        
        refreshbutton.setOnClickListener(new View.OnClickListener()
        {
               		
        	public void onClick(View v)
           	{
        		// getschedule() both rolls due repeating schedules forward and rebuilds the lists,
        		// so a refresh can change stored times.
        		getschedule();
        		adap.notifyDataSetChanged();
        		Toast.makeText(getBaseContext(),"Schedule refreshed",Toast.LENGTH_SHORT).show();
            }
           		
        });
        
        ImageButton clearexpired = (ImageButton) this.findViewById(R.id.clear_expired);
        
        clearexpired.setOnClickListener(new View.OnClickListener()
        {
               		
        	public void onClick(View v)
           	{
        		// clearExpired() deletes rows but does not touch the lists, so they are rebuilt
        		// here before the adapter is notified.
        		clearExpired();
        		getschedule();
        		adap.notifyDataSetChanged();
           	}
           		
        });
        
        ImageButton clearall = (ImageButton) this.findViewById(R.id.clear_all);
        
        clearall.setOnClickListener(new View.OnClickListener()
        {
               		
        	public void onClick(View v)
           	{
        		// The actual deletion happens only after the confirmation dialog's Yes button.
        		deleteall();
            }
           		
        });

        // Starts the service on every launch unless the user stopped it earlier.
        startservice();
        
    }
    
    /**
     * Does nothing while servicestopped is 1, so the many callers after data changes never restart
     * a service the user stopped; otherwise it resets the icon to stop and starts the service with
     * the application context.
     */
    public void startservice(){
        
        if(servicestopped == 0){
        	stopbutton.setImageResource(R.drawable.icon_stop);
        	Intent intent = new Intent(getApplicationContext(), CallScheduleService.class);
        	getApplicationContext().startService(intent);
        }
        
    }
    
 /**
  * Always stops the service and sets the play icon; the caller is responsible for updating and
  * persisting servicestopped.
  */
 public void stopservice(){
        
        stopbutton.setImageResource(R.drawable.icon_play);
        stopService (new Intent(CallSchedule.this, CallScheduleService.class));
		Toast.makeText(getBaseContext(),"CallSchedule service stopped",Toast.LENGTH_SHORT).show();
        
    }
    
    /**
     * Asks for confirmation, then deletes every row, shows the count returned by deleteAll(),
     * reloads the lists and starts the service if allowed.
     */
    public void deleteall(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete all schedules?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        long i = 0;
                        mDbHelper.open();
                        i = mDbHelper.deleteAll();
                   		Toast.makeText(getBaseContext(),"Deleted " + i + " item(s) from the database.",Toast.LENGTH_SHORT).show();
                            
                        // The helper is closed before getschedule() because that method opens and
                        // closes it itself.
                        mDbHelper.close();
                        getschedule();
                        adap.notifyDataSetChanged();
                        startservice();
               }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
               }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
   	 /**
   	  * The item id given here is the database row id from getItemId, which ScheduleEdit receives
   	  * as "_id" to load the row for editing.
   	  */
   	 @Override
	    protected void onListItemClick(ListView l, View v, int position, long idd) {
	        super.onListItemClick(l, v, position, idd);
	        
	        Intent i = new Intent(getBaseContext(), ScheduleEdit.class);
	        i.putExtra("_id", idd);
	       
	        startActivityForResult(i, ACTIVITY_EDIT);
    }
    
   	 
   	/**
   	 * Runs two passes over all rows. The first advances each due repeating schedule to its next
   	 * time and saves it with changeDT; the second clears and refills the static lists and stores
   	 * the active marks. Both passes use the same now, taken once at the start.
   	 */
   	private void getschedule(){
        Calendar c = Calendar.getInstance(); 
                      
        Long dtms;
        Long now = c.getTimeInMillis();
        Boolean valid = false;
        Long dlly;
        Integer dly = 0;
        Integer repeat;
        Long rowId;
        Long whene;
        
        mDbHelper.open();
        
        Cursor sCursor = mDbHelper.fetchAllSchedule();
        
        if (sCursor.moveToFirst())
        	do{
        		dtms = sCursor.getLong(sCursor.getColumnIndex("datetime"));
                whene = sCursor.getLong(sCursor.getColumnIndex("lenght"));
        		repeat = sCursor.getInt(sCursor.getColumnIndex("repeat"));
        		rowId = sCursor.getLong(sCursor.getColumnIndex("_id"));

        		valid = false;
        		// A repeating row is due once now passes its start time ("datetime"), or for Block
        		// Calls its end time ("lenght"), so a block period is moved only after it ends.
        		if(repeat > 0){
        			
                	if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls")){

        				if(now > whene)
        					valid = true;
                	}
                	else if(now > dtms)
        				valid = true;
        		}
        		       			
        		
       			if(valid){
       				
       				//repeat 1 for every minute, 2 for every 30 minutes, 3 for every hour,
       				//4 for every day, 5 for every work day, 6 for every week, 7 for every month
       				
    				if(repeat == 1){
    					
    					if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))    						
    						dly = 1440;
    					else
    						dly = 1;
    				}
    				
    				if(repeat == 2){
    					
    					if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))
    							dly = 1440;
    					else
    						dly = 30;
    				}
    				
    				if(repeat == 3){
    					
    					if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))
    						dly = 1440*7;
    					else
    						dly = 60;
    				}

    				// For Block Calls the codes 1 to 3 are remapped, giving steps of one day, one
    				// day and one week. Code 7 gets no step because the monthly branch below never
    				// uses it.
    				if(repeat == 4) dly = 1440;
       				if(repeat == 5) dly = 1440;
       				if(repeat == 6) dly = 1440*7;
       				if(repeat == 7) dly = 0;

    				
    				// Codes above 7 are taken as a raw step in milliseconds; codes 1 to 7 are
    				// minutes turned into milliseconds, so 30 becomes 1,800,000.
    				if(repeat > 7){
    					dly = repeat;
    					dlly = dly.longValue();
    				}
    				else
    					dlly = dly.longValue() * 60 * 1000;

                	// Work-day path, for code 5 and for Block Calls with code 2. The run time
                	// moves to the first whole step strictly after now, then skips a weekend.
                	if((sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls") && repeat == 2) || repeat == 5)
                	{
                		// Number of steps needed to pass now: with start Monday 09:00, a one-day
                		// step and now Wednesday 10:00, the difference of two days and one hour
                		// divides to 2, plus 1 gives 3 days, so the start becomes Thursday 09:00.
                		Long dday = dlly * ((now - dtms) / dlly + 1);
                		dtms = dtms + dday;
                		Date dd = new Date(dtms);
    					int wd = dd.getDay();
    					// Date.getDay() gives 6 for Saturday and 0 for Sunday, so a landing on
    					// Saturday adds two days and a landing on Sunday adds one, both reaching
    					// Monday.
    					if(wd == 6)
    						dtms = dtms + (1000 * 60 * 60 * 24 * 2);
    					if(wd == 0)
    						dtms = dtms + (1000 * 60 * 60 * 24 * 1);
    					
    					if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))
    					{
        					// For Block Calls the end time moves by the same number of days as the
        					// start, then gets the same weekend skip, keeping the period's length.
        					whene = whene + dday;
        					dd = new Date(whene);
        					wd = dd.getDay();
        					if(wd == 6)
        						whene = whene + (1000 * 60 * 60 * 24 * 2);
        					if(wd == 0)
        						whene = whene + (1000 * 60 * 60 * 24 * 1);
    					}
    					
                	}
                	else if((sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls") && repeat == 4) || repeat == 7)
                	{
                		// Monthly path, for code 7 and for Block Calls with code 4. The start
                		// moves by exactly one calendar month, with December (month 11) going to
                		// January of the next year; the block end is moved the same way.
                		Date dd = new Date(dtms);
    					int mnth = dd.getMonth();
    					
    					if(mnth + 1 > 11){
    						dd.setYear(dd.getYear() + 1);
    						dd.setMonth(0);
    					}
	    				else
	    					dd.setMonth(mnth+1);
                		dtms = dd.getTime();
                		
	                	if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))
	                	{
	                		dd = new Date(whene);
	    					mnth = dd.getMonth();
	    					
	    					if(mnth + 1 > 11){
	    						dd.setYear(dd.getYear() + 1);
	    						dd.setMonth(0);
	    					}
		    				else
		    					dd.setMonth(mnth+1);
	    					whene = dd.getTime();
	                	}
                	}
                	else
                	{
            			
                		// Fixed-step path. If now is within one step after the start, the start
                		// advances by one step. Otherwise the step is multiplied: start 10:00,
                		// step 30 minutes and now 11:10 give a diff of 40 minutes, a factor of
                		// 1+1=2, and a new start of 11:00.
                		Long diff = now - (dtms + dlly);
        				if(diff > 0)
        					dlly = dlly * (diff/dlly + 1);

	    				if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls"))
	    				{
	    					whene = whene + dlly;
	    				}
	    				
	    				dtms = dtms + dlly;
                	}
    				
    				// Stores the new start and end for this row; rows that are not due are never
    				// written.
    				mDbHelper.changeDT(rowId, dtms, whene);
           		}
        	}
        	while(sCursor.moveToNext());
        	
        sCursor.close();
        // Queries again so that the second pass sees the times just written by changeDT.
        sCursor = mDbHelper.fetchAllSchedule();
        String phnumber;
        Long lnght;
        Long idd = 0l;
        String act = "";
    	Integer actv = 0;

    	// All lists are cleared together and each row below appends to every one of them, which
    	// keeps the indexes aligned for the adapter.
    	action.clear();
    	number.clear();
    	when.clear();
    	id.clear();
    	activ.clear();
    	lenght.clear();
    	reply.clear();
    	name.clear();
    	rep.clear();
    	Boolean notfound = true;
    	Long activpos = null;   	
		
        if (sCursor.moveToFirst())
        {
        	do{
   				dtms = sCursor.getLong(sCursor.getColumnIndex("datetime"));
   				when.add(dtms);
   				
                act = sCursor.getString(sCursor.getColumnIndex("action"));
   				action.add(act);
   				name.add(sCursor.getString(sCursor.getColumnIndex("name")));

	        	phnumber = sCursor.getString(sCursor.getColumnIndex("phnumber"));
                // Only the part before the first colon is displayed as the number.
                if(phnumber.contains(":"))
                    phnumber = phnumber.substring(0, phnumber.indexOf(":"));

	        	if((act.contentEquals("Send Email"))){
	        		String emailopt = sCursor.getString(sCursor.getColumnIndex("emailopt"));
	        		String subject = sCursor.getString(sCursor.getColumnIndex("block"));
	        		
	        		// An email's subject (the "block" column) is shown in place of a number. In a
	        		// non-empty "emailopt" value, the first character is a flag, the text up to
	        		// the first "||" is the numbering, and "before:" and "after:" mark the text
	        		// placed around it. When the flag is "1" the shown subject becomes subject,
	        		// then before, then numbering, then after.
	        		if(emailopt.length() > 0){
	    				String numbering = emailopt.substring(1, emailopt.indexOf("||"));
	    				String before = emailopt.substring(emailopt.indexOf("before:")+7, emailopt.indexOf("||",emailopt.indexOf("before:")));
	    				String after = emailopt.substring(emailopt.indexOf("after:")+6);
	    				
	    				
	    				if(emailopt.substring(0,1).contentEquals("1"))
	    					subject = subject + before + numbering + after;
	    				        					
	    				phnumber = subject;
	    				
	    			}
	        		else
	        			phnumber = subject;
	        	}
	        	
	   			number.add(phnumber);

	   			reply.add(sCursor.getInt(sCursor.getColumnIndex("reply")));
	   			rep.add(sCursor.getInt(sCursor.getColumnIndex("repeat")));
	   			lnght = sCursor.getLong(sCursor.getColumnIndex("lenght"));
	   			lenght.add(sCursor.getLong(sCursor.getColumnIndex("lenght")));

	   			
		        idd = sCursor.getLong(sCursor.getColumnIndex("_id"));
	   			id.add(idd);
	   			
	   			actv = sCursor.getInt(sCursor.getColumnIndex("active"));
	   			  			    	
	   			// Positive active marks are cleared in the database before being set again below.
	   			// Negative marks, such as done, deactivated and cancelled, are kept and copied to
	   			// the list unchanged.
	   			if(actv > 0)
	   				mDbHelper.clearActive(idd);
	   			
	   			if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls")){

                	// A block schedule whose period contains now, and which has no negative mark,
                	// is marked 2 in both the list and the database.
                	if(now > dtms && now < lnght && actv >= 0){
	   					activ.add(2);
	   					mDbHelper.setActive(idd,2);
	   				}
                	else
                		activ.add(actv);
	   			}
	   			else{
	   				// Only the first non-block row in cursor order that lies in the future and has
	   				// no negative mark is marked 1; its id is kept and written after the loop.
	   				if(notfound){
	   					if(now < dtms && actv >= 0){
	   						notfound = false;
	   						activ.add(1);
	   						activpos = sCursor.getLong(sCursor.getColumnIndex("_id"));
	   					}
	   					else
	   						activ.add(actv);
	   				}
	   				else
	   					activ.add(actv);
	   			}
   		}
           	while(sCursor.moveToNext());
        	
        	// activpos stays null when no row qualifies, and then no row gets the active mark.
        	if(activpos != null)
        		mDbHelper.setActive(activpos, 1);
        }
        		
        sCursor.close();
        mDbHelper.close();
   	}

       /**
        * Deletes every non-repeating schedule whose time has passed, judged by the end time for
        * Block Calls and the start time for the others, and shows how many were removed.
        */
       public void clearExpired(){
           	
       	mDbHelper.open();
       	Cursor sCursor = mDbHelper.fetchAllSchedule();
       	   
           Calendar c = Calendar.getInstance(); 
                         
           Long dtms;
           Long c_id;
           Long now = c.getTimeInMillis();
           int items = 0;
           Integer rep;
           Long lnght;
                   		
           if (sCursor.moveToFirst())
           	do{
         		dtms = sCursor.getLong(sCursor.getColumnIndex("datetime"));
         		lnght = sCursor.getLong(sCursor.getColumnIndex("lenght"));
         		c_id = sCursor.getLong(sCursor.getColumnIndex("_id"));
         		rep = sCursor.getInt(sCursor.getColumnIndex("repeat"));
         		
                	if(sCursor.getString(sCursor.getColumnIndex("action")).contentEquals("Block Calls")){

                    	if(now > lnght && rep == 0){
       						mDbHelper.deleteSchedule(c_id);
                			items++;
                		}
                	}
             	  	else if(now > dtms && rep == 0){
				   			mDbHelper.deleteSchedule(c_id);
				   			items++;
				   		}
           		
           	}
           	while(sCursor.moveToNext());
              
       	Toast.makeText(getBaseContext(),"Deleted " + items + " items from database",Toast.LENGTH_SHORT).show();
       	
       	sCursor.close();
           
       	mDbHelper.close();
       	
   	}
   	   	
   	 /**
   	  * Static adapter that binds rows from the activity's static lists; the five action icons are
   	  * decoded once in the constructor and reused for every row.
   	  */
   	 public static class EfficientAdapter extends BaseAdapter {
         private LayoutInflater mInflater;
         private Context context;
         private Bitmap mIconCall;
         private Bitmap mIconDial;
         private Bitmap mIconSMS;
         private Bitmap mIconEmail;
         private Bitmap mIconBlock;
   	    	 
         public EfficientAdapter(Context context) {
             // Cache the LayoutInflate to avoid asking for a new one each time.
             mInflater = LayoutInflater.from(context);
             // Icons bound to the rows.
             mIconCall = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_call2);
             mIconDial = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_dial2);
             mIconSMS = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sms2);
             mIconEmail = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_email);
             mIconBlock = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_block2);
             
             this.context = context;
             
         }
         
         /**
          * The number of items in the list is the number of loaded schedules.
          *
          * @see android.widget.ListAdapter#getCount()
          */
         public int getCount() {
             return action.size();
         }


         /**
          * Returns the position itself rather than a data object.
          */
         public Object getItem(int position) {
         	return position;
         }

         /**
          * Use the schedule's database row id as the item id.
          *
          * @see android.widget.ListAdapter#getItemId(int)
          */
         public long getItemId(int position) {
   	        // Returns the database row id, which list clicks and context menu actions use to
   	        // address the row.
   	        return id.get(position);
         }

         /**
          * Make a view to hold each row.
          *
          * @see android.widget.ListAdapter#getView(int, android.view.View,
          *      android.view.ViewGroup)
          */
         public View getView(int position, View convertView, ViewGroup parent) {
             // A ViewHolder keeps references to children views to avoid unneccessary calls
             // to findViewById() on each row.
             ViewHolder holder;

             // When convertView is not null, we can reuse it directly, there is no need
             // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
             if (convertView == null) {
                 convertView = mInflater.inflate(R.layout.schedulelist, null);

                 // Creates a ViewHolder and store references to the child views
                 // we want to bind data to.
                 holder = new ViewHolder();
                 holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                 holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                 holder.text3 = (TextView) convertView.findViewById(R.id.text3);
                 holder.text4 = (TextView) convertView.findViewById(R.id.text4);

                 holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                 convertView.setTag(holder);
             } else {
                 // Get the ViewHolder back to get fast access to the TextViews.
                 holder = (ViewHolder) convertView.getTag();
             }

             // An empty name falls back to the action label as the row title.
             if(name.get(position).contentEquals(""))
             	holder.text1.setText(action.get(position));
             else
             	holder.text1.setText(name.get(position));
             
             holder.text1.setTextColor(Color.rgb(255, 255, 255));
             
             // Numbers of 20 characters or more are cut to their first 19 characters plus "...".
             if(number.get(position).length() < 20)
             	holder.text2.setText(number.get(position));
             else
              	holder.text2.setText(number.get(position).substring(0, 19) + "...");
              
             Date date = new Date();
             date.setTime(when.get(position));
             
             holder.text3.setText(sdf.format(date).toString());
             
             if(action.get(position).equals("Send SMS"))
             	holder.icon.setImageBitmap(mIconSMS);
             else if(action.get(position).equals("Send Email"))
              	holder.icon.setImageBitmap(mIconEmail);
              else if(action.get(position).equals("Show Dial"))
               	holder.icon.setImageBitmap(mIconDial);
            else if(action.get(position).equals("Block Calls")){
            	// For Block Calls the third line shows the start in the full format followed by
            	// the end as zero-padded HH:mm; for example an end at 7:05 becomes "07:05".
            	Date date_end = new Date();
            	
                date_end.setTime(lenght.get(position));
                
                String hourstr, minstr;
                
                Integer hour = date_end.getHours();
                if(hour < 10)
                	hourstr = "0" + hour.toString();
                else
                	hourstr = hour.toString();
                Integer minute = date_end.getMinutes();
                if(minute < 10)
                	minstr = "0" + minute.toString();
                else
                	minstr = minute.toString();
                
                holder.text3.setText(sdf.format(date).toString() + " - " + hourstr + ":" + minstr);
            	
            	// For Block Calls the second line shows the reply flag instead of a number, so the
            	// number set earlier is replaced.
            	if(reply.get(position) == 1)
            		holder.text2.setText("with reply");
            	else
            		holder.text2.setText("no reply");
               	holder.icon.setImageBitmap(mIconBlock);
            }
             else
               	holder.icon.setImageBitmap(mIconCall);

             Calendar c = Calendar.getInstance();
             Long now = c.getTimeInMillis();
             
             // The status line starts as scheduled or expired from the start time, then the active
             // codes below overwrite it, and " repeating" is added for any repeat code above 0.
             if(now < when.get(position)){
             	holder.text4.setText("scheduled");
 	    			holder.text4.setTextColor(Color.rgb(58, 80, 227));
             }else
             {
             	holder.text4.setText("expired");
             	holder.text4.setTextColor(Color.rgb(95, 96, 10));
             }

          	if(activ.get(position).equals(1)){
            	holder.text4.setText("active");
            	holder.text4.setTextColor(Color.rgb(255, 0, 0));
            }
          	if(activ.get(position).equals(2)){
            	holder.text4.setText("block active");
            	holder.text4.setTextColor(Color.rgb(255, 0, 0));
            }
          
          	if(activ.get(position).equals(-1)){
            	holder.text4.setText("done");
            	holder.text4.setTextColor(Color.rgb(0, 255, 0));
            }
          	if(activ.get(position).equals(-3)){
            	holder.text4.setText("deactivated");
            	holder.text4.setTextColor(Color.rgb(255, 255, 0));
            }
          	if(activ.get(position).equals(-5)){
            	holder.text4.setText("cancelled");
            	holder.text4.setTextColor(Color.rgb(255, 255, 0));
            }
          	
          	if(rep.get(position) > 0){
            	holder.text4.setText(holder.text4.getText() + " repeating");
            }
              
             return convertView;
         }

         static class ViewHolder {
             TextView text1;
             TextView text2;
             TextView text3;
             TextView text4;

             ImageView icon;
         }
     }
   	    
       	/**
       	 * Opens the action chooser. The index-to-action mapping in the choice handler must follow
       	 * the order of R.array.activities, and act starts as "Place Call" because item 0 is
       	 * pre-selected.
       	 */
       	private void createSchedule(){
               
       		act = "Place Call";
               
       		AlertDialog.Builder alert = new AlertDialog.Builder(this);

       		alert.setTitle(R.string.dialog_text);
       		alert.setIcon(R.drawable.icon_logo2);
       		
       		alert.setSingleChoiceItems(R.array.activities, 0, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int whichButton) {
   								
        		if(whichButton == 0){	
                	Toast toast = Toast.makeText(getApplicationContext(), "Schedule a Call to be placed automatically to a chosen number.", Toast.LENGTH_SHORT);
                  	toast.setGravity(Gravity.BOTTOM, 0, 0);
                  	toast.show();
                  	act = "Place Call";
                }
                if(whichButton == 1){	
                	Toast toast = Toast.makeText(getApplicationContext(), "Instead of placing an automatic call, schedule to show the dial screen.", Toast.LENGTH_SHORT);
                	toast.setGravity(Gravity.BOTTOM, 0, 0);
                  	toast.show();
                  	act = "Show Dial";
                }
                if(whichButton == 2){	
                 	Toast toast = Toast.makeText(getApplicationContext(), "Schedule an SMS to be sent to a chosen number.", Toast.LENGTH_SHORT);
                 	toast.setGravity(Gravity.BOTTOM, 0, 0);
                   	toast.show();
                   	act = "Send SMS";
                }
                if(whichButton == 3){	
                 	Toast toast = Toast.makeText(getApplicationContext(), "Block calls in the scheduled period.", Toast.LENGTH_SHORT);
                 	toast.setGravity(Gravity.BOTTOM, 0, 0);
                   	toast.show();
                   	act = "Block Calls";
                }
                if(whichButton == 4){	
                 	Toast toast = Toast.makeText(getApplicationContext(), "Schedule an email to be sent automatically.", Toast.LENGTH_SHORT);
                 	toast.setGravity(Gravity.BOTTOM, 0, 0);
                   	toast.show();
                   	act = "Send Email";
                }
            }
            });

            // Logs a screen view named after the chosen action, then opens ScheduleEdit with the
            // action in the "Activity" extra; when act is empty after a cancel, no editor is
            // started.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                         
                		Tracker trcker = getTracker(TrackerName.APP_TRACKER);
                		trcker.setScreenName(act + " screen");
                        trcker.send(new HitBuilders.AppViewBuilder().build());
                		
                		if(act.contentEquals("Place Call")){
                            Intent i = new Intent(getApplicationContext(), ScheduleEdit.class);
                            i.putExtra("Activity", act);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        }
                        if(act.contentEquals("Show Dial")){
                            Intent i = new Intent(getApplicationContext(), ScheduleEdit.class);
                            i.putExtra("Activity", act);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        }
                        if(act.contentEquals("Send SMS")){
                            Intent i = new Intent(getApplicationContext(), ScheduleEdit.class);
                            i.putExtra("Activity", act);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        }
                   		if(act.contentEquals("Block Calls")){    	 
                   			Intent i = new Intent(getApplicationContext(), ScheduleEdit.class);
                            i.putExtra("Activity", act);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        }
                   		if(act.contentEquals("Send Email")){    	 
                   			
                   			Intent i = new Intent(getApplicationContext(), ScheduleEdit.class);
                            i.putExtra("Activity", act);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        }
                }
            });
                     
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                         dialog.cancel();
                         act="";
                    }
            });
            
            AlertDialog ad = alert.create();
            Window window = ad.getWindow();
            // Blurs whatever is behind the dialog while it is shown.
            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            ad.show();

       }
       	
       	
       	/**
       	 * Any return from ScheduleEdit, saved or cancelled, reloads the schedules, refreshes the
       	 * list and restarts the service if it is allowed.
       	 */
       	@Override
    	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	    super.onActivityResult(requestCode, resultCode, data);
    		getschedule();
    		adap.notifyDataSetChanged();
           startservice();

    	}
       	
       	@Override
       	protected void onPause() {
           super.onPause();	         
         }
   
         /**
          * Rebuilds the date format in case the system settings changed while the activity was in
          * the background, then reloads the list and starts the service if it is allowed.
          */
         @Override
         protected void onResume() {
           super.onResume();
           
           String dfv = "";
           String tfv = "";
           Boolean valid = true;
           
           try {
   		    dfv = Settings.System.getString(getContentResolver(),Settings.System.DATE_FORMAT);
   	    	tfv = Settings.System.getString(getContentResolver(),Settings.System.TIME_12_24);
   		} catch (Exception e) {
   		    valid = false;
   		}
   		
   		if(valid == false || dfv == null || dfv.length() <= 1){
   			if(tfv != null){
				if(tfv.contentEquals("24"))
					dfv = "dd-MM-yyyy HH:mm:ss";
				else
					dfv = "dd-MM-yyyy hh:mm:ss aa";
			}
			else
				dfv = "dd-MM-yyyy HH:mm:ss";
   		}
   		else{
			if(tfv != null){
				if(tfv.contentEquals("24"))
					dfv = dfv + " HH:mm:ss";
				else
					dfv = dfv + " hh:mm:ss aa";
			}
			else
				dfv = dfv + " HH:mm:ss";
   		}
   		
   		try{
   			sdf = new SimpleDateFormat(dfv);
   		}
   		catch(Exception e){
   			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
   		}
           
           getschedule();
       	   adap.notifyDataSetChanged();
       	   startservice();

         }
         
			@Override
			protected void onDestroy() {
				super.onDestroy();
			}
         
           @Override
           public void onCreateContextMenu(ContextMenu menu, View v,
                   ContextMenu.ContextMenuInfo menuInfo) {
               super.onCreateContextMenu(menu, v, menuInfo);
               menu.add(0, DEACTIVATE_ID, 0, R.string.menu_deactivate);
               menu.add(0, DELETE_ID, 0, R.string.menu_delete);
           }

           /**
            * info.id is the row id from getItemId. Deactivate toggles the stored active value
            * between -3 (shown as deactivated) and 0; delete removes the row. Both refresh only
            * when the row was found or deleted.
            */
           @Override
           public boolean onContextItemSelected(MenuItem item) {
               
               AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
               Long x = info.id;
               
               switch(item.getItemId()) {
                   case DEACTIVATE_ID:
                       {
                           int status = 0;
                    		Cursor cr = null;
                    		mDbHelper.open();
                    		cr = mDbHelper.fetchSchedule(x);
                    		
                    		if (cr.moveToFirst()){
                    			
                    			status = cr.getInt(cr.getColumnIndex("active"));
                    			if(status == -3)
                    				mDbHelper.setActive(x, 0);
                    			else
                    				mDbHelper.setActive(x, -3);
                    			
                    			cr.close();
                    			
                    			// The helper is closed before startservice() and getschedule()
                    			// run, because getschedule() opens it again.
                    			mDbHelper.close();
                    			startservice();
                    			getschedule();
                               adap.notifyDataSetChanged();
                           }
                    		else {
                    		 	cr.close();
                    			mDbHelper.close();
                    		}
                       }
                       return true;
                       
                   case DELETE_ID:
                       mDbHelper.open();
               			if(mDbHelper.deleteSchedule(x)){
                            mDbHelper.close();
                            getschedule();
        					adap.notifyDataSetChanged();
            				startservice();
               			}
               			else
               				mDbHelper.close();
                       return true;
               }
               
               return super.onContextItemSelected(item);
           }
           
}
