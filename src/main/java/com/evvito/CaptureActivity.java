/*
 * Keeps a camera open only between onResume and onPause, and starts its preview once both the
 * camera and the preview surface exist, whichever comes second. Every preview frame goes to the QR
 * reader. The first frame that decodes detaches the frame callback, packs the text into the result
 * intent and finishes the activity.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 扫码: scans a QR code with the back camera and returns it with RESULT_OK. A code holding a JSON
 * object {"code","ip","port","map_id"} comes back as those extras with "str" empty; any other text
 * (such as "ip:port") comes back as "str".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Opened in onResume, then released and set to null in onPause; null means no camera is held,
     * which surfaceCreated checks before starting the preview.
     */
    private Camera camera;
    /**
     * Read once per open; onPreviewFrame needs it for the frame's width and height, since the raw
     * byte array carries no dimensions.
     */
    private Camera.Size previewSize;
    private SurfaceHolder holder;
    /**
     * Set by the surface callbacks; together with camera != null it decides which of onResume and
     * surfaceCreated starts the preview.
     */
    private boolean hasSurface = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera delivers its preview in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        if (camera == null) { // no back camera
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        // Registered before startPreview can run, so scanning begins with the very first frame.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is detached before stopping and releasing, so no frame reaches
            // onPreviewFrame after release; release frees the camera until onResume opens it
            // again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** Decodes each NV21 frame from its luminance plane; frames without a code are skipped. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        String text;
        try {
            // PlanarYUVLuminanceSource reads only the first width×height bytes, the Y plane of the
            // NV21 frame, with no crop and no mirroring; for a 640×480 preview that is 307200
            // luminance bytes.
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false)))).getText();
        } catch (ReaderException e) {
            // ReaderException covers no code found as well as checksum and format errors, so such
            // a frame is dropped and the next one tries again.
            return;
        }
        // Detaching here makes this the last frame handled, so setResult and finish run once even
        // though the preview keeps going until onPause.
        camera.setPreviewCallback(null);
        Intent result = new Intent();
        try {
            JSONObject json = new JSONObject(text);
            result.putExtra("str", "");
            // getInt and getString throw when "code", "ip" or "port" is missing, which falls
            // through to the plain-text branch; map_id is optional and becomes 0 when absent.
            result.putExtra("code", json.getInt("code"));
            result.putExtra("ip", json.getString("ip"));
            result.putExtra("port", json.getString("port"));
            result.putExtra("map_id", json.optInt("map_id"));
        } catch (JSONException e) {
            // A fresh intent drops any extras put before the failure, so a partly matching JSON
            // object returns only "str" holding the raw text.
            result = new Intent().putExtra("str", text);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
