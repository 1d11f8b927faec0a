/*
 * Covers MainActivity's home and 我的 tabs against the backend data in stubs/backend/data.json. The
 * tests cover the banner and cards, the links out of home, and park and match cards that open
 * UnityPlayerActivity with a session for the logged-in rider. They also cover logout and the next
 * login by phone or by WeChat, and the profile rows for riders logged in and out. Most checks wait
 * with waitFor for replies before reading views, and read started activities from Robolectric's
 * shadow of the application. One test restarts the backend on a copy of the data with one park
 * removed.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
import com.evvito.fragment.FriendActivity;
import com.evvito.personal.PersonalInfoModifyActivity;
import com.evvito.viewpager.ChildViewpager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import wechat.WeChatStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeAndMyTest extends AppHarness {
    @Test
    public void homeShowsBannerAndCardsAndItsLinksOpenTheirScreens() {
        account("13700000001", "pw1", "首页骑手");
        loginToHub("13700000001", "pw1");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor("cards", () -> findText(host, "每日骑行挑战") != null);
        // These texts, including the online count, come from the backend's data.
        for (String card : new String[]{"西湖骑行公园", "青海湖骑行公园", "秋季爬坡赛", "在线人数：12"}) {
            assertNotNull(card, findText(host, card));
        }
        RadioGroup dots = (RadioGroup) host.findViewById(R.id.radio);
        ChildViewpager banner = (ChildViewpager) host.findViewById(R.id.viewpage);
        // Three dots, one for each banner page; the pager's item index maps to a dot as index % 3.
        assertEquals(3, dots.getChildCount());
        // Waiting until the pager passes item 301 without being touched proves that it advances by
        // itself.
        waitFor("auto-advance", () -> banner.getCurrentItem() > 301);
        // The current page's dot is shown disabled, and the next one enabled.
        assertFalse(dots.getChildAt(banner.getCurrentItem() % 3).isEnabled());
        assertTrue(dots.getChildAt((banner.getCurrentItem() + 1) % 3).isEnabled());
        // After five moves without animation, the pager must still hold only three child views,
        // rather than one for every page it has visited.
        for (int i = 0; i < 5; i++) {
            banner.setCurrentItem(banner.getCurrentItem() + 1, false);
        }
        assertEquals("the page and its two neighbours", 3, banner.getChildCount());
        // Each entry gives the view to tap, the activity it must start and its accode extra, where
        // null means the extra is absent.
        Object[][] links = {{R.id.relative_more, GameListActivity.class, "riderpark"},
                {R.id.relative_more2, GameListActivity.class, "wangshang"}, {R.id.ah_3dline, LineListActivity.class, null},
                {R.id.ah_xingzhe, RoadBookLineListActivity.class, null}, {R.id.ah_scene, PractiseActivity.class, "xunlian"}};
        for (Object[] link : links) {
            host.findViewById((Integer) link[0]).performClick();
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), next.getComponent().getClassName());
            assertEquals(link[2], next.getStringExtra("accode"));
        }
        host.findViewById(R.id.ah_vr).performClick();
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeBuildsItsViewAgainAfterADetach() {
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        FragmentManager fragments = host.getSupportFragmentManager();
        Fragment home = fragments.getFragments().get(0);
        // commitNow makes the detach and attach run at once, so the view is rebuilt before the
        // wait starts. This test does not log in.
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        waitFor("cards", () -> findText(host, "秋季爬坡赛") != null);
        // Three dots, not six, means the second build does not add another set on top of the
        // first.
        assertEquals(3, ((RadioGroup) host.findViewById(R.id.radio)).getChildCount());
    }

    @Test
    public void withOneParkTheSecondParkCardStartsNoMatch() throws Exception {
        // The stub data is copied with its second park removed, and the backend is restarted on
        // that copy through backend.dir.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        data.getJSONArray("parks").remove(1);
        Path dir = Files.createTempDirectory("backend");
        Files.write(dir.resolve("data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("backend.dir", dir.toString());
        startBackend();
        System.clearProperty("backend.dir");
        account("13700000006", "pw6", "一园骑手");
        loginToHub("13700000006", "pw6");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor("the park", () -> findText(host, "西湖骑行公园") != null);
        // The second park card has no park behind it, but it must still open UnityPlayerActivity,
        // only without a matchId.
        host.findViewById(R.id.parksrc2).performClick();
        Intent unity = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertNull(unity.getStringExtra("matchId"));
    }

    @Test
    public void aHomeMatchCardRidesThatMatchInUnity() throws Exception {
        account("13700000002", "pw2", "卡片骑手");
        loginToHub("13700000002", "pw2");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        Activity unity = tapCard(host, R.id.matchsrc, "秋季爬坡赛");
        Intent extras = unity.getIntent();
        // The intent carries matchId and matchType as strings, while the session handed to the
        // scene carries them as numbers.
        assertEquals("qinghaihu", extras.getStringExtra("param"));
        assertEquals(Integer.parseInt(AppContext.getCurrentUser().getUserID()), extras.getIntExtra("userId", 0));
        assertEquals("33", extras.getStringExtra("matchId"));
        assertEquals("3", extras.getStringExtra("matchType"));
        UnityPlayer scene = scene(unity);
        // The scene receives its session later than its creation, so the test waits for it before
        // parsing.
        waitFor("the session", () -> scene.session != null);
        JSONObject session = new JSONObject(scene.session);
        assertEquals(AppContext.getCurrentUser().getUserID(), session.getJSONObject("user").getString("userId"));
        assertEquals(33, session.getInt("matchId"));
        assertEquals(3, session.getInt("matchType"));
    }

    @Test
    public void afterLogoutTheNextRiderLogsInByHandAndRidesFromHomeAsHimself() throws Exception {
        account("13700000003", "pw3", "先骑手");
        account("13700000004", "pw4", "后骑手");
        loginToHub("13700000003", "pw3");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The first rider's scene is quit before logging out, so the second ride starts a new
        // scene.
        scene(tapCard(host, R.id.parksrc, "西湖骑行公园")).quit();
        host.findViewById(R.id.tab_my).performClick();
        idle();
        click(host, "退出登录");
        assertEquals(StartActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Activity login = launch();
        // Nothing started on launch shows that the saved login is gone, so the second rider must
        // type his phone and password.
        assertNull("no saved login", Shadows.shadowOf(app).peekNextStartedActivity());
        ((EditText) login.findViewById(R.id.al_account)).setText("13700000004");
        ((EditText) login.findViewById(R.id.al_pass)).setText("pw4");
        click(login, "登录");
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        follow();
        MainActivity second = start(MainActivity.class, new Intent(app, MainActivity.class));
        UnityPlayer scene = scene(tapCard(second, R.id.parksrc, "西湖骑行公园"));
        waitFor("the session", () -> scene.session != null);
        // The session must carry the second rider's id, not the id of the rider whose scene was
        // opened first.
        assertEquals(AppContext.getCurrentUser().getUserID(),
                new JSONObject(scene.session).getJSONObject("user").getString("userId"));
    }

    @Test
    public void myPageShowsTheRefreshedProfileAndItsRowsOpenTheirScreens() {
        account("13700000005", "pw5", "我的骑手");
        loginToHub("13700000005", "pw5");
        Locale locale = Locale.getDefault();
        // The profile is rendered while a locale with decimal commas is the default, so the later
        // 0.0km check shows the distance is printed with a point regardless of locale.
        Locale.setDefault(Locale.GERMANY); // a comma before the decimals
        MainActivity host;
        try {
            host = start(MainActivity.class, new Intent(app, MainActivity.class));
            // The nickname is changed on the backend only after the host has started, so the 我的
            // tab must fetch the profile again when it is tapped.
            post("update", "user_id=" + AppContext.getCurrentUser().getUserID() + "&nickname=改名骑手");
            host.findViewById(R.id.tab_my).performClick();
            waitFor("the refreshed nickname", () -> findText(host, "改名骑手") != null);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("0段", text(host, R.id.apl_grade));
        assertEquals("0.0km", text(host, R.id.tv_count));
        assertEquals("0", text(host, R.id.apl_rideyuan));
        assertEquals("当前版本：1.0", text(host, R.id.relative_currversion));
        // Each row label is paired with the activity its parent view must start.
        Object[][] rows = {{"个人信息", PersonalInfoModifyActivity.class}, {"账号管理", PasswordModifyActivity.class},
                {"我的比赛", MatchActivity.class}, {"我的路线", RouteActivity.class}, {"历史记录", HistoryActivity.class},
                {"我的好友", FriendActivity.class}};
        for (Object[] row : rows) {
            row(host, (String) row[0]);
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull((String) row[0], next.getComponent());
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
        host.findViewById(R.id.iv_person).performClick();
        // With a rider logged in, tapping the head gives a toast instead of opening the login
        // screen.
        assertEquals("您已登录", ShadowToast.getTextOfLatestToast());
        MainActivity left = start(MainActivity.class, new Intent(app, MainActivity.class));
        User before = AppContext.getCurrentUser();
        left.findViewById(R.id.tab_my).performClick();
        close(left);
        // The tab is left at once, and the current user must still be replaced by a new object
        // once the refresh arrives.
        waitFor("the profile refreshed after the page was left", () -> AppContext.getCurrentUser() != before);
    }

    @Test
    public void loggedOutMyPageOpensTheLoginScreenFromTheHead() {
        // The extra value 5 opens the host on its 我的 tab without a login.
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragment", 5));
        assertEquals("点击登录", text(host, R.id.apl_nickname));
        assertNull(findText(host, "退出登录"));
        assertNull(findText(host, "我的好友"));
        row(host, "个人信息");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        host.findViewById(R.id.iv_person).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(host).getNextStartedActivityForResult().intent
                .getComponent().getClassName());
    }

    @Test
    public void aWeChatRiderLoggedOutOnTheMyPageMeetsTheLoginFormAtTheNextLaunch() throws Exception {
        // The WeChat package is installed in the package manager so the app sees it, and the
        // signed-in account supplies the reply.
        Shadows.shadowOf(app.getPackageManager()).installPackage(WeChatStandIn.app());
        WeChatStandIn.signIn("wxid_my", "微信骑手", "http://wx.qlogo.cn/my.jpg", "1");
        click(launch(), "微信登录");
        // The sign-in intent the app started is answered, and the two activities that follow are
        // then stepped through up to the profile form.
        WeChatStandIn.answer(app, Shadows.shadowOf(app).getNextStartedActivity());
        follow();
        follow();
        click(next(PersonInfoActivity.class), "完成");
        next(StartActivity.class);
        waitFor("the user", () -> AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null);
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragment", 5));
        click(host, "退出登录");
        // The started-activity queue is cleared so that only what the next launch starts is
        // checked.
        Shadows.shadowOf(app).clearNextStartedActivities();
        Activity login = launch();
        assertNull("no new WeChat sign-in", Shadows.shadowOf(app).peekNextStartedActivity());
        assertNotNull(findText(login, "微信登录"));
    }

    /** The next started activity of this type once the replies have come, passing over others. */
    private Activity next(Class<? extends Activity> type) {
        // Each poll drops a started activity of another type from the head of the queue, so the
        // wait reaches the wanted type. follow then starts that activity.
        waitFor(type.getSimpleName(), () -> {
            Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(type.getName())) {
                Shadows.shadowOf(app).getNextStartedActivity();
            }
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
        return follow();
    }

    /** Taps the home card once it shows this name, and opens the 3D scene it starts. */
    private Activity tapCard(MainActivity host, int card, String name) {
        waitFor(name, () -> findText(host, name) != null);
        host.findViewById(card).performClick();
        idle();
        return follow();
    }

    private void row(Activity host, String label) {
        ((View) findText(host, label).getParent()).performClick();
        idle();
    }

    private UnityPlayer scene(Activity unity) {
        // The activity's UnityPlayer is where the tests read the session that was handed to the
        // scene.
        return ((UnityPlayerActivity) unity).mUnityPlayer;
    }
}
