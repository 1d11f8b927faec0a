/*
 * Checks that a fresh launch opens LoginActivity and shows the phone and password hints and the
 * login, WeChat login and register labels.
 */
package com.evvito;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LauncherTest extends AppHarness {
    @Test
    public void freshInstallShowsTheLoginForm() {
        Activity activity = launch();
        assertEquals(LoginActivity.class, activity.getClass());
        for (String text : new String[]{"请输入手机号", "请输入密码", "登录", "微信登录", "注册"}) {
            assertNotNull(text, findText(activity, text));
        }
    }
}
