/*
 * Keeps one process-wide instance that saves the music stream's volume once, sets it to 0, and
 * later writes the saved value back and forgets it. Both calls lock the instance, so a mute and a
 * restore from different threads do not interleave.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.media.AudioManager;

/**
 * Mutes the music stream while a full-screen ad plays and puts the user's volume back when it
 * closes.
 */
public class AudioVolumeManager {
    private static AudioVolumeManager sInstance;
    private final AudioManager mAudioManager;
    /**
     * -1 while nothing is saved, so a close without an open changes nothing.
     */
    private int mSavedVolume = -1;

    private AudioVolumeManager(Context context) {
        // When the audio service is unavailable this is null, and both methods do nothing.
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioVolumeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioVolumeManager(context);
        }
        return sInstance;
    }

    public synchronized void saveInitialVolumeAndMute() {
        if (mAudioManager == null) {
            return;
        }
        // A second open before the close keeps the first saved volume, not the muted 0.
        if (mSavedVolume == -1) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Flag 0 sets the volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    public synchronized void restoreVolume() {
        if (mAudioManager == null || mSavedVolume == -1) {
            return;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
        // Clearing the saved value makes a second restore do nothing and lets the next mute save
        // the current volume again.
        mSavedVolume = -1;
    }
}
