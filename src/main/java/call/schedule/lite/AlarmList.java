/*
 * Lets the user pick a sound from the device's audio media and returns its content URI and title
 * to the caller. onCreate queries the external audio collection first, falls back to the internal
 * one when that query throws, returns null or is empty, and binds the cursor to a single-choice
 * list. The `internal` flag records which collection was used, so onListItemClick can rebuild the
 * row's URI from its id. A click previews the sound, through AudioFocusHelper on Froyo and later
 * or a plain MediaPlayer before that, and enables Save. Save and Cancel stop playback, then finish
 * with RESULT_OK plus extras or with RESULT_CANCELED.
 */
package call.schedule.lite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.IOException;

public class AlarmList extends ListActivity {

	/**
	 * Content URI string of the last clicked row, returned as the "alarmURI" extra.
	 */
	public String alarmURI = "";
	public String alarmNAME = "";
	/**
	 * Cursor behind the list adapter; it stays open while the activity lives because
	 * onListItemClick reads titles from it, and onDestroy closes it.
	 */
	public Cursor crs = null;
	public AudioFocusHelper mAudioFocusHelper;
	public Button saveButton;
	public MediaPlayer mPlayer;
	/**
	 * Index of the TITLE column in crs, looked up once after the adapter is set.
	 */
	public int titleColumn;
	/**
	 * True when crs came from the internal collection; this decides which base URI a clicked row
	 * id is appended to.
	 */
	public boolean internal = false;
	public ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.alarm_list);

		list = (ListView) findViewById(android.R.id.list);

		// The helper is created only on Froyo and later, and every later use sits behind the same
		// SDK check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext());
		}

		Boolean valid = true;
		ContentResolver contentResolver = getContentResolver();

		// A thrown query, a null cursor or a cursor with no rows each lead to the internal
		// collection being queried instead.
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		internal = false;
		try {
			crs = contentResolver.query(uri, null, null, null, null);
		} catch (Exception e) {
			crs = null;
			valid = false;
		}
		if (crs == null) {
			uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			internal = true;
			try {
				crs = contentResolver.query(uri, null, null, null, null);
			} catch (Exception e) {
				crs = null;
				valid = false;
			}
			if (crs == null) {
				valid = false;
				mediaerror("Error loading media!");
			} else {
				if (!crs.moveToFirst()) {
					valid = false;
					mediaerror("No alarm sounds found!");
				} else {
					valid = true;
				}
			}

		} else {
			// The external query gave a cursor with no rows, so it is closed before the internal
			// cursor replaces it.
			if (!crs.moveToFirst()) {
				crs.close();
				uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				internal = true;
				try {
					crs = contentResolver.query(uri, null, null, null, null);
				} catch (Exception e) {
					crs = null;
					valid = false;
				}
				if (crs == null) {
					mediaerror("Error loading media!");
					valid = false;
				} else {
					if (!crs.moveToFirst()) {
						mediaerror("No alarm sounds found!");
						valid = false;
					} else {
						valid = true;
					}
				}
			}
		}

		// Without a usable cursor the activity sets RESULT_CANCELED and finishes right away.
		if (valid) {
			ListAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_single_choice, crs,
					new String[] { MediaStore.MediaColumns.TITLE },
					new int[] { android.R.id.text1 });
			list.setAdapter(adapter);
			titleColumn = crs.getColumnIndex(MediaStore.MediaColumns.TITLE);

			// Before Froyo, previews use a plain MediaPlayer on the music stream; onPause releases
			// it and onResume creates a new one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mAudioFocusHelper.stopMediaPlayer();
				} else {
					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		saveButton = (Button) findViewById(R.id.save);
		// Save stays disabled until a row is clicked, and that click also sets alarmURI, so Save
		// never returns the initial empty string.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mAudioFocusHelper.stopMediaPlayer();
				} else {
					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("alarmURI", alarmURI);
				intent.putExtra("alarmNAME", alarmNAME);
				setResult(RESULT_OK, intent);
				finish();

			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long idd) {
		super.onListItemClick(l, v, position, idd);

		saveButton.setEnabled(true);

		// idd is the row's id from the cursor adapter; appending it to the collection's base URI
		// gives that track's content URI, for example id 42 gives the external base plus "/42".
		Uri contentUri;
		if (internal) {
			contentUri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI, idd);
		} else {
			contentUri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idd);
		}

		alarmURI = contentUri.toString();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Playback starts only when the helper reports that audio focus was granted.
			boolean result = mAudioFocusHelper.requestFocus();
			if (result == true) {
				mAudioFocusHelper.initMediaPlayer(alarmURI);
			}
		} else {
			// reset puts the reused player back in its idle state, so a new source can be set on
			// each click; failures are printed or ignored, and the selection is still recorded
			// below.
			mPlayer.reset();
			try {
				mPlayer.setDataSource(this.getApplicationContext(), contentUri);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mPlayer.start();
			} catch (Exception e) {

			}
		}

		// The cursor is moved to the clicked position to read that row's title for the "alarmNAME"
		// extra.
		crs.moveToPosition(position);
		alarmNAME = crs.getString(titleColumn);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper.abandonFocus();
		} else {
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper.stopMediaPlayer();
		} else {
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
		// Closing the cursor here ends the use that began in onCreate.
		if (crs != null) {
			crs.close();
			crs = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper.requestFocus();
		} else {
			// the player is released in onPause, so recreate it here
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}
	}

	/**
	 * Shows an alert whose OK button finishes the activity; it is used when no audio could be
	 * loaded.
	 */
	private void mediaerror(String message) {
		AlertDialog wrnDialog = new AlertDialog.Builder(AlarmList.this).create();
		wrnDialog.setMessage(message);
		wrnDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		wrnDialog.setIcon(R.drawable.alert_dialog_icon);
		wrnDialog.show();
	}
}
