/*
 * Drives the app through its park and match lists, the Unity ride screen and the match-creation
 * form, using the shared harness to create accounts, log in to the hub, follow each started
 * activity and wait for asynchronous results. Ride tests read the Unity activity's extras and what
 * its UnityPlayer records (session JSON, live data, frame count), and push a slope back either
 * through the player's field or as raw frames on local port 8721. Creation tests fill the form
 * through popups and a time dialog, then read matches back with post("getMatchs"). The private
 * helpers at the end tap a list card, log out, pick a popup item, set a time and find a match row
 * by name.
 */
package com.evvito;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.evvito.context.AppContext;
import com.evvito.view.PageChildView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MatchTest extends AppHarness {
    @Test
    public void theHubListsParksAndMatches() {
        account("13900000001", "pw1", "公园骑手");
        StartActivity hub = loginToHub("13900000001", "pw1");
        hub.findViewById(R.id.as_moreride).performClick();
        Activity parks = follow();
        // Both lists load asynchronously, so each test waits for one known entry before asserting
        // on the others.
        waitFor("parks", () -> findText(parks, "青海湖骑行公园") != null);
        assertNotNull(findText(parks, "西湖骑行公园"));
        // Only the match list offers the create button; the park list must not.
        assertNull(findText(parks, "创建比赛"));
        hub.findViewById(R.id.as_morematch).performClick();
        Activity matchs = follow();
        waitFor("matches", () -> findText(matchs, "秋季爬坡赛") != null);
        assertNotNull(findText(matchs, "春季环湖赛"));
        assertNotNull(findText(matchs, "每日骑行挑战"));
        assertNotNull(findText(matchs, "创建比赛"));
    }

    @Test
    public void aTappedMatchRidesInUnityOverTheBridge() throws Exception {
        account("13900000002", "pw2", "赛事骑手");
        StartActivity hub = loginToHub("13900000002", "pw2");
        hub.findViewById(R.id.as_morematch).performClick();
        Activity unity = tapPage(follow(), "每日骑行挑战");
        Intent extras = unity.getIntent();
        assertEquals("street.unity3d", extras.getStringExtra("map_filename"));
        // The intent carries the user ID as an int, while the current user holds it as a string,
        // so it is parsed before comparing.
        assertEquals(Integer.parseInt(AppContext.getCurrentUser().getUserID()), extras.getIntExtra("userId", 0));
        assertEquals("32", extras.getStringExtra("matchId"));
        assertEquals("3", extras.getStringExtra("matchType"));
        AppContext.speed = 12;
        AppContext.slope = 0;
        UnityPlayer scene = scene(unity);
        // After AppContext.speed is set to 12, the live JSON sent to the scene must eventually
        // carry "speed":12, which shows that values flow from AppContext into the scene.
        waitFor("live data", () -> scene.live != null && scene.live.contains("\"speed\":12"));
        JSONObject session = new JSONObject(scene.session);
        assertEquals(AppContext.getCurrentUser().getUserID(), session.getJSONObject("user").getString("userId"));
        assertEquals(32, session.getInt("matchId"));
        assertEquals(3, session.getInt("matchType"));
        // This is the reverse direction: a scene slope of 0.05 must arrive in AppContext as 5.
        scene.slope = 0.05f;
        waitFor("the scene's slope", () -> AppContext.slope == 5);
    }

    @Test
    public void slopeAnswersThatArriveTogetherAreReadOneByOne() throws Exception {
        account("13900000010", "pw10", "坡度骑手");
        StartActivity hub = loginToHub("13900000010", "pw10");
        hub.findViewById(R.id.as_morematch).performClick();
        tap(follow(), "每日骑行挑战");
        // The bridge only exists once the scene has started, so a throwaway socket is opened
        // repeatedly until a connect succeeds. The try-with-resources closes it at once.
        waitFor("the bridge", () -> {
            try (Socket probe = new Socket("127.0.0.1", 8721)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Two answers, framed as the scene frames them, come in together.
        ByteBuffer answers = ByteBuffer.allocate(64);
        for (String slope : new String[]{"0.02", "0.04"}) {
            byte[] json = ("{\"slope\":\"" + slope + "\"}").getBytes(StandardCharsets.UTF_8);
            // Each frame is 0xBD, a 4-byte length of 6 plus the JSON, a type byte 3, the JSON and
            // a trailing 0. For {"slope":"0.02"} (16 bytes) the length field is 22 and the frame
            // is 23 bytes, so both frames take 46 bytes of the 64-byte buffer.
            answers.put((byte) 0xBD).putInt(6 + json.length).put((byte) 3).put(json).put((byte) 0);
        }
        try (Socket link = new Socket("127.0.0.1", 8721)) {
            // Both frames go out in a single write, so the reader gets them in one chunk. Waiting
            // for 4, the value of the second frame, proves that the reader does not stop after the
            // first frame.
            link.getOutputStream().write(answers.array(), 0, answers.position());
            waitFor("the later slope", () -> AppContext.slope == 4);
        }
    }

    @Test
    public void aNewUserRidesAsHimselfAfterLogOut() throws Exception {
        account("13900000003", "pw3", "先骑手");
        account("13900000004", "pw4", "后骑手");
        StartActivity hub = loginToHub("13900000003", "pw3");
        hub.findViewById(R.id.as_moreride).performClick();
        // The first user opens and quits a scene before logging out, so any session left over from
        // that ride would show up as the wrong user in the second ride.
        scene(tapPage(follow(), "西湖骑行公园")).quit();
        logOut(hub);
        Activity login = follow();
        ((EditText) login.findViewById(R.id.al_account)).setText("13900000004");
        ((EditText) login.findViewById(R.id.al_pass)).setText("pw4");
        click(login, "登录");
        // Login completes asynchronously; the next started activity only appears once the hub has
        // been launched.
        waitFor("the hub", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        StartActivity second = (StartActivity) follow();
        second.findViewById(R.id.as_moreride).performClick();
        UnityPlayer scene = scene(tapPage(follow(), "西湖骑行公园"));
        waitFor("the session", () -> scene.session != null);
        // The session must name the second user, who is current now, not the one who rode first.
        assertEquals(AppContext.getCurrentUser().getUserID(),
                new JSONObject(scene.session).getJSONObject("user").getString("userId"));
    }

    @Test
    public void aCardTappedLoggedOutOpensTheLoginScreen() {
        account("13900000005", "pw5", "离开骑手");
        StartActivity hub = loginToHub("13900000005", "pw5");
        hub.findViewById(R.id.as_moreride).performClick();
        Activity parks = follow();
        waitFor("parks", () -> findText(parks, "西湖骑行公园") != null);
        logOut(hub);
        // Earlier starts are cleared so that the next started activity is the one caused by the
        // tap below.
        Shadows.shadowOf(app).clearNextStartedActivities();
        ((PageChildView) findText(parks, "西湖骑行公园").getParent()).getImage().performClick();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with fromType 1.
        assertEquals(1, next.getIntExtra("fromType", 0));
    }

    @Test
    public void aCreatedMatchJoinsTheList() throws Exception {
        account("13900000006", "pw6", "组织者");
        StartActivity hub = loginToHub("13900000006", "pw6");
        hub.findViewById(R.id.as_morematch).performClick();
        Activity matchs = follow();
        click(matchs, "创建比赛");
        Activity form = follow();
        ((EditText) form.findViewById(R.id.et_matchname)).setText("周末三圈赛");
        pick(form, "请选择路线", 0);
        pick(form, "请选择圈数", 2);
        click(form, "创建比赛");
        waitForToast("比赛创建成功");
        // A successful create finishes the form.
        assertTrue(form.isFinishing());
        // Robolectric does not deliver activity results by itself, so RESULT_OK is handed to the
        // match list for the form's start-for-result intent. This is what makes the list reload
        // and show the new match.
        Shadows.shadowOf(matchs).receiveResult(Shadows.shadowOf(matchs).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        waitFor("the new match", () -> findText(matchs, "周末三圈赛") != null);

        click(matchs, "创建比赛");
        form = follow();
        ((EditText) form.findViewById(R.id.et_matchname)).setText("夜骑里程赛");
        pick(form, "请选择路线", 1);
        click(form, "自动开始");
        time(form, "请选择开始时间", 20);
        time(form, "请选择结束时间", 21);
        click(form, "里程");
        ((EditText) form.findViewById(R.id.et_mileage)).setText("15");
        // The first success toast is cleared, so waitForToast can only be met by the second
        // creation.
        ShadowToast.reset();
        click(form, "创建比赛");
        waitForToast("比赛创建成功");
        JSONObject all = new JSONObject(post("getMatchs", ""));
        JSONObject loops = row(all, "周末三圈赛"), miles = row(all, "夜骑里程赛");
        // Item 2 of the loop-count popup is "3", so the expected 31.5 is the stored total for
        // three loops of route 0.
        assertEquals("31.5", loops.getString("total_mileage"));
        assertEquals("1", loops.getString("match_type"));
        assertEquals("15", miles.getString("total_mileage"));
        assertEquals("3", miles.getString("match_type"));
        // The time dialogs set hours 20 and 21 with minute 0, so only the time-of-day suffix of
        // each stored timestamp is fixed.
        assertTrue(miles.getString("start_time").endsWith(" 20:00:00"));
        assertTrue(miles.getString("end_time").endsWith(" 21:00:00"));
    }

    @Test
    public void theFormRefusesNoNameNoMapAndNoLoopCount() throws Exception {
        account("13900000007", "pw7", "马虎骑手");
        StartActivity hub = loginToHub("13900000007", "pw7");
        hub.findViewById(R.id.as_morematch).performClick();
        click(follow(), "创建比赛");
        Activity form = follow();
        click(form, "创建比赛");
        // The form is checked for completeness before any request is made: no name, then no route,
        // then no loop count each give the same toast.
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_matchname)).setText("无图赛");
        // After reset the latest toast is null, so the equal assertion below proves that a fresh
        // toast was shown.
        ShadowToast.reset();
        click(form, "创建比赛");
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        pick(form, "请选择路线", 0);
        ShadowToast.reset();
        click(form, "创建比赛");
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        click(form, "请选择圈数");
        ListView counts = (ListView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        // The loop-count popup offers 20 entries, the strings "1" to "20".
        assertEquals(20, counts.getCount());
        assertEquals("1", counts.getItemAtPosition(0));
        assertEquals("20", counts.getItemAtPosition(19));
        // Only the three seeded matches remain, so none of the refused submissions reached the
        // match store.
        assertEquals(3, new JSONObject(post("getMatchs", "")).getJSONArray("data").length());
    }

    @Test
    public void aMatchTheServerRefusesLeavesTheFormOpen() {
        account("13900000010", "pw10", "零里程骑手");
        StartActivity hub = loginToHub("13900000010", "pw10");
        hub.findViewById(R.id.as_morematch).performClick();
        click(follow(), "创建比赛");
        Activity form = follow();
        ((EditText) form.findViewById(R.id.et_matchname)).setText("零公里赛");
        pick(form, "请选择路线", 0);
        click(form, "里程");
        ((EditText) form.findViewById(R.id.et_mileage)).setText("0");
        click(form, "创建比赛");
        // A mileage of 0 passes the form's own checks but comes back refused with this toast.
        waitForToast("比赛里程不正确");
        // A refused create keeps the form open so the user can correct it.
        assertFalse(form.isFinishing());
    }

    @Test
    public void aThreeDRouteRidesFreeInUnity() throws Exception {
        account("13900000008", "pw8", "线路骑手");
        StartActivity hub = loginToHub("13900000008", "pw8");
        hub.findViewById(R.id.as_singleride).performClick();
        Activity lines = follow();
        waitFor("routes", () -> findText(lines, "青海湖公路") != null);
        ((View) findText(lines, "西湖环线").getParent()).performClick();
        idle();
        Activity unity = follow();
        assertEquals("xihu", unity.getIntent().getStringExtra("param"));
        assertEquals(Integer.parseInt(AppContext.getCurrentUser().getUserID()), unity.getIntent().getIntExtra("userId", 0));
        UnityPlayer scene = scene(unity);
        // More than one live frame means the scene keeps receiving data after the first send, not
        // just a single message.
        waitFor("live data", () -> scene.liveFrames > 1);
        JSONObject session = new JSONObject(scene.session);
        assertEquals("线路骑手", session.getJSONObject("user").getString("nickname"));
        // A free route ride carries matchId 0 in its session.
        assertEquals(0, session.getInt("matchId"));
    }

    @Test
    public void myMatchesShowsTwoTabsAndOpensTheForm() {
        account("13900000009", "pw9", "我的比赛");
        loginToHub("13900000009", "pw9");
        // Opened as MyFragment's "my matches" row does, with no extras.
        Activity mine = start(MatchActivity.class, new Intent(app, MatchActivity.class));
        assertNotNull(findText(mine, "暂无比赛记录"));
        click(mine, "我创建的");
        assertNotNull(findText(mine, "暂无创建的比赛"));
        assertNull(findText(mine, "暂无比赛记录"));
        click(mine, "最近比赛");
        assertNotNull(findText(mine, "暂无比赛记录"));
        click(mine, "创建");
        assertEquals(CreateGameMatchActivity.class, follow().getClass());
    }

    @Test
    public void myMatchesRecreatedShowOneList() {
        account("13900000011", "pw11", "转屏骑手");
        loginToHub("13900000011", "pw11");
        // After the activity is recreated, art_content must hold exactly one child, so recreation
        // does not add a second list beside the restored one.
        Activity mine = recreate(start(MatchActivity.class, new Intent(app, MatchActivity.class)));
        assertEquals(1, ((ViewGroup) mine.findViewById(R.id.art_content)).getChildCount());
    }

    /** Taps the page showing this name once the list is loaded, and opens the 3D scene it starts. */
    private Activity tapPage(Activity list, String name) {
        // The scene is started by the tap, so the next started activity is the Unity screen.
        tap(list, name);
        return follow();
    }

    /** Taps the page showing this name once the list is loaded. */
    private void tap(Activity list, String name) {
        waitFor(name, () -> findText(list, name) != null);
        ((PageChildView) findText(list, name).getParent()).getImage().performClick();
        // The card image click may post work to the main looper; idling lets the activity start
        // before the caller follows it.
        idle();
    }

    /**
     * Opens settings from the hub and clicks its logout item; the caller then follows whatever
     * activity logout starts.
     */
    private void logOut(StartActivity hub) {
        hub.findViewById(R.id.as_setup).performClick();
        idle();
        click(follow(), "退出登录");
    }

    private UnityPlayer scene(Activity unity) {
        // Exposes the player the activity holds, whose session, live data and slope fields the
        // tests read and write.
        return ((UnityPlayerActivity) unity).mUnityPlayer;
    }

    /** Opens the popup under the view with this hint and taps its item. */
    private void pick(Activity form, String hint, int item) {
        // The latest popup is recorded first, so the wait below detects a newly opened popup
        // rather than one left from an earlier pick.
        PopupWindow before = Shadows.shadowOf(app).getLatestPopupWindow();
        click(form, hint);
        waitFor("popup " + hint, () -> Shadows.shadowOf(app).getLatestPopupWindow() != before);
        ListView list = (ListView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        // Position and id are both the item index; the list's item listener receives them as
        // given.
        list.performItemClick(list, item, item);
        idle();
    }

    private void time(Activity form, String hint, int hour) {
        ((View) findText(form, hint).getParent()).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The time picker and its confirm button sit inside the dialog's own window, not the
        // activity's.
        TimePicker picker = (TimePicker) dialog.getWindow().findViewById(R.id.timepicker);
        picker.setHour(hour);
        picker.setMinute(0);
        dialog.getWindow().findViewById(R.id.time_sure).performClick();
        idle();
    }

    private static JSONObject row(JSONObject reply, String name) throws Exception {
        // Scans the "data" array of the getMatchs reply for the first row whose "name" equals the
        // given name. If none matches it throws AssertionError, so a missing match fails the test
        // and names it.
        for (int i = 0; i < reply.getJSONArray("data").length(); i++) {
            if (reply.getJSONArray("data").getJSONObject(i).getString("name").equals(name)) {
                return reply.getJSONArray("data").getJSONObject(i);
            }
        }
        throw new AssertionError("no match " + name);
    }
}
