// Stand-in for the Unity player: an empty view with the lifecycle calls its host activity makes, whose scene plays its part of the U3dServer bridge.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The scene is a client of the app's U3dServer on 127.0.0.1:8721: it reads the session frame (type 1:
 * user and match) once, then a live-data frame (type 2) about every 200 ms, answering each with its
 * current slope (a type 3 frame and one closing byte). Each frame is as long as its header says. It keeps
 * the JSON it received and stops on quit().
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** The JSON of the session frame, and of the latest live-data frame with their count on this link. */
    public volatile String session, live;
    public volatile int liveFrames;
    /** The grade the ridden scene is on, as a fraction (0.05 = 5 %). */
    public volatile float slope = 0.03f;
    private volatile boolean quit;
    private volatile Socket socket;
    private final Thread scene = new Thread(this::ride, "Unity scene");

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) currentActivity = (Activity) context;
        scene.start();
    }

    private void ride() {
        while (!quit) {
            try (Socket s = new Socket("127.0.0.1", 8721)) {
                socket = s;
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                session = frame(in, 1);
                liveFrames = 0;
                while (!quit) {
                    live = frame(in, 2);
                    liveFrames++;
                    byte[] json = ("{\"slope\":\"" + slope + "\"}").getBytes(StandardCharsets.UTF_8);
                    out.write(ByteBuffer.allocate(7 + json.length).put((byte) 0xBD).putInt(6 + json.length)
                            .put((byte) 3).put(json).put((byte) 0).array());
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /** One frame: 0xBD, length (header plus JSON), type, JSON. */
    private static String frame(DataInputStream in, int type) throws IOException {
        byte[] b = new byte[6];
        in.readFully(b);
        int length = ByteBuffer.wrap(b).getInt(1);
        if (b[0] != (byte) 0xBD || b[5] != type || length < 6 || length > 2048) throw new IOException("bad frame");
        byte[] json = new byte[length - 6];
        in.readFully(json);
        return new String(json, StandardCharsets.UTF_8);
    }

    /**
     * Empty, and so is pause(), where Unity resumes and pauses the engine; the bridge link here
     * keeps running either way.
     */
    public void resume() {
    }

    public void pause() {
    }

    /** Unlike the engine, does not end the process: the scene leaves the bridge. */
    public void quit() {
        quit = true;
        scene.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void lowMemory() {
    }
}
