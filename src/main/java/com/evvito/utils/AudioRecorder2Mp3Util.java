/*
 * Records microphone audio in two phases. startRecording opens the raw file and starts a worker
 * thread that copies AudioRecord buffers into it. stopRecordingAndConvertFile clears the shared
 * volatile flag, joins that thread, and then encodes the whole raw file to MP3 on the caller's
 * thread. One AudioRecord is reused across sessions until close() releases it.
 */
package com.evvito.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records 16-bit mono PCM from the microphone into a .raw file on a worker thread, and on stop
 * converts it into an MP3 file with the jump3r LAME encoder.
 */
public class AudioRecorder2Mp3Util {

    private static final int RAW = 1;//cleanFile: 删除raw文件
    private static final int MP3 = 2;//cleanFile: 删除mp3文件
    /**
     * Must match the rate given to the encoder's AudioFormat. At 16-bit mono this is 32000 bytes
     * of raw PCM per second, against 4000 bytes per second of MP3 at the bitrate below.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BITRATE = 32;//kbps

    private String rawPath;
    private String mp3Path;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Written by the caller in stopRecording and read by the worker loop; volatile makes the stop
     * visible to the worker.
     */
    private volatile boolean isRecording = false;

    public AudioRecorder2Mp3Util(Context context, String rawPath, String mp3Path) {
        this.rawPath = rawPath;
        this.mp3Path = mp3Path;
    }

    /** Starts recording into the raw file; false when the microphone cannot be opened. */
    public boolean startRecording() {
        // A second start while a recording is running is refused.
        if (isRecording) return false;
        // getMinBufferSize returns a negative error code for unsupported settings, and the max
        // with 4096 still gives a usable size in that case.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        // Created lazily once and then reused; the buffer size only takes effect when the recorder
        // is built.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        // The recorder is not initialized when the microphone is busy or audio permission is
        // missing; this returns before any file is touched.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) return false;
        final OutputStream out;
        try {
            // Opening the file before starting means a file error leaves the microphone idle. An
            // existing raw file is truncated.
            out = new FileOutputStream(rawPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        audioRecord.startRecording();
        // Set before the thread starts so that its loop runs.
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    while (isRecording) {
                        // Negative results are error codes and are skipped rather than written.
                        int n = audioRecord.read(buffer, 0, buffer.length);
                        if (n > 0) out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The worker closes the raw file itself; stopRecording joins this thread,
                        // so the file is complete before conversion reads it.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        recordThread.start();
        return true;
    }

    /** Stops recording and writes the MP3 file before returning; false when nothing could be converted. */
    public boolean stopRecordingAndConvertFile() {
        // Returns false when no recording is running, so a second call does not convert again.
        if (!stopRecording()) return false;
        // 16000 Hz, 16-bit, one channel, signed, little-endian: the same layout the worker wrote
        // to the raw file.
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                BITRATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(rawPath);
            out = new FileOutputStream(mp3Path);
            int n;
            // encodeBuffer can return 0 while it gathers a full frame; encodeFinish below writes
            // out whatever is still buffered.
            while ((n = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The encoder is closed on both the success path and the error path.
            encoder.close();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean stopRecording() {
        if (!isRecording) return false;
        isRecording = false;
        audioRecord.stop();
        try {
            // Waits for the worker to finish its last write and close the file. If interrupted, it
            // restores the interrupt flag and still reports that recording stopped.
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** Deletes the files named by the flags: RAW (1), MP3 (2), or both (3). */
    public void cleanFile(int cleanFlag) {
        // Missing files are ignored, since the result of delete is not checked.
        if ((cleanFlag & RAW) != 0) new File(rawPath).delete();
        if ((cleanFlag & MP3) != 0) new File(mp3Path).delete();
    }

    /** Releases the microphone. */
    public void close() {
        // Stops any running recording first. Setting the field to null makes the next
        // startRecording build a new recorder.
        stopRecording();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
