package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evvito.context.AppContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import pc.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PcLinkTest extends AppHarness {
    private final PcProgram pc = new PcProgram(100, 0.05);

    @Before
    public void unlinked() {
        AppContext.isConnectPC = false;
        AppContext.slope = 0;
        AppContext.speed = 36;
        AppContext.cadence = 80;
        AppContext.power = 150;
        AppContext.heart = 130;
    }

    @After
    public void stopPc() {
        pc.stop();
    }

    @Test
    public void scanLinksThePcWhichGetsTheRideEverySecondAndSendsTheSlopeUntilDisconnected() {
        CaptureResultActivity screen = fromHub();
        scan(screen, "127.0.0.1:" + pc.port());
        waitFor("the link", () -> AppContext.isConnectPC && pc.clients() == 1);
        for (int second = 1; second <= 3; second++) {
            tick();
            int sent = second;
            waitFor("message " + second, () -> pc.messages().size() == sent);
        }
        screen.findViewById(R.id.btn_saoma).performClick();
        waitForToast("请先断开电脑连接");
        assertEquals("[{speed:36,cadence:80,power:150.0,heart:130,devices:[]}]", pc.messages().get(2));
        assertEquals(5f, AppContext.slope, 0);
        tick();
        assertEquals("坡度:5.0%", ((TextView) screen.findViewById(R.id.ad_zuli_value)).getText().toString());

        int sent = pc.messages().size();
        screen.findViewById(R.id.iv_actionbar_com).performClick();
        waitForToast("已断开与电脑的连接");
        waitFor("the PC to see the link close", () -> pc.clients() == 0);
        tick();
        tick();
        assertEquals(sent, pc.messages().size());
    }

    @Test
    public void aMatchCodeIsNotSupportedOnThisScreen() {
        CaptureResultActivity screen = fromHub();
        scan(screen, "{\"code\":1,\"ip\":\"127.0.0.1\",\"port\":\"" + pc.port() + "\",\"map_id\":3}");
        waitForToast("暂不支持");
        tick();
        assertFalse(AppContext.isConnectPC);
        assertEquals(0, pc.clients());
        screen.findViewById(R.id.iv_actionbar_com).performClick();
        waitForToast("请先扫码连接电脑");
    }

    private CaptureResultActivity fromHub() {
        account("13800000081", "secret8", "骑手八");
        click(loginToHub("13800000081", "secret8"), "连接电脑");
        return (CaptureResultActivity) follow();
    }

    /** Taps 扫描 and shows the camera a QR code carrying this text. */
    private void scan(CaptureResultActivity screen, String text) {
        screen.findViewById(R.id.btn_saoma).performClick();
        Intent request = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity capture = follow();
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder();
        for (SurfaceHolder.Callback callback : Shadows.shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview))
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(Shadows.shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        Shadows.shadowOf(camera).invokePreviewCallback(nv21("", size.width, size.height));
        assertFalse(capture.isFinishing());
        Shadows.shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
        assertTrue(capture.isFinishing());
        Shadows.shadowOf(screen).receiveResult(request, Shadows.shadowOf(capture).getResultCode(),
                Shadows.shadowOf(capture).getResultIntent());
        idle();
    }

    /** A preview frame (NV21) of a QR code on white (none for ""): luminance in the Y plane, neutral colour after it. */
    private static byte[] nv21(String text, int width, int height) {
        try {
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix qr = text.isEmpty() ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            byte[] frame = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int qx = x - (width - side) / 2, qy = y - (height - side) / 2;
                    boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                    frame[y * width + x] = (byte) (dark ? 0 : 255);
                }
            }
            return frame;
        } catch (com.google.zxing.WriterException e) {
            throw new AssertionError(e);
        }
    }

    private void tick() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
