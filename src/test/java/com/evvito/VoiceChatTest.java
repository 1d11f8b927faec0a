/*
 * Records, previews, cancels, sends and replays a voice clip in the voice chat screen under
 * Robolectric. A fake microphone feeds ShadowAudioRecord a tone at the rate the clock advances, so
 * a clip's byte count follows the seconds allowed to pass. ShadowMediaPlayer is told each file's
 * duration from its size, which lets playback and the list's animation end on time. The first clip
 * is cancelled while playing, then a second is sent and played back from the chat list.
 */
package com.evvito;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VoiceChatTest extends AppHarness {
    @Test
    public void recordPreviewAndCancelThenSendAClipAndPlayItFromTheList() throws Exception {
        account("13800000082", "secret8", "骑手九");
        loginToHub("13800000082", "secret8");
        // The player knows an MP3's length from its size: the recorder writes 32 kbit/s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) new File((String) ReflectionHelpers.getField(source, "dataSource")).length() / 4, 0));
        // As DataShowFragment starts it for a scanned match code.
        VoiceChatActivity chat = start(VoiceChatActivity.class, new Intent(app, VoiceChatActivity.class)
                .putExtra("map_id", 3).putExtra("ip", "127.0.0.1").putExtra("port", "9"));
        TextView button = (TextView) chat.findViewById(R.id.ac_recorder_button);

        File first = record(chat, 2);
        byte[] mp3 = Files.readAllBytes(first.toPath());
        // The first 11 bits set mark an MPEG audio frame sync, so the recorder wrote MP3 data.
        assertTrue((mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);
        button.performClick();
        // The player is a private field, read through reflection.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(chat, "mediaPlayer")).isPlaying());
        assertEquals("暂停播放", button.getTag());
        click(chat, "取消");
        // Cancelling deletes the recorded file and resets the button label.
        assertFalse(first.exists());
        assertEquals("点击录音", button.getText().toString());

        File clip = record(chat, 3);
        button.performClick(); // the second clip plays too, after the first one was cancelled while playing
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(chat, "mediaPlayer")).isPlaying());
        click(chat, "发送");
        waitForToast("语音发送成功");
        assertEquals("点击录音", button.getText().toString());
        ListView list = (ListView) chat.findViewById(R.id.ac_listview);
        // Lets the list lay out the sent clip's row before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(0);
        // The 3-second clip is labelled 3".
        assertEquals("3\"", ((TextView) row.findViewById(R.id.id_recoder_time)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertTrue(((AnimationDrawable) row.findViewById(R.id.id_recoder_anim).getBackground()).isRunning());
        // Waits for the clip's duration plus 100 ms; after that the row's playing animation has
        // been replaced.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clip.length() / 4 + 100));
        assertFalse(row.findViewById(R.id.id_recoder_anim).getBackground() instanceof AnimationDrawable);
    }

    /** Taps 点击录音, lets the microphone hear this many seconds, taps 正在录音 and returns the MP3. */
    private File record(VoiceChatActivity chat, int seconds) {
        Microphone mic = new Microphone();
        // Installed before recording starts so that the recorder reads this tone.
        ShadowAudioRecord.setSource(mic);
        click(chat, "点击录音");
        later(seconds);
        // 16 kHz × 2 bytes gives 32000 bytes a second; waits until the full clip has been
        // supplied.
        waitFor("the sound", () -> mic.given >= seconds * 32000L);
        click(chat, "正在录音");
        // The path is read from a private field of the activity.
        return new File((String) ReflectionHelpers.getField(chat, "audioFilePath"));
    }

    /** A 440 Hz tone, 16-bit mono at 16 kHz, heard as the clock runs. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final long start = SystemClock.uptimeMillis();
        /**
         * Volatile because the recording thread writes it while the test thread polls it.
         */
        volatile long given;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Bytes owed are elapsed ms × 32 minus those already given, capped at size and rounded
            // down to even so no sample is split; for example, 10 ms with 200 given gives 120.
            int n = (int) Math.min(size, (SystemClock.uptimeMillis() - start) * 32 - given) & ~1;
            // When nothing is owed yet, it sleeps 1 ms and reports 0 bytes read.
            if (n <= 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < n; i += 2) {
                // The byte count divided by 32000 is the time in seconds, giving a 440 Hz sine
                // with amplitude 8000.
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given + i) / 32000.0));
                // Each sample is written little-endian, low byte first.
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
            given += n;
            return n;
        }
    }
}
