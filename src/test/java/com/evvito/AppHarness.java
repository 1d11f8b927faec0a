package com.evvito;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;
import com.evvito.fragment.BlueToothFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs the app against the backend stand-in, which the JVM proxy properties put in the fixed address's place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * A new server for each test, so accounts and issued codes never carry over.
     */
    protected BackendServer server;
    protected Application app;
    /**
     * Every controller started here, oldest first, for teardown and for controllerOf().
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startBackend() {
        // Port 0 takes any free port.
        server = BackendServer.start(0);
        // HttpURLConnection reads these properties, so the app's plain-HTTP requests for the fixed
        // address go to the BackendServer.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so no screen stops to ask for a permission.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        AppContext.setUser(null);
        // a fresh process: no device state or live readings left from an earlier test
        BlueToothFragment.qxType = BlueToothActivity.qxType = null;
        BlueToothFragment.isConnectHeart = BlueToothFragment.isConnectPower = BlueToothFragment.isConnectMS = false;
        BlueToothFragment.isConnectMC = BlueToothFragment.isConnectDonggan = false;
        BlueToothActivity.isConnectHeart = BlueToothActivity.isConnectPower = false;
        BlueToothActivity.isConnectMS = BlueToothActivity.isConnectMC = false;
        AppContext.speed = AppContext.cadence = AppContext.heart = 0;
        AppContext.power = AppContext.slope = 0;
        AppContext.obsPrecise = 0;
        AppContext.isConnectLine = AppContext.isConnectPC = AppContext.qingxingtai_connected_flag = false;
        // A real BluetoothLeService is returned whenever the app binds to it.
        BluetoothLeService ble = Robolectric.setupService(BluetoothLeService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), ble.onBind(null));
    }

    /** The process ends: its screens are destroyed, newest first, as the system would. */
    @After
    public void stopBackend() {
        // Newest first; screens the test already destroyed are skipped.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Calls the backend stand-in directly, as another device of the same user would. */
    protected String post(String action, String body) {
        try {
            // Addresses the server's own port directly rather than the fixed address.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                    + "/evvito/index.php?t=" + action).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any network or server failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** The network fails: requests go to a port nothing listens on until online(). */
    protected void offline() throws IOException {
        // The port was free and is closed again at once, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    protected void online() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    protected static String md5(String text) {
        try {
            // %032x keeps leading zeros that BigInteger drops: a digest starting with byte 0x0f
            // would otherwise give 31 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An account registered at the backend, the way RegisterActivity and PersonInfoActivity make one. */
    protected void account(String phone, String password, String nickname) {
        // getCode must come first, so that codeFor() has a code for register.
        post("getCode", "user_name=" + phone);
        post("register", "code=" + server.codeFor(phone) + "&user_name=" + phone + "&user_passwd=" + md5(password)
                + "&nickname=" + nickname + "&sex=1");
    }

    /** The user id the backend gives this phone's account (password "secret") when it logs in from another device. */
    protected String id(String phone) {
        try {
            // Works only for accounts whose password is "secret", as stranger() makes them.
            return new JSONObject(post("login", "user_name=" + phone + "&user_passwd=" + md5("secret")))
                    .getJSONObject("data").getString("id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another user, registered and logged in at the backend from another device; returns its user id. */
    protected String stranger(String phone, String nickname) {
        account(phone, "secret", nickname);
        return id(phone);
    }

    /** BinDingPhoneActivity, started with this 行者 code: gets the SMS code and binds the phone's account with it. */
    protected Activity bindXingZhe(String code, String phone, String password) {
        Activity bind = start(BinDingPhoneActivity.class, new Intent(app, BinDingPhoneActivity.class).putExtra("code", code));
        ((EditText) bind.findViewById(R.id.ac_reg_name)).setText(phone);
        click(bind, "获取验证码");
        waitForToast("验证码已发送");
        ((EditText) bind.findViewById(R.id.ac_reg_check)).setText(server.codeFor(phone));
        ((EditText) bind.findViewById(R.id.ac_reg_pwd)).setText(password);
        click(bind, "绑定");
        return bind;
    }

    /** The rider's live values, with no PC linked yet. */
    protected static void riding() {
        AppContext.isConnectPC = false;
        AppContext.slope = 0;
        AppContext.speed = 36;
        AppContext.cadence = 80;
        AppContext.power = 150;
        AppContext.heart = 130;
    }

    /** Logs in from the launcher's form and returns the hub it opens. */
    protected StartActivity loginToHub(String phone, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.al_account)).setText(phone);
        ((EditText) login.findViewById(R.id.al_pass)).setText(password);
        click(login, "登录");
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        return (StartActivity) follow();
    }

    /** Puts solid-colour photos among the device's images, as MediaStore lists them, and returns their paths. */
    protected List<String> photos(int... colors) throws IOException {
        // Only this call's colours are listed; the first colour is the gallery's first image.
        Gallery.photos.clear();
        for (int color : colors) {
            // The name comes from the colour in hex: Color.RED (0xffff0000) gives
            // photoffff0000.jpg, so the same colour twice overwrites one file.
            File photo = new File(app.getCacheDir(), "photo" + Integer.toHexString(color) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Gallery.photos.add(photo.getAbsolutePath());
        }
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // The returned list is Gallery's own static list; changing it changes what the gallery
        // shows.
        return Gallery.photos;
    }

    /** Picks a solid-colour photo through a screen's 拍照 / 从相册选择 dialog and the gallery. */
    protected void pickFromGallery(Activity activity, int opener, int color) throws IOException {
        photos(color);
        pickGalleryImage(activity, opener);
    }

    /** Picks the gallery's first image through a screen's 拍照 / 从相册选择 dialog. */
    protected void pickGalleryImage(Activity activity, int opener) {
        activity.findViewById(opener).performClick();
        idle();
        ListView items = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Item 1 is 从相册选择; item 0 is 拍照.
        items.performItemClick(items.getChildAt(1), 1, 1);
        // The for-result request is kept so the result can be delivered to this screen.
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // Also takes the gallery intent off the application's queue, so a later follow() does not
        // start it.
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(app).getNextStartedActivity().getAction());
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static class Gallery extends ContentProvider {
        static final List<String> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is DATA, the file path; the selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String photo : photos) {
                cursor.addRow(new Object[]{photo});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps 扫描 on this screen and shows the camera first a blank frame, then a QR code carrying this text. */
    protected void scan(Activity screen, String text) {
        screen.findViewById(R.id.btn_saoma).performClick();
        Intent request = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity capture = follow();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
        // The preview surface is reported as created, which is what lets the capture screen start
        // the camera.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Read from the capture screen's private field "camera".
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(Shadows.shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame without a code must leave the capture screen open.
        Shadows.shadowOf(camera).invokePreviewCallback(nv21("", size.width, size.height));
        assertFalse(capture.isFinishing());
        Shadows.shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
        assertTrue(capture.isFinishing());
        // The capture screen's result is handed back to the screen that asked for it.
        Shadows.shadowOf(screen).receiveResult(request, Shadows.shadowOf(capture).getResultCode(),
                Shadows.shadowOf(capture).getResultIntent());
        idle();
    }

    /**
     * A preview frame (NV21) of a QR code on white (none for ""): luminance in the Y plane, neutral colour after it.
     * zxing's reader misses a few such perfectly clean codes (about 1 in 400 texts), depending on the mask pattern
     * the writer picks; then the code is drawn with the next mask, as a real screen would be read at another glance.
     */
    private static byte[] nv21(String text, int width, int height) {
        try {
            // The code spans three quarters of the shorter side: 640×480 gives 360.
            int side = Math.min(width, height) * 3 / 4;
            // -1 leaves the mask to the writer; 0 to 7 force each mask in turn.
            for (int mask = -1; mask < 8; mask++) {
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                if (mask >= 0) {
                    hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
                }
                // For an empty text the matrix stays all light, so the frame is plain white.
                BitMatrix qr = text.isEmpty() ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
                // NV21 holds the Y plane (width×height) plus interleaved VU at quarter resolution:
                // 640×480 gives 460800 bytes.
                byte[] frame = new byte[width * height * 3 / 2];
                // 128 is neutral chroma; the Y plane is overwritten below.
                Arrays.fill(frame, (byte) 128);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Offsets that centre the code in the frame.
                        int qx = x - (width - side) / 2, qy = y - (height - side) / 2;
                        boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                        frame[y * width + x] = (byte) (dark ? 0 : 255);
                    }
                }
                try {
                    // The blank frame is returned unchecked, since there is nothing to read.
                    if (!text.isEmpty()) {
                        new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                                new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
                    }
                    return frame;
                } catch (ReaderException missed) {
                    // drawn again with the next mask
                }
            }
            // Reached only after all nine tries were unreadable.
            throw new AssertionError("no readable QR code for " + text);
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher the way the system does, from the manifest's MAIN/LAUNCHER entry. */
    protected Activity launch() {
        // The launcher class is read from the manifest, so this follows a change of launcher
        // activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.evvito");
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The user leaves this screen for another one and comes back to it. */
    protected void leaveAndReturn(Activity screen) {
        controllerOf(screen).pause().stop().restart().resume();
        idle();
    }

    /** The user leaves this screen for good: it is paused, stopped and destroyed. */
    protected void close(Activity screen) {
        controllerOf(screen).pause().stop().destroy();
    }

    /** The system recreates this screen, as on a rotation; returns the new one. */
    protected Activity recreate(Activity screen) {
        ActivityController<?> controller = controllerOf(screen);
        // The controller now holds the new activity, so teardown destroys that one.
        controller.recreate();
        return controller.get();
    }

    private ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + screen);
    }

    /** Starts the activity the app asked for last, with the Intent it sent. */
    protected Activity follow() {
        // Takes the intent off the queue; a test fails here if nothing was started.
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue("an activity was started", next != null);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, as replies come back from the network threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 30-second wall-clock limit, because replies come from real network threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition fails, so a condition met at the deadline still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Gives the network threads time to post their replies before the looper is run
                // again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets this many seconds pass on the main looper's clock. */
    protected static void later(int seconds) {
        // Moves only the looper's clock; no real time passes.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The visible view that shows this text, or null. */
    protected static TextView findText(View view, String text) {
        // Invisible and gone views, with everything inside them, are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A text view matches by its text or by its hint.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    protected void click(Activity activity, String text) {
        TextView view = findText(activity, text);
        // Fails the test when no visible view shows this text.
        assertTrue("shown: " + text, view != null);
        view.performClick();
        idle();
    }
}
