/*
 * Drives the account screens end to end: each test seeds or signs in a rider at the local backend,
 * taps through the real activities by their visible text, and checks both what the screens show
 * and what the backend then holds. Screens the app starts are taken from Robolectric's queue with
 * next or follow, so the order of clicks and follows must match the order in which the app starts
 * them. AppContext.setUser(null) followed by launch() stands for a cold start, where the account
 * saved in the userInfo preferences must log in by itself.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvito.context.AppContext;
import com.evvito.personal.CarInfoModifyActivity;
import com.evvito.personal.PersonalInfoModifyActivity;
import com.evvito.personal.PersonalListActivity;
import com.evvito.service.BackgroundMusic;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;


import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import wechat.WeChatStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics so that the photos the harness draws and compresses are real images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest extends AppHarness {
    @Test
    public void weChatLoginBindsANewAccountThenLogsInFromTheSavedOpenidAndStraightIn() throws Exception {
        // Registers the WeChatStandIn package with the package manager before 微信登录 is tapped.
        Shadows.shadowOf(app.getPackageManager()).installPackage(WeChatStandIn.app());
        WeChatStandIn.signIn("wxid_a", "微信骑手", "http://wx.qlogo.cn/a.jpg", "2");
        // A first sign-in with an unknown openid leads to PersonInfoActivity, prefilled from the
        // WeChat profile.
        StartActivity hub = weChatLogin(launch());
        PersonInfoActivity info = (PersonInfoActivity) next(PersonInfoActivity.class);
        assertEquals("微信骑手", ((EditText) info.findViewById(R.id.api_nickname)).getText().toString());
        assertTrue(((RadioButton) info.findViewById(R.id.api_female)).isChecked());
        click(info, "完成");
        showsNickname((StartActivity) next(StartActivity.class), "微信骑手");
        // Clearing the in-memory user and launching again must reach the hub from the saved openid
        // alone.
        AppContext.setUser(null);
        launch();
        hub = (StartActivity) next(StartActivity.class);
        showsNickname(hub, "微信骑手");
        hub.findViewById(R.id.as_setup).performClick();
        Activity setup = follow();
        // findText skips invisible views, so a hidden 修改密码 item reads as null.
        assertNull("no password for a WeChat account", findText(setup, "修改密码"));
        click(setup, "退出登录");
        showsNickname(weChatLogin(follow()), "微信骑手");
        assertNull("no binding for a known openid", Shadows.shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void changedPasswordLogsInOnTheNextLaunch() {
        account("13800000011", "secret1", "骑手甲");
        Activity modify = fromSettings(loginToHub("13800000011", "secret1"), "修改密码");
        changePassword(modify, "secret1", "newsecret", "newsecret");
        // The change goes over the network, so the result is awaited as a toast.
        waitForToast("修改成功");
        AppContext.setUser(null);
        launch();
        showsNickname((StartActivity) next(StartActivity.class), "骑手甲");
    }

    @Test
    public void passwordChangeRefusesShortMismatchedAndWrongOldPasswords() {
        account("13800000012", "secret2", "骑手乙");
        Activity modify = fromSettings(loginToHub("13800000012", "secret2"), "修改密码");
        // Each refusal leaves the screen open, so the next attempt reuses the same fields.
        changePassword(modify, "secret2", "short", "short");
        waitForToast("密码长度不能少于6位");
        changePassword(modify, "secret2", "newsecret", "newsecret2");
        waitForToast("两次输入的密码不一致");
        changePassword(modify, "wrongold", "newsecret", "newsecret");
        waitForToast("修改失败");
        assertFalse(modify.isFinishing());
        // The backend still accepts the old password's md5, so none of the three attempts changed
        // it.
        assertTrue(post("login", "user_name=13800000012&user_passwd=" + md5("secret2")).contains("\"message_code\":1"));
    }

    @Test
    public void editNicknameAndHeadPictureButNotAnEmptyNickname() throws Exception {
        account("13800000013", "secret3", "骑手丙");
        StartActivity hub = loginToHub("13800000013", "secret3");
        Activity edit = fromSettings(hub, "个人信息");
        EditText name = (EditText) edit.findViewById(R.id.ac_ed_person_name);
        assertEquals("骑手丙", name.getText().toString());
        // A nickname of a single space must be refused like an empty one.
        name.setText(" ");
        click(edit, "保存");
        waitForToast("昵称不能为空");
        name.setText("新昵称");
        Files.write(Paths.get(photos(Color.RED).get(0)), "not a picture".getBytes(StandardCharsets.UTF_8));
        pickGalleryImage(edit, R.id.relative_pic);
        click(edit, "保存");
        waitFor("saved", edit::isFinishing);
        // The saved head URL names the backend's fixed host; swapping in the local port fetches
        // the uploaded file directly.
        try (InputStream head = new URL(AppContext.getCurrentUser().getHeadimg().replace("203.0.113.10", "127.0.0.1:" + server.port())).openStream()) {
            assertEquals("the picture as picked", "not a picture", new String(head.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A second edit with a real blue photo; the login reply afterwards must carry both the new
        // nickname and an uploads path.
        edit = fromSettings(hub, "个人信息");
        pickFromGallery(edit, R.id.relative_pic, Color.BLUE);
        click(edit, "保存");
        waitFor("saved", edit::isFinishing);
        assertEquals("新昵称", AppContext.getCurrentUser().getNickname());
        String login = post("login", "user_name=13800000013&user_passwd=" + md5("secret3"));
        assertTrue(login, login.contains("新昵称") && login.contains("uploads"));
    }

    @Test
    public void logoutReturnsToTheLoginFormWithTheSavedAccountCleared() {
        account("13800000014", "secret4", "骑手丁");
        StartActivity hub = loginToHub("13800000014", "secret4");
        hub.findViewById(R.id.as_setup).performClick();
        click(follow(), "退出登录");
        // Logging out finishes the hub and queues the login form, which follow opens.
        assertTrue(hub.isFinishing());
        Activity login = follow();
        assertNotNull(login.findViewById(R.id.al_account));
        // The saved password is set to an empty string rather than removed; the null default tells
        // the two apart.
        assertEquals("", app.getSharedPreferences("userInfo", 0).getString("PASSWORD", null));
        // The current user object stays, but without an id.
        assertNull(AppContext.getCurrentUser().getUserID());
    }

    @Test
    public void musicStopsAndStartsFromSettings() {
        account("13800000015", "secret5", "骑手戊");
        loginToHub("13800000015", "secret5").findViewById(R.id.as_setup).performClick();
        Activity setup = follow();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.clearStartedServices();
        click(setup, "关闭音乐");
        assertEquals(BackgroundMusic.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        click(setup, "打开音乐");
        assertEquals(BackgroundMusic.class.getName(), shadow.peekNextStartedService().getComponent().getClassName());
        // After music is switched back on, the label reads 关闭音乐 again.
        assertNotNull(findText(setup, "关闭音乐"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndLogsIn() {
        account("13800000016", "secret6", "骑手己");
        Activity forget = start(ForgetPasswordActivity.class, new Intent(app, ForgetPasswordActivity.class));
        ((EditText) forget.findViewById(R.id.ac_ed_phone)).setText("13800000016");
        click(forget, "获取验证码");
        waitForToast("申请已发送，请查收验证码");
        ((EditText) forget.findViewById(R.id.ac_ed_code)).setText(server.codeFor("13800000016"));
        ((EditText) forget.findViewById(R.id.ac_new_pwd)).setText("resetpass");
        click(forget, "提交");
        waitForToast("提交成功");
        // A successful reset opens LoginActivity, where the new password must work.
        Activity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.al_account)).setText("13800000016");
        ((EditText) login.findViewById(R.id.al_pass)).setText("resetpass");
        click(login, "登录");
        showsNickname((StartActivity) next(StartActivity.class), "骑手己");
    }

    @Test
    public void xingzheCodeFromTheWebPageBindsThePhoneAccount() {
        account("13800000017", "secret7", "骑手庚");
        Activity web = start(WebViewActivity.class, new Intent(app, WebViewActivity.class));
        WebView page = (WebView) web.findViewById(R.id.awv_webview);
        // The first page loaded is the 行者 authorize page.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("http://open.imxingzhe.com/platform/authorize/"));
        // Feeds the WebViewClient a redirect carrying code=xz42; the screen must take the code,
        // finish with RESULT_OK and return it in the "code" extra.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.app-vendor.example/code.php?code=xz42");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(web).getResultCode());
        String code = Shadows.shadowOf(web).getResultIntent().getStringExtra("code");
        Activity bind = bindXingZhe(code, "13800000017", "wrongpw");
        waitForToast("绑定失败");
        // Binding with a wrong password fails but keeps the screen, so only the password field is
        // corrected and the SMS code already entered is reused.
        assertFalse("the rider can correct the password", bind.isFinishing());
        ((EditText) bind.findViewById(R.id.ac_reg_pwd)).setText("secret7");
        click(bind, "绑定");
        showsNickname((StartActivity) next(StartActivity.class), "骑手庚");
        assertEquals("13800000017", AppContext.getCurrentUser().getUsername());
    }

    @Test
    public void carInfoRegistersWithItsExtrasAndLogsIn() {
        launch();
        // Requesting the code directly makes the backend issue one for this phone; the Intent
        // carries it as "conpwd", along with the profile values that the registration screens pass
        // on.
        post("getCode", "user_name=13800000018");
        Intent intent = new Intent(app, CarInfoActivity.class).putExtra("name", "13800000018")
                .putExtra("conpwd", server.codeFor("13800000018")).putExtra("pwd", "secret8").putExtra("nickname", "骑手辛")
                .putExtra("sex", "2").putExtra("age", 30).putExtra("year", 1994).putExtra("weight", "55").putExtra("city", "杭州");
        click(start(CarInfoActivity.class, intent), "完成注册");
        waitForToast("注册成功");
        showsNickname((StartActivity) next(StartActivity.class), "骑手辛");
        // Only the md5 of the password is stored in the preferences.
        assertEquals("no plain password is kept", md5("secret8"), app.getSharedPreferences("userInfo", 0).getString("PASSWORD", null));
        String login = post("login", "user_name=13800000018&user_passwd=" + md5("secret8"));
        // The year and city extras must reach the backend's record.
        assertTrue(login, login.contains("\"year\":\"1994\"") && login.contains("杭州"));
    }

    @Test
    public void personalListOpensAccountCarAndPersonalScreens() {
        // Started directly, without a login.
        Activity list = start(PersonalListActivity.class, new Intent(app, PersonalListActivity.class));
        click(list, "账号管理");
        // getNextStartedActivity consumes each started screen, so the next click is checked on its
        // own.
        assertEquals(PasswordModifyActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(list, "个人信息");
        assertEquals(PersonalInfoModifyActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(list, "车辆信息");
        // The car screen is actually opened, so its title and back button can be checked.
        Activity car = follow();
        assertTrue(car instanceof CarInfoModifyActivity);
        assertNotNull(findText(car, "车辆信息"));
        car.findViewById(R.id.v_im_top_back).performClick();
        assertTrue(car.isFinishing());
    }

    /** Taps 微信登录 and plays WeChat: the user agrees, WXEntryActivity gets the code and opens the hub. */
    private StartActivity weChatLogin(Activity login) {
        click(login, "微信登录");
        // WeChatStandIn answers the request the app just sent, as if the user agreed.
        WeChatStandIn.answer(app, Shadows.shadowOf(app).getNextStartedActivity());
        follow();
        return (StartActivity) follow();
    }

    /**
     * The nickname arrives with a network reply, so it is awaited rather than read once.
     */
    private void showsNickname(StartActivity hub, String nickname) {
        TextView shown = (TextView) hub.findViewById(R.id.as_nickname);
        waitFor("nickname " + nickname, () -> nickname.equals(shown.getText().toString()));
    }

    /** The next started activity, once the replies have come; it must be of this type. */
    private Activity next(Class<? extends Activity> type) {
        // Waits for any queued screen, checks its class without consuming it, then follow consumes
        // and starts it.
        waitFor(type.getSimpleName(), () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(type.getName(), Shadows.shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        return follow();
    }

    /**
     * Both follows consume the queue: first the settings screen, then the screen its link opens.
     */
    private Activity fromSettings(StartActivity hub, String link) {
        hub.findViewById(R.id.as_setup).performClick();
        click(follow(), link);
        return follow();
    }

    /**
     * Fields in order: old password, new password, confirmation; the outcome is shown by a toast.
     */
    private void changePassword(Activity modify, String old, String password, String again) {
        ((EditText) modify.findViewById(R.id.ac_ed_oldpass)).setText(old);
        ((EditText) modify.findViewById(R.id.ac_ed_newpass)).setText(password);
        ((EditText) modify.findViewById(R.id.ac_ed_cus)).setText(again);
        click(modify, "保存");
    }
}
