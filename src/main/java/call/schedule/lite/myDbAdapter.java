/*
 * Stores call schedules in one SQLite table and exposes insert, delete, query and single-field
 * update operations on it. The nested helper creates the table, and on a version change it drops
 * and recreates it. open() must run before any other method, because it sets the helper and
 * database fields that every query uses, and close() releases them. The row-changing methods share
 * one pattern: they read the row through fetchSchedule, copy its stored columns into a
 * ContentValues, replace one or two of them, and write the result back with an update keyed by
 * _id.
 */
package call.schedule.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class myDbAdapter {
	
	/**
	 * Column names used both in the create statement and by callers reading cursors; each string
	 * must match DATABASE_CREATE exactly, so renaming one means changing the table definition and
	 * the version together.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_PHNUMBER = "phnumber";
	public static final String KEY_WHEN = "datetime";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_DELAY = "delay";
	public static final String KEY_HANGUP = "hangup";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_HIDENR = "hidenr";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_SMS = "sms";
	public static final String KEY_EMAILCC = "emailcc";
	public static final String KEY_EMAILOPT = "emailopt";
	/**
	 * The constant name differs from its column; the column is "lenght", as spelled in the table
	 * definition.
	 */
	public static final String KEY_BLOCKEND = "lenght";
	public static final String KEY_REPLY = "reply";
	public static final String KEY_NAME = "name";
	public static final String KEY_BLOCK = "block";
	public static final String KEY_CALLVOLUME = "callvolume";
	public static final String KEY_SPEAKER = "speaker";
	public static final String KEY_ALARMURI = "alarmuri";
	public static final String KEY_VIBRATE = "vibrate";
	public static final String KEY_CANCELLED = "cancelled";
	public static final String KEY_ID = "_id";

	private static final String DATABASE_NAME = "scheduleDB";
	private static final String DATABASE_TABLE = "scheduleTable";
	// change for database changes
	private static final int DATABASE_VERSION = 9;

	
	/**
	 * Columns declared not null (action, phnumber, sms, emailcc, emailopt) reject null; under
	 * SQLite type affinity the "long" and "string" declarations get NUMERIC affinity, so text that
	 * looks like a number is stored as a number.
	 */
	private static final String DATABASE_CREATE =
        "create table scheduleTable (_id integer primary key autoincrement, action text not null, phnumber text not null, datetime long, " +
        "repeat integer, delay integer, hangup integer, alarm integer, hidenr integer, active integer, sms text not null, emailcc text not null, emailopt text not null, " +
        "lenght long, reply integer, name string, block string, callvolume integer, speaker integer, alarmuri string, vibrate integer, cancelled integer);"; 	
		
	/**
	 * Kept only so open() can build a new DatabaseHelper each time it is called.
	 */
	private final Context mCtx;
	
	/**
	 * SQLiteOpenHelper subclass that opens the scheduleDB file at DATABASE_VERSION and runs
	 * onCreate or onUpgrade as the stored version requires.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file is first created, so the table exists before any
            // query.
            db.execSQL(DATABASE_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("CallSchedule", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // No migration is attempted: the old table and all its rows are removed before
            // onCreate builds an empty one.
            db.execSQL("DROP TABLE IF EXISTS scheduleTable");
            onCreate(db);
        }
    }
	    
    /**
     * Both stay null until open() runs; any query or update called before then throws
     * NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public myDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Tries for a writable database and falls back to a readable one on SQLiteException; after
     * that fallback mDb may be read-only, so the insert, update and delete methods can throw.
     * Returns this so that construction and opening can be chained.
     */
    public myDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            mDb = mDbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
        	mDb = mDbHelper.getReadableDatabase();
        }
        return this;
    }

    public void close() {
    	// Closes the helper and its database; a later open() builds a new helper, so the adapter
    	// can be reused.
    	mDbHelper.close();
    }
    
    /**
     * Inserts one row and returns its new _id, or -1 if SQLiteDatabase.insert fails, for example
     * when a not-null text column is passed null. Here active is the first parameter, while
     * updateSchedule takes it after hidenr.
     */
    public long createSchedule(Integer active, String action, String phnumber, Long when, Integer repeat, Integer delay, Integer hangup, 
    		Integer alarm, Boolean hidenr, String sms, String emailcc, String emailopt, Long lenght, Integer reply, String name, String block, 
    		Integer callvolume, Integer speaker, String alarmuri, Integer vibrate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACTION, action);
        initialValues.put(KEY_PHNUMBER, phnumber);
        initialValues.put(KEY_WHEN, when);
        initialValues.put(KEY_REPEAT, repeat);
        initialValues.put(KEY_DELAY, delay);
        initialValues.put(KEY_HANGUP, hangup);
        initialValues.put(KEY_ALARM, alarm);
        // ContentValues binds a Boolean as 1 or 0, so readers such as setActive get hidenr back
        // with getInt.
        initialValues.put(KEY_HIDENR, hidenr);
        initialValues.put(KEY_ACTIVE, active);
        initialValues.put(KEY_SMS, sms);
        initialValues.put(KEY_EMAILCC, emailcc);
        initialValues.put(KEY_EMAILOPT, emailopt);
        initialValues.put(KEY_BLOCKEND, lenght);
        initialValues.put(KEY_REPLY, reply);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_BLOCK, block);
        initialValues.put(KEY_CALLVOLUME, callvolume);
        initialValues.put(KEY_SPEAKER, speaker);
        initialValues.put(KEY_ALARMURI, alarmuri);
        initialValues.put(KEY_VIBRATE, vibrate);
        // New rows start with cancelled 0; cancelled() later sets it to 1 and dismissed() sets it
        // to -1.
        initialValues.put(KEY_CANCELLED, 0);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteSchedule(long rowId) {    	
        // rowId is a long, so the concatenated where clause holds only digits; returns true when
        // at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
    }
    
    public long deleteAll() {
    	   	 
        // The where clause "1" matches every row and makes delete return how many rows it removed.
        return mDb.delete(DATABASE_TABLE, "1", null);
    }

    public Cursor fetchAllSchedule() {
        String[] cols = { KEY_ID, KEY_ACTION, KEY_PHNUMBER, KEY_WHEN, KEY_REPEAT, KEY_DELAY, KEY_HANGUP, KEY_ALARM, 
        		KEY_HIDENR, KEY_ACTIVE, KEY_SMS, KEY_EMAILCC, KEY_EMAILOPT, KEY_BLOCKEND, KEY_REPLY, KEY_NAME, KEY_BLOCK, KEY_CALLVOLUME,
        		KEY_SPEAKER, KEY_ALARMURI, KEY_VIBRATE, KEY_CANCELLED };
    	
        // Every row, ordered by datetime ascending; the caller owns the returned cursor and must
        // close it.
        return mDb.query(DATABASE_TABLE, cols, null, null, null, null, KEY_WHEN);
    }

    public Cursor fetchSchedule(long rowId) throws SQLException {
        
    	// Because _id is the primary key, the cursor holds at most one row and is empty when rowId
    	// does not exist; every update helper below relies on this and closes the cursor itself.
    	Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_ACTION, KEY_PHNUMBER, KEY_WHEN, KEY_REPEAT, KEY_DELAY, KEY_HANGUP, 
            		KEY_ALARM, KEY_HIDENR, KEY_ACTIVE, KEY_SMS, KEY_EMAILCC, KEY_EMAILOPT, KEY_BLOCKEND, KEY_REPLY, KEY_NAME, KEY_BLOCK, KEY_CALLVOLUME,
            		KEY_SPEAKER, KEY_ALARMURI, KEY_VIBRATE, KEY_CANCELLED }, KEY_ID + "=" + rowId, null,
                        null, null, null, null);
        
        return mCursor;
    }
    
    public Cursor fetchActive() throws SQLException {
    	
    	String[] cols = { KEY_ID, KEY_ACTION, KEY_PHNUMBER, KEY_WHEN, KEY_REPEAT, KEY_DELAY, KEY_HANGUP, 
                KEY_ALARM, KEY_HIDENR, KEY_ACTIVE, KEY_SMS, KEY_EMAILCC, KEY_EMAILOPT, KEY_BLOCKEND, KEY_REPLY, KEY_NAME, KEY_BLOCK, KEY_CALLVOLUME,
                KEY_SPEAKER, KEY_ALARMURI, KEY_VIBRATE, KEY_CANCELLED };
            
        // Rows whose active column is 1, earliest datetime first.
        return mDb.query(DATABASE_TABLE, cols, KEY_ACTIVE + "=1", null, null, null, KEY_WHEN);
    }
    
    public Cursor fetchBlock() throws SQLException {
    	
    	// This column list leaves out emailcc and emailopt, so getColumnIndex for those two
    	// returns -1 on the cursor returned here.
    	String[] cols = { KEY_ID, KEY_ACTION, KEY_PHNUMBER, KEY_WHEN, KEY_REPEAT, KEY_DELAY, KEY_HANGUP, 
                KEY_ALARM, KEY_HIDENR, KEY_ACTIVE, KEY_SMS, KEY_BLOCKEND, KEY_REPLY, KEY_NAME, KEY_BLOCK, KEY_CALLVOLUME,
                KEY_SPEAKER, KEY_ALARMURI, KEY_VIBRATE, KEY_CANCELLED };
            
        // Rows whose active column is 2, ordered by datetime.
        return mDb.query(DATABASE_TABLE, cols, KEY_ACTIVE + "=2", null, null, null, KEY_WHEN);
    }
    
