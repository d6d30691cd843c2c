/*
 * Plays one looping MediaPlayer on the music stream and ties it to audio focus. requestFocus
 * registers this object as the focus listener and reports whether focus was granted.
 * initMediaPlayer replaces any existing player and starts the sound, and a permanent focus loss
 * releases the player through stopMediaPlayer. Callers pair requestFocus with abandonFocus.
 */
package call.schedule.lite;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

// Plays the alarm sound at a content URI while holding the audio focus (Android 2.2 and above).
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	public MediaPlayer mPlayer = null;
	private Context mContext;
	private AudioManager mAudioManager;

	public AudioFocusHelper(Context ctx) {
		mContext = ctx;
		mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean requestFocus() {
		return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus() {
		mAudioManager.abandonAudioFocus(this);
	}

	public void initMediaPlayer(String uri) {
		// Releasing the previous player first keeps only one looping sound alive; otherwise the
		// old player would keep playing with no reference left to stop it.
		stopMediaPlayer();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(true);
		try {
			mPlayer.setDataSource(mContext, Uri.parse(uri));
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// A bad URI or unreadable source is only logged, and mPlayer stays set but unstarted,
			// so stopMediaPlayer still releases it.
			Log.e("CallSchedule", "Failed to play alarm sound " + uri, e);
		}
	}

	public void stopMediaPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss stops the sound; transient losses leave it playing.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stopMediaPlayer();
	}
}
