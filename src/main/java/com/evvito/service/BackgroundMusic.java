/*
 * Plays a raw-resource track on loop while the service is started. The player is made once in
 * onCreate, started by a start command only if it is not already playing, and released in
 * onDestroy.
 */
package com.evvito.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.evvito.R;

/**
 * Loops the background track from the first startService until stopService.
 */
public class BackgroundMusic extends Service {
    private MediaPlayer player;

    public class AudioBinder extends Binder {
        public BackgroundMusic getService() {
            return BackgroundMusic.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives in-process callers the service instance; a new binder is created for each bind.
        return new AudioBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // create() returns null when the track cannot be prepared; the service then stays silent.
        player = MediaPlayer.create(this, R.raw.bg_music);
        if (player != null) {
            player.setLooping(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated startService while the track is playing does not restart it from the
        // beginning.
        if (player != null && !player.isPlaying()) {
            player.start();
        }
        // If the system kills the service, it is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared so that nothing later touches a released player.
            player = null;
        }
        super.onDestroy();
    }
}