public Cursor fetchNextBlock() throws SQLException {
    	
    	// Same column list as fetchBlock, without emailcc and emailopt.
    	String[] cols = { KEY_ID, KEY_ACTION, KEY_PHNUMBER, KEY_WHEN, KEY_REPEAT, KEY_DELAY, KEY_HANGUP, 
                KEY_ALARM, KEY_HIDENR, KEY_ACTIVE, KEY_SMS, KEY_BLOCKEND, KEY_REPLY, KEY_NAME, KEY_BLOCK, KEY_CALLVOLUME,
                KEY_SPEAKER, KEY_ALARMURI, KEY_VIBRATE, KEY_CANCELLED };
            
        // Rows whose active column is 3, ordered by datetime.
        return mDb.query(DATABASE_TABLE, cols, KEY_ACTIVE + "=3", null, null, null, KEY_WHEN);
    }
    
    /**
     * Rewrites the row with the same values except active; for example setActive(5, 2) moves row 5
     * out of fetchActive's result and into fetchBlock's. Returns false when the row is missing or
     * the update changes nothing. Exceptions from fetchSchedule are not caught here.
     */
    public boolean setActive(long rowId, int active) {
    	
    	boolean Ret = false;
    	
        Cursor c = fetchSchedule(rowId);

        if (c != null) {
        	// An empty cursor means no such row; it is closed before returning so it is not
        	// leaked.
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }  
        
        ContentValues args = new ContentValues();

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, c.getLong(c.getColumnIndex(KEY_WHEN)));
    	args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        // The only value taken from the argument; every other column is read back from the
        // existing row.
        args.put(KEY_ACTIVE, active);
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        args.put(KEY_EMAILOPT, c.getString(c.getColumnIndex(KEY_EMAILOPT)));
        args.put(KEY_BLOCKEND, c.getLong(c.getColumnIndex(KEY_BLOCKEND)));
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        args.put(KEY_CANCELLED, c.getInt(c.getColumnIndex(KEY_CANCELLED)));

		// Closed only after every value has been copied, since args must be complete before the
		// update.
		c.close();
        
        // The update matches by _id alone, so at most one row changes and Ret turns true only when
        // it did.
        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;
    }
    
    /**
     * Same read-copy-write pattern, replacing datetime with dtms and the lenght column with whene
     * while keeping active, cancelled and the rest.
     */
    public boolean changeDT(long rowId, long dtms, long whene) {

    	boolean Ret = false;
    	
        Cursor c = fetchSchedule(rowId);

        if (c != null) {
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }
        
        ContentValues args = new ContentValues();

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, dtms);
        args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        args.put(KEY_ACTIVE, c.getInt(c.getColumnIndex(KEY_ACTIVE)));
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        args.put(KEY_EMAILOPT, c.getString(c.getColumnIndex(KEY_EMAILOPT)));
        args.put(KEY_BLOCKEND, whene);
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        args.put(KEY_CANCELLED, c.getInt(c.getColumnIndex(KEY_CANCELLED)));

		c.close();
        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;

    }
    
    /**
     * Has the same effect as setActive(rowId, 0): with active 0 the row no longer appears in
     * fetchActive, fetchBlock or fetchNextBlock.
     */
    public boolean clearActive(long rowId) {

    	boolean Ret = false;
    	
        Cursor c = fetchSchedule(rowId);

        if (c != null) {
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }
        
        ContentValues args = new ContentValues();

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, c.getLong(c.getColumnIndex(KEY_WHEN)));
        args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        args.put(KEY_ACTIVE, 0);
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        args.put(KEY_EMAILOPT, c.getString(c.getColumnIndex(KEY_EMAILOPT)));
        args.put(KEY_BLOCKEND, c.getLong(c.getColumnIndex(KEY_BLOCKEND)));
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        args.put(KEY_CANCELLED, c.getInt(c.getColumnIndex(KEY_CANCELLED)));
        
		c.close();

        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;
    }
    
    // Numbers count up by one; a trailing letter advances, wrapping Z->A and z->a.
    public String incrementST(String value) {
    	
    	String ret;
    	
    	// An empty string is returned unchanged.
    	if (value.length()>0) {
    		if (TextUtils.isDigitsOnly(value)) {
    			int nr;
    			nr = Integer.parseInt(value);
    			ret = String.valueOf(nr+1);
    		} else {
    			char c;
    			int v;
    			c = value.charAt(value.length()-1);
    			v = (int)c;
    			// Range 65 to 90 is 'A' to 'Z'; a last character of 'Z' steps past 90 and is reset
    			// to 65, giving 'A'.
    			if ((v>=65)&&(v<=90)) {
    				if (++v>90) v = 65;
    				c = (char)v;
    				if (value.length()>1) ret = value.substring(0,(value.length()-1)) + String.valueOf(c);
    				else ret = String.valueOf(c);
    			} else {
    				// Range 97 to 122 is 'a' to 'z', wrapped the same way; any other last
    				// character, such as "A1", leaves value unchanged.
    				if ((v>=97)&&(v<=122)) {
    					if (++v>122) v = 97;
    					c = (char)v;
    					if (value.length()>1) ret = value.substring(0,(value.length()-1)) + String.valueOf(c);
        				else ret = String.valueOf(c);
    				}	
    				else ret = value;
    			}
    		}
    	} else ret = value;
    	
    	return ret;
    	
    }
    
