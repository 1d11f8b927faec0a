/*
 * Exercises the feed, friends and data tabs inside a MainActivity built by a Robolectric
 * controller, so pause, resume and destroy can be driven by hand. host logs a new account in,
 * builds the activity and waits until the HttpUtils request pool is idle. feed, drag and toTheEnd
 * then work the feed list through taps and slow drags, while posts, comments and friend requests
 * are set up straight at the backend with post. The data-tab tests start a PcProgram through ride
 * and link to its port. clearState stops that program and resets the AppContext fields a delete
 * writes.
 */
package com.evvito;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.Entity.QiQuan;
import com.evvito.context.AppContext;
import com.evvito.fragment.DataShowFragment;
import com.lidroid.xutils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import pc.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The jobs of the feed, friends and data tabs, reached through the tab host. */
public class TabsTest extends AppHarness {
    /**
     * Set by host; kept so tests can pause, resume and destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity host;
    /**
     * Null unless ride ran; stopped after each test.
     */
    private PcProgram pc;

    @After
    public void clearState() {
        AppContext.tag = 0;
        AppContext.deleteposition = "";
        if (pc != null) {
            pc.stop();
        }
    }

    @Test
    public void theFeedLoadsWhenItsTabIsShownAndAPullFromTheTopRefreshesIt() {
        String me = host("13800000131", "骑手甲");
        post("pubQQ", "user_id=" + me + "&text=first");
        post("pubQQ", "user_id=" + me + "&text=second");
        ListView list = feed(2);
        // Newest first, so "second" heads the list.
        assertEquals(Arrays.asList("second", "first"), texts(list));
        assertEquals("骑手甲", ((TextView) list.getChildAt(0).findViewById(R.id.nickname)).getText().toString());

        post("pubQQ", "user_id=" + me + "&text=third");
        ViewGroup pull = (ViewGroup) host.findViewById(R.id.pulltorefresh);
        // A 300 px drag down from the top opens the refresh gap.
        drag(pull, 300);
        assertEquals(View.VISIBLE, pull.getChildAt(0).getVisibility()); // the loading view in the pulled-open gap
        waitFor("the new post", () -> texts(list).equals(Arrays.asList("third", "second", "first")));
        // The loading view is hidden once 600 ms pass after the reload.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, pull.getChildAt(0).getVisibility());
    }

    @Test
    public void aPullWithTheNetworkDownStopsAndSaysSo() throws Exception {
        String me = host("13800000143", "骑手丑");
        post("pubQQ", "user_id=" + me + "&text=first");
        feed(1);
        // The network goes down only after the first load, so the pull alone meets it.
        offline();
        ViewGroup pull = (ViewGroup) host.findViewById(R.id.pulltorefresh);
        drag(pull, 300);
        waitForToast("网络不可用，请检查网络设置");
        // The failed refresh still hides the loading view.
        assertEquals(View.INVISIBLE, pull.getChildAt(0).getVisibility());
    }

    @Test
    public void moreAtTheEndLoadsTheOlderPostsUntilNoneAreLeft() {
        String me = host("13800000132", "骑手乙");
        // Eleven posts make a first page of 10 plus one older post for more to fetch.
        for (int i = 1; i <= 11; i++) {
            post("pubQQ", "user_id=" + me + "&text=post" + i);
        }
        ListView list = feed(10);
        TextView more = (TextView) host.findViewById(R.id.tv_more);
        toTheEnd(list);
        // The more button shows once the list is scrolled to its last row.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor("the older post", () -> list.getAdapter().getCount() == 11);
        // post1, the oldest, is appended at index 10.
        assertEquals("post1", ((QiQuan) list.getAdapter().getItem(10)).getContent());
        toTheEnd(list);
        more.performClick();
        // A second more with nothing left says so and hides the button.
        waitForToast("没有更多了");
        assertEquals(View.GONE, more.getVisibility());
        toTheEnd(list);
        // Scrolling to the end again must not bring the button back.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void likeAndUnlikeInARow() throws Exception {
        String me = host("13800000133", "骑手丙");
        post("pubQQ", "user_id=" + me + "&text=hello");
        ListView list = feed(1);
        ImageView like = (ImageView) list.getChildAt(0).findViewById(R.id.bt_praise);
        TextView names = (TextView) list.getChildAt(0).findViewById(R.id.praised_name);
        like.performClick();
        waitFor("liked", () -> "1".equals(like.getTag()));
        assertEquals("骑手丙", names.getText().toString());
        // getQQ reads this viewer's first page from the backend.
        assertEquals(1, getQQ(me).getJSONObject(0).getInt("is_praised"));
        Thread.sleep(300); // taps within 250 ms count once
        like.performClick();
        waitFor("unliked", () -> "0".equals(like.getTag()));
        assertEquals(View.GONE, names.getVisibility());
        assertEquals(0, getQQ(me).getJSONObject(0).getInt("is_praised"));
    }

