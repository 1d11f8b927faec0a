/*
 * Keeps one static MediaPlayer for all callers. playSound resets and reuses it, so starting a clip
 * stops the one playing. release frees the player, and the next play creates a new one.
 */
package com.evvito.utils;

import android.media.MediaPlayer;

/**
 * Plays voice clips with one shared MediaPlayer; a new clip stops the one playing.
 */
public class MediaPlayerManager {

    private static MediaPlayer mPlayer;

    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        try {
            mPlayer.setOnCompletionListener(onCompletionListener);
            mPlayer.setDataSource(filePath);
            // Preparation is synchronous on the caller's thread. Any failure is only printed, and
            // the completion listener is then not called.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