/**
 * Increases the counter stored inside emailopt and writes the row back with every other column
 * unchanged. Any exception from fetchSchedule is logged and the method returns false.
 */
public boolean incrementDB(long rowId) {

    	boolean Ret = false;
    	
    	Cursor c = null;
    	
        try	{
        c = fetchSchedule(rowId);
        }	catch (Exception e) {
        	Log.e("CallSchedule", "DB exception", e); 
        }

        if (c != null) {
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }
        
        ContentValues args = new ContentValues();
        
        String emailopt = c.getString(c.getColumnIndex(KEY_EMAILOPT));
        // emailopt is read as one leading character, then the counter, then the rest from the
        // first "||"; for "X12||rest" the counter is "12" and the result is "X13||rest". If "||"
        // is absent or starts at index 0, substring throws.
        String nr = emailopt.substring(1, emailopt.indexOf("||"));
        emailopt = emailopt.substring(0, 1) + incrementST(nr) + emailopt.substring(emailopt.indexOf("||"));

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, c.getLong(c.getColumnIndex(KEY_WHEN)));
        args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        args.put(KEY_ACTIVE, c.getInt(c.getColumnIndex(KEY_ACTIVE)));
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        // Only emailopt differs from the stored row; all other columns are copied back.
        args.put(KEY_EMAILOPT, emailopt);
        args.put(KEY_BLOCKEND, c.getLong(c.getColumnIndex(KEY_BLOCKEND)));
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        args.put(KEY_CANCELLED, c.getInt(c.getColumnIndex(KEY_CANCELLED)));
        
		c.close();

        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;

    }
    
    /**
     * Marks the row with cancelled 1 and keeps every other column, including active, as stored.
     */
    public boolean cancelled(long rowId) {

    	boolean Ret = false;

        Cursor c = fetchSchedule(rowId);

        if (c != null) {
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }
        
        ContentValues args = new ContentValues();

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, c.getLong(c.getColumnIndex(KEY_WHEN)));
        args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        args.put(KEY_ACTIVE, c.getInt(c.getColumnIndex(KEY_ACTIVE)));
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        args.put(KEY_EMAILOPT, c.getString(c.getColumnIndex(KEY_EMAILOPT)));
        args.put(KEY_BLOCKEND, c.getLong(c.getColumnIndex(KEY_BLOCKEND)));
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        // 1 here, 0 from createSchedule and -1 from dismissed are the three cancelled values the
        // shown code writes.
        args.put(KEY_CANCELLED, 1);

		c.close();

        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;
    }
    