    @Test
    public void commentAndReplyToACommenterInTheList() throws Exception {
        String other = stranger("13800000139", "路人");
        String me = host("13800000134", "骑手丁");
        post("pubQQ", "user_id=" + me + "&text=hello");
        String quan = getQQ(me).getJSONObject(0).getString("id");
        post("reply", "user_id=" + other + "&quan_id=" + quan + "&user_nickname=路人&text=不错");
        ListView list = feed(1);
        assertEquals(Arrays.asList("路人:不错"), lines(list));

        // The row's reply opens the input panel on the host, shared by all rows.
        list.getChildAt(0).findViewById(R.id.reply).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.linquan_layout).getVisibility());
        send("谢谢");
        waitFor("the comment", () -> lines(list).equals(Arrays.asList("路人:不错", "骑手丁:谢谢")));
        // The panel closes again after a send.
        assertEquals(View.GONE, host.findViewById(R.id.linquan_layout).getVisibility());

        ((LinearLayout) list.getChildAt(0).findViewById(R.id.reply_layout)).getChildAt(0).findViewById(R.id.com_name).performClick();
        // Tapping a commenter's name puts the reply target into the input's hint.
        assertEquals("回复路人:", ((EditText) host.findViewById(R.id.et_replytext)).getHint().toString());
        send("一起骑");
        // Checked straight after send; the backend copy is waited for below.
        assertEquals(Arrays.asList("路人:不错", "骑手丁:谢谢", "骑手丁回复路人:一起骑"), lines(list));
        waitFor("the reply at the backend", () -> getQQ(me).optJSONObject(0).optJSONArray("replies").length() == 3);
        JSONArray stored = getQQ(me).getJSONObject(0).getJSONArray("replies");
        assertEquals("谢谢", stored.getJSONObject(1).getString("content"));
        // The reply's parent is the stranger's comment (row 0) and its target user is the
        // stranger.
        assertEquals(stored.getJSONObject(0).getString("id"), stored.getJSONObject(2).getString("parent_id"));
        assertEquals(other, stored.getJSONObject(2).getString("be_reply_user_id"));
    }

    @Test
    public void aReplyToACommentOnAnOlderPostLoadedByMoreGoesToThatComment() throws Exception {
        String other = stranger("13800000144", "路人");
        String me = host("13800000145", "骑手寅");
        // The oldest post gets a comment and a reply to it, then ten newer posts push it onto the
        // second page.
        post("pubQQ", "user_id=" + me + "&text=oldest");
        String quan = getQQ(me).getJSONObject(0).getString("id");
        post("reply", "user_id=" + other + "&quan_id=" + quan + "&user_nickname=路人&text=不错");
        String comment = getQQ(me).getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("id");
        post("replyOthers", "user_id=" + me + "&quan_id=" + quan + "&user_nickname=骑手寅&text=好&parent_id=" + comment
                + "&be_reply_user_id=" + other + "&be_reply_user_name=路人");
        for (int i = 1; i <= 10; i++) {
            post("pubQQ", "user_id=" + me + "&text=post" + i);
        }
        ListView list = feed(10);
        toTheEnd(list);
        host.findViewById(R.id.tv_more).performClick();
        waitFor("the older post", () -> list.getAdapter().getCount() == 11);
        toTheEnd(list);
        // After scrolling to the end, the last laid-out row is the oldest post.
        ViewGroup replies = (ViewGroup) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.reply_layout);
        assertEquals("骑手寅回复路人:好", ((TextView) replies.getChildAt(1).findViewById(R.id.com_name)).getText().toString());

        replies.getChildAt(0).findViewById(R.id.com_name).performClick();
        send("一起骑");
        // min_id of that post's id plus one asks getQQ for the page holding that post, e.g. id 7
        // gives min_id=8, and the oldest post is its row 0.
        String oldest = "user_id=" + me + "&min_id=" + (Integer.parseInt(quan) + 1);
        waitFor("the reply at the backend", () -> post("getQQ", oldest).contains("一起骑"));
        JSONArray stored = new JSONObject(post("getQQ", oldest)).getJSONArray("data").getJSONObject(0).getJSONArray("replies");
        // Row 2 is the new reply; its parent is the comment on this older post.
        assertEquals(comment, stored.getJSONObject(2).getString("parent_id"));
    }

    @Test
    public void aRowOpensItsPostWhoseDeleteTakesItOutOfTheFeedOnce() {
        String me = host("13800000135", "骑手戊");
        for (String text : new String[]{"a", "b", "c"}) {
            post("pubQQ", "user_id=" + me + "&text=" + text);
        }
        ListView list = feed(3);
        // Row 2 is "a", the oldest of three; it opens the detail for a result with request code
        // 100 and position "2".
        list.getChildAt(2).performClick();
        ShadowActivity.IntentForResult open = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(100, open.requestCode);
        assertEquals(QiQuanDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(0, open.intent.getIntExtra("pictype", -1));
        assertEquals("2", open.intent.getStringExtra("position"));
        assertEquals("a", ((QiQuan) open.intent.getSerializableExtra("qiquan")).getContent());

        // The host is paused as it would be while the detail is in front.
        controller.pause();
        QiQuanDetailActivity detail = start(QiQuanDetailActivity.class, open.intent);
        assertEquals("a", text(detail, R.id.content_text));
        detail.findViewById(R.id.deleteimg).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // On resume the feed drops the deleted row at position 2, leaving c and b.
        controller.resume();
        idle();
        assertEquals(Arrays.asList("c", "b"), texts(list));
        // Back again later (from another screen): the deleted post is not taken out a second time.
        controller.pause();
        controller.resume();
        // A later resume reloads from the backend and must still list two rows.
        waitFor("the feed", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("c", "b"), texts(list));
    }

    @Test
    public void theFriendsTabListsRequestsAndFriendsReloadsWhenShownAndOpensTheSearch() {
        String me = host("13800000136", "骑手己");
        ListView list = (ListView) host.findViewById(R.id.af_listiview);
        // One incoming request; the second account is added in both directions, which makes it a
        // friend.
        post("addFriend", "user_id=" + stranger("13800000137", "骑手庚") + "&target_user_id=" + me);
        String friend = stranger("13800000138", "骑手辛");
        post("addFriend", "user_id=" + me + "&target_user_id=" + friend);
        post("addFriend", "user_id=" + friend + "&target_user_id=" + me);
        host.findViewById(R.id.tab_friend).performClick();
        waitFor("the two rows", () -> list.getChildCount() == 2);
        // A section header shows only on the first row of a section: new friends, then my friends.
        assertEquals("新的朋友", header(list.getChildAt(0), "骑手庚", R.id.afs_agree));
        assertEquals("我的好友", header(list.getChildAt(1), "骑手辛", R.id.afs_delete));

        post("addFriend", "user_id=" + stranger("13800000140", "骑手壬") + "&target_user_id=" + me);
        host.findViewById(R.id.tab_home).performClick();
        host.findViewById(R.id.tab_friend).performClick();
        waitFor("the new request", () -> list.getChildCount() == 3);
        // The new request joins the first section, so its row carries no header.
        assertNull(header(list.getChildAt(1), "骑手壬", R.id.afs_agree));

        // The top add icon opens the friend search screen.
        host.findViewById(R.id.v_im_top_add).performClick();
        assertEquals(FriendAddActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repliesThatComeAfterTheHostIsGoneAreDropped() {
        String me = host("13800000146", "骑手卯");
        for (int i = 1; i <= 10; i++) {
            post("pubQQ", "user_id=" + me + "&text=post" + i);
        }
        toTheEnd(feed(10));
        // more starts a request, and switching tabs starts more, all still running when the
        // activity is destroyed.
        host.findViewById(R.id.tv_more).performClick();
        host.findViewById(R.id.tab_friend).performClick(); // the feed reloads as its tab hides, the friends tab loads
        controller.pause().stop().destroy();
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(HttpUtils.class, "POOL");
        waitFor("the replies", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // idle then delivers the replies to a destroyed host, which must not fail the test.
        idle();
    }

    @Test
    public void theDataTabLinksTheScannedPcShowsTheLiveValuesAndDisconnects() {
        ride();
        host("13800000141", "骑手癸");
        host.findViewById(R.id.tab_data).performClick();
        scan(host, "127.0.0.1:" + pc.port());
        // The link is seen from both ends: the isConnectPC flag, and the PC counting one client.
        waitFor("the link", () -> AppContext.isConnectPC && pc.clients() == 1);
        for (int second = 1; second <= 3; second++) {
            // One message a second: each second moved on must bring at least one more message.
            later(1);
            int sent = second;
            waitFor("message " + second, () -> pc.messages().size() >= sent);
        }
        // The third message carries the live values: speed 36, cadence 80, power 150, heart rate
        // 130.
        assertEquals("[{speed:36,cadence:80,power:150.0,heart:130,devices:[]}]", pc.messages().get(2));
        AppContext.speed = 48;
        // A new speed shows up on the next second, with the current and max both 48.
        later(1);
        assertEquals("坡度:5.0%", text(host, R.id.ad_zuli_value));
        assertEquals(Arrays.asList("48", "48", "150", "150", "150.0", "130", "130", "130.0", "80", "80", "80.0"),
                Arrays.asList(text(host, R.id.ad_sudu1), text(host, R.id.ad_sudu1_max), text(host, R.id.ad_power), text(host, R.id.powermax),
                        text(host, R.id.poweravg), text(host, R.id.ad_xinlv1), text(host, R.id.ad_xinlv1_max), text(host, R.id.ad_xinlv1_avg),
                        text(host, R.id.ad_tapin1), text(host, R.id.ad_taping1_max), text(host, R.id.ad_tapin1_avg)));

        // The action bar icon disconnects the PC.
        host.findViewById(R.id.iv_actionbar_com).performClick();
        waitForToast("已断开与电脑的连接");
        waitFor("the PC to see the link close", () -> pc.clients() == 0);
        int sent = pc.messages().size();
        later(1);
        later(1);
        // Two more seconds pass with no new message, so sending stopped with the link.
        assertEquals(sent, pc.messages().size());
    }

    @Test
    public void closeSocketEndsTheDataTabsPcLinkAndTheLiveValuesGoOn() {
        ride();
        host("13800000143", "骑手丑");
        host.findViewById(R.id.tab_data).performClick();
        scan(host, "127.0.0.1:" + pc.port());
        waitFor("the link", () -> AppContext.isConnectPC && pc.clients() == 1);
        ((DataShowFragment) ReflectionHelpers.<Fragment[]>getField(host, "fragments")[4]).closeSocket("127.0.0.1", "" + pc.port());
        waitFor("the PC to see the link close", () -> pc.clients() == 0);
        AppContext.speed = 48;
        later(1);
        // After the link ends, the screen still shows new values.
        assertEquals("48", text(host, R.id.ad_sudu1));
    }

    @Test
    public void aMatchCodeScannedOnTheDataTabOpensVoiceChat() {
        ride();
        host("13800000142", "骑手子");
        host.findViewById(R.id.tab_data).performClick();
        // A JSON code with code 1 opens voice chat with its map, ip and port instead of linking,
        // so the PC keeps zero clients.
        scan(host, "{\"code\":1,\"ip\":\"127.0.0.1\",\"port\":\"" + pc.port() + "\",\"map_id\":3}");
        Intent chat = Shadows.shadowOf(app).peekNextStartedActivity();
        assertEquals(VoiceChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("map_id", 0));
        assertEquals("127.0.0.1", chat.getStringExtra("ip"));
        assertEquals("" + pc.port(), chat.getStringExtra("port"));
        assertNotNull(findText(follow(), "语音聊天"));
        assertEquals(0, pc.clients());
    }

    /** Logs this new account in, opens the tab host and returns the user id. */
    private String host(String phone, String nickname) {
        account(phone, "secret", nickname);
        loginToHub(phone, "secret");
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        host = controller.get();
        // Touches go straight to the views here, so the window is put in touch mode as a first touch would.
        ReflectionHelpers.callInstanceMethod(host.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // The hidden pages load as the host starts; their replies come in before the test goes on.
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(HttpUtils.class, "POOL");
        waitFor("the first loads", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        idle();
        return AppContext.getCurrentUser().getUserID();
    }

    /** Taps the 骑圈 tab and waits for this many rows. */
    private ListView feed(int rows) {
        host.findViewById(R.id.tab_qiquan).performClick();
        ListView list = (ListView) host.findViewById(R.id.aq_listview);
        // A laid-out child is also required, since texts and lines read rows through getChildAt.
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.content_text)).getText().toString());
        }
        return texts;
    }

    /** The comment lines of the first row. */
    private static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<>();
        ViewGroup replies = (ViewGroup) list.getChildAt(0).findViewById(R.id.reply_layout);
        for (int i = 0; i < replies.getChildCount(); i++) {
            lines.add(((TextView) replies.getChildAt(i).findViewById(R.id.com_name)).getText().toString());
        }
        return lines;
    }

    private void send(String text) {
        ((EditText) host.findViewById(R.id.et_replytext)).setText(text);
        host.findViewById(R.id.bt_send).performClick();
        idle();
    }

    /** Drags a finger dy pixels down (up when negative) over the view, slowly enough not to fling. */
    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px from the top for a downward drag and 10 px from the bottom for an upward
        // one, so the whole dy fits inside the view.
        float x = view.getWidth() / 2f, y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, e.g. 30 px each for dy 300; the up comes a full second after the
        // down, which keeps the speed low.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Scrolls the list up with the finger until its last row shows. */
    private static void toTheEnd(ListView list) {
        do {
            // Each pass drags 150 px up and then moves on one second so the scroll settles; the
            // loop stops once the last adapter position is visible.
            drag(list, -150);
            later(1);
        } while (list.getLastVisiblePosition() < list.getCount() - 1);
    }

    /** The section header over a friends row (null when hidden), once the row shows this name and button. */
    private static String header(View row, String name, int button) {
        // Fails with the name as message when the row shows another name.
        assertNotNull(name, findText(row, name));
        assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
        TextView tag = row.findViewById(R.id.afs_tag);
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : null;
    }

    /** A PC program to link to and the rider's live values. */
    private void ride() {
        // The PC program is made before host, so its port is ready for scan.
        pc = new PcProgram(100, 0.05);
        riding();
    }

    private JSONArray getQQ(String viewer) {
        try {
            // Returns the data array of this viewer's first getQQ page; any failure fails the
            // test.
            return new JSONObject(post("getQQ", "user_id=" + viewer)).getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
