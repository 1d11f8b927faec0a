/*
 * Covers the login form, the automatic login from a saved account, SMS registration with a head
 * photo, and the hub's buttons, all against the local backend. Accounts are seeded with account(),
 * screens are driven by their visible text, and network replies are awaited by idling the main
 * looper until a condition holds.
 */
package com.evvito;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvito.context.AppContext;
import com.igexin.sdk.PushManager;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics, since isDownloaded reads real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppHarness {
    @Test
    public void formLoginLandsOnTheHub() throws Exception {
        account("13800000001", "secret1", "骑手甲");
        StartActivity hub = loginToHub("13800000001", "secret1");
        TextView nickname = (TextView) hub.findViewById(R.id.as_nickname);
        waitFor("nickname", () -> "骑手甲".equals(nickname.getText().toString()));
        assertEquals("13800000001", AppContext.getCurrentUser().getUsername());
        assertNotNull("push is set up for the login's push_token", PushManager.getInstance().getClientid(app));
        // Decoding as ISO-8859-1 maps each byte to one char, so the MP4 box names avc1 and mdat
        // can be searched in the file.
        String video = new String(Files.readAllBytes(hub.getFileStreamPath(StartActivity.VIDEO_NAME).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue("the hub's background is an H.264 video", video.contains("avc1") && video.contains("mdat"));
    }

    @Test
    public void loginFormRefusesAnEmptyPhoneAndAWrongPassword() {
        account("13800000002", "secret2", "骑手乙");
        Activity login = launch();
        // An empty phone is refused before any request; the wrong password is refused by the
        // backend.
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
        // Clearing the user and launching again stands for a cold start that uses the saved
        // account.
        AppContext.setUser(null);
        launch();
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("骑手丙", AppContext.getCurrentUser().getNickname());
        // the password changed on another device: the saved account is refused and the form shows
        post("modifyPasswd", "user_id=" + AppContext.getCurrentUser().getUserID() + "&old_passwd=" + md5("secret3") + "&new_passwd=" + md5("other"));
        Activity again = launch();
        // The refused login leaves the current user without a nickname.
        waitFor("the refusal", () -> AppContext.getCurrentUser().getNickname() == null);
        // Three seconds pass on the looper clock before the form is checked.
        later(3);
        assertNotNull(findText(again, "登录"));
    }

    @Test
    public void registerWithTheSmsCodeAndAHeadPhoto() throws Exception {
        Activity register = startRegistration("13800000004");
        ((EditText) register.findViewById(R.id.ar_vcode)).setText(server.codeFor("13800000004"));
        click(register, "下一步");
        PersonInfoActivity info = (PersonInfoActivity) follow();
        ((EditText) info.findViewById(R.id.api_nickname)).setText("新骑手");
        click(info, "女");
        // A red photo, which isDownloaded later recognises on the hub.
        pickFromGallery(info, R.id.api_headimg, Color.RED);
        click(info, "完成");
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        StartActivity hub = (StartActivity) follow();
        TextView nickname = (TextView) hub.findViewById(R.id.as_nickname);
        ImageView head = (ImageView) hub.findViewById(R.id.as_headimg);
        waitFor("nickname", () -> "新骑手".equals(nickname.getText().toString()));
        waitFor("head picture", () -> isDownloaded(head.getDrawable()));
        assertTrue(AppContext.getCurrentUser().getHeadimg().startsWith("http://203.0.113.10/evvito/uploads/"));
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
        // Each row holds a view id, the activity it must start and its expected "accode" extra, or
        // null when there is none.
        Object[][] buttons = {{R.id.as_setup, SetUpActivity.class, null}, {R.id.connect, BlueToothActivity.class, null},
                {R.id.capture, CaptureResultActivity.class, null}, {R.id.as_singleride, LineListActivity.class, null},
                {R.id.as_moreride, GameListActivity.class, "riderpark"}, {R.id.as_morematch, GameListActivity.class, "wangshang"}};
        for (Object[] button : buttons) {
            hub.findViewById((Integer) button[0]).performClick();
            // Consuming each Intent leaves the queue empty for the next button.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            assertEquals(button[2], next.getStringExtra("accode"));
        }
        hub.onBackPressed();
        idle();
        // Back does not leave the hub but shows a confirmation dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "确定要退出应用吗？"));
    }

    /**
     * Opens registration from the login form, enters the phone with password "secret" and requests
     * the SMS code; the code field is left for the caller.
     */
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

    /** The picked red photo, back from the backend, rather than the placeholder. */
    private static boolean isDownloaded(Drawable drawable) {
        // The placeholder is not a RoundedDrawable, so it counts as not downloaded.
        if (!(drawable instanceof RoundedDrawable)) {
            return false;
        }
        Bitmap bitmap = ((RoundedDrawable) drawable).getSourceBitmap();
        // Checks the red channel of the centre pixel against 200, which leaves room for JPEG loss
        // while rejecting other colours.
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 200;
    }
}