/**
 * Same as cancelled() except that cancelled becomes -1, so callers can tell the two outcomes
 * apart.
 */
public boolean dismissed(long rowId) {

    	boolean Ret = false;
    	
        Cursor c = fetchSchedule(rowId);

        if (c != null) {
        	if (!c.moveToFirst()) { c.close(); return false; }
        } else {
        	return false;
        }
        
        ContentValues args = new ContentValues();

        args.put(KEY_ACTION, c.getString(c.getColumnIndex(KEY_ACTION)));
        args.put(KEY_PHNUMBER, c.getString(c.getColumnIndex(KEY_PHNUMBER)));
        args.put(KEY_WHEN, c.getLong(c.getColumnIndex(KEY_WHEN)));
        args.put(KEY_REPEAT, c.getInt(c.getColumnIndex(KEY_REPEAT)));
    	args.put(KEY_DELAY, c.getInt(c.getColumnIndex(KEY_DELAY)));
    	args.put(KEY_HANGUP, c.getInt(c.getColumnIndex(KEY_HANGUP)));
        args.put(KEY_ALARM, c.getInt(c.getColumnIndex(KEY_ALARM)));
        args.put(KEY_HIDENR, c.getInt(c.getColumnIndex(KEY_HIDENR)));
        args.put(KEY_ACTIVE, c.getInt(c.getColumnIndex(KEY_ACTIVE)));
        args.put(KEY_SMS, c.getString(c.getColumnIndex(KEY_SMS)));
        args.put(KEY_EMAILCC, c.getString(c.getColumnIndex(KEY_EMAILCC)));
        args.put(KEY_EMAILOPT, c.getString(c.getColumnIndex(KEY_EMAILOPT)));
        args.put(KEY_BLOCKEND, c.getLong(c.getColumnIndex(KEY_BLOCKEND)));
        args.put(KEY_REPLY, c.getInt(c.getColumnIndex(KEY_REPLY)));
        args.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
        args.put(KEY_BLOCK, c.getString(c.getColumnIndex(KEY_BLOCK)));
        args.put(KEY_CALLVOLUME, c.getInt(c.getColumnIndex(KEY_CALLVOLUME)));
        args.put(KEY_SPEAKER, c.getInt(c.getColumnIndex(KEY_SPEAKER)));
        args.put(KEY_ALARMURI, c.getString(c.getColumnIndex(KEY_ALARMURI)));
        args.put(KEY_VIBRATE, c.getInt(c.getColumnIndex(KEY_VIBRATE)));
        args.put(KEY_CANCELLED, -1);

		c.close();

        if (mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0) {
			Ret = true;
		}
        
		return Ret;

    }

    /**
     * Overwrites every column of the row with the given values; unlike the helpers above it reads
     * nothing back, so the caller must supply the full row. A null for a not-null text column
     * makes the update throw. Returns true when a row with rowId was changed.
     */
    public boolean updateSchedule(long rowId, String action, String phnumber, Long when, Integer repeat, Integer delay, Integer hangup, 
    		Integer alarm, Boolean hidenr, Integer active, String sms, String emailcc, String emailopt, Long lenght, Integer reply, String name, 
    		String block, Integer callvolume, Integer speaker, String alarmuri, Integer vibrate, Integer cancelled) {
        ContentValues args = new ContentValues();
        args.put(KEY_ACTION, action);
        args.put(KEY_PHNUMBER, phnumber);
        args.put(KEY_WHEN, when);
        args.put(KEY_REPEAT, repeat);
        args.put(KEY_DELAY, delay);
        args.put(KEY_HANGUP, hangup);
        args.put(KEY_ALARM, alarm);
        // hidenr is a Boolean here too, so it is stored as 1 or 0 just as in createSchedule.
        args.put(KEY_HIDENR, hidenr);
        args.put(KEY_ACTIVE, active);
        args.put(KEY_SMS, sms);
        args.put(KEY_EMAILCC, emailcc);
        args.put(KEY_EMAILOPT, emailopt);
        args.put(KEY_BLOCKEND,lenght);
        args.put(KEY_REPLY, reply);
        args.put(KEY_NAME, name);
        args.put(KEY_BLOCK, block);
        args.put(KEY_CALLVOLUME, callvolume);
        args.put(KEY_SPEAKER, speaker);
        args.put(KEY_ALARMURI, alarmuri);
        args.put(KEY_VIBRATE, vibrate);
        args.put(KEY_CANCELLED, cancelled);
        
        return mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }
}
