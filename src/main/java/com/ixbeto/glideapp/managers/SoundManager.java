/*
 * Plays short sounds through lazily built SoundPools, one per stream type. The first request for a
 * sound loads it into that pool, and the load-complete callback plays it; later requests play the
 * cached sample directly. playSound is synchronized, so concurrent callers cannot create a pool or
 * load a sound twice.
 */
package com.ixbeto.glideapp.managers;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

/**
 * Plays the app's short sounds. Sound 2 is the message-received sound and 3 the inbox sound; any
 * other id plays the system key click.
 */
public class SoundManager {

    private static final SoundManager instance = new SoundManager();

    /**
     * One pool per stream type, each with the sounds already loaded into it (sound id -> pool id).
     */
    private final SparseArray<SoundPool> pools = new SparseArray<>();
    /**
     * Keyed by the same stream type as pools and filled together with it, so once a pool exists
     * its map is never missing.
     */
    private final SparseArray<SparseIntArray> loadedSounds = new SparseArray<>();

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        return instance;
    }

    public void play(int soundId) {
        // Full volume on the music stream; use playSound for another stream or level.
        playSound(soundId, 1.0f, AudioManager.STREAM_MUSIC);
    }

    /**
     * @param streamType an AudioManager stream, e.g. STREAM_NOTIFICATION (5)
     */
    public synchronized void playSound(int soundId, final float volume, int streamType) {
        int resId = getSoundResource(soundId);
        // Resource 0 means an unknown id: for example, play(7) only clicks at the given volume and
        // creates no pool.
        if (resId == 0) {
            AudioManager audioManager = (AudioManager) GlideApplication.appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
            }
            return;
        }
        SoundPool pool = pools.get(streamType);
        if (pool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
            // A pool plays at most two sounds at once.
            pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 is a successful load; the sample then plays at the same volume on
                    // both channels, priority 1, no loop, normal rate.
                    if (status == 0) {
                        soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                    } else {
                        Utils.log("SoundManager", "failed loading sound " + sampleId + ", status " + status, 4);
                    }
                }
            });
            pools.put(streamType, pool);
            loadedSounds.put(streamType, new SparseIntArray());
        }
        SparseIntArray loaded = loadedSounds.get(streamType);
        // 0 is the default for a sound not yet loaded into this pool; the id that load returns is
        // kept so the next request plays it instead of loading again.
        int poolId = loaded.get(soundId, 0);
        if (poolId == 0) {
            // the first play of a sound happens in the load callback
            loaded.put(soundId, pool.load(GlideApplication.appContext, resId, 1));
        } else {
            pool.play(poolId, volume, volume, 1, 0, 1.0f);
        }
    }

    private static int getSoundResource(int soundId) {
        switch (soundId) {
            case 2:
                return R.raw.new_notification;
            case 3:
                return R.raw.inbox;
            default:
                // 0 marks "no sound of ours" and sends playSound to the key click.
                return 0;
        }
    }
}
