package com.evvito;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.context.AppContext;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppHarness {
    @Test
    public void formLoginLandsOnTheHub() {
        account("13800000001", "secret1", "骑手甲");
        StartActivity hub = loginToHub("13800000001", "secret1");
        TextView nickname = (TextView) hub.findViewById(R.id.as_nickname);
        waitFor("nickname", () -> "骑手甲".equals(nickname.getText().toString()));
        assertEquals("13800000001", AppContext.getUser_2().getUsername());
    }

    @Test
    public void loginFormRefusesAnEmptyPhoneAndAWrongPassword() {
        account("13800000002", "secret2", "骑手乙");
        Activity login = launch();
        click(login, "登录");
        waitForToast("请输入手机号");
        ((EditText) login.findViewById(R.id.al_account)).setText("13800000002");
        ((EditText) login.findViewById(R.id.al_pass)).setText("wrong-password");
        click(login, "登录");
        waitForToast("登录失败，账号或密码错误");
        assertEquals(null, Shadows.shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void theSavedAccountLogsInOnTheNextLaunch() {
        account("13800000003", "secret3", "骑手丙");
        loginToHub("13800000003", "secret3");
        AppContext.setUser(null);
        launch();
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("骑手丙", AppContext.getUser_2().getNickname());
    }

    @Test
    public void registerWithTheSmsCodeAndAHeadPhoto() throws Exception {
        Activity register = startRegistration("13800000004");
        ((EditText) register.findViewById(R.id.ar_vcode)).setText(server.codeFor("13800000004"));
        click(register, "下一步");
        PersonInfoActivity info = (PersonInfoActivity) follow();
        ((EditText) info.findViewById(R.id.api_nickname)).setText("新骑手");
        click(info, "女");
        pickFromGallery(info);
        click(info, "完成");
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        StartActivity hub = (StartActivity) follow();
        TextView nickname = (TextView) hub.findViewById(R.id.as_nickname);
        ImageView head = (ImageView) hub.findViewById(R.id.as_headimg);
        waitFor("nickname", () -> "新骑手".equals(nickname.getText().toString()));
        waitFor("head picture", () -> isDownloaded(head.getDrawable()));
        assertTrue(AppContext.getUser_2().getHeadimg().startsWith("http://203.0.113.10/evvito/uploads/"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        Activity register = startRegistration("13800000005");
        ((EditText) register.findViewById(R.id.ar_vcode)).setText("000000".equals(server.codeFor("13800000005")) ? "111111" : "000000");
        click(register, "下一步");
        PersonInfoActivity info = (PersonInfoActivity) follow();
        ((EditText) info.findViewById(R.id.api_nickname)).setText("新骑手");
        click(info, "完成");
        waitFor("refusal", info::isFinishing);
        assertEquals(null, Shadows.shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void hubButtonsOpenTheirScreensAndBackAsksToExit() {
        account("13800000006", "secret6", "骑手丁");
        StartActivity hub = loginToHub("13800000006", "secret6");
        Object[][] buttons = {{R.id.as_setup, SetUpActivity.class, null}, {R.id.connect, BlueToothActivity.class, null},
                {R.id.capture, CaptureResultActivity.class, null}, {R.id.as_singleride, LineListActivity.class, null},
                {R.id.as_moreride, GameListActivity.class, "riderpark"}, {R.id.as_morematch, GameListActivity.class, "wangshang"}};
        for (Object[] button : buttons) {
            hub.findViewById((Integer) button[0]).performClick();
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            assertEquals(button[2], next.getStringExtra("accode"));
        }
        hub.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "确定要退出应用吗？"));
    }

    private Activity startRegistration(String phone) {
        Activity login = launch();
        click(login, "注册");
        Activity register = follow();
        ((EditText) register.findViewById(R.id.ar_account)).setText(phone);
        ((EditText) register.findViewById(R.id.ar_pass)).setText("secret");
        click(register, "获取验证码");
        waitForToast("验证码已发送，请注意查收");
        return register;
    }

    /** Plays the gallery: the picked photo's row in MediaStore, handed back to the screen. */
    private void pickFromGallery(Activity activity) throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Gallery.photo = photo.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        activity.findViewById(R.id.api_headimg).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(android.R.id.list) != null ? dialog.findViewById(android.R.id.list)
                : (ListView) findList(dialog.getWindow().getDecorView());
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(app).getNextStartedActivity().getAction());
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    public static class Gallery extends ContentProvider {
        static String photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{photo});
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

    private static android.view.View findList(android.view.View view) {
        if (view instanceof ListView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picked red photo, back from the backend, rather than the placeholder. */
    private static boolean isDownloaded(Drawable drawable) {
        if (!(drawable instanceof RoundedDrawable)) {
            return false;
        }
        Bitmap bitmap = ((RoundedDrawable) drawable).getSourceBitmap();
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 200;
    }
}
