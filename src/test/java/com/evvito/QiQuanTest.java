/*
 * Drives the cycling-circle feed end to end under Robolectric. Each test logs a fresh account in.
 * It then creates posts either through the publish screen or straight through the backend's pubQQ
 * call. It reads the posts back with feed, which parses a getQQ reply through the feed fragment's
 * own initData. Detail screens are opened with hand-built extras, so likes, comments, replies,
 * deletion and both picture viewers are checked on screen and again at the backend. The After hook
 * resets the two AppContext statics that a delete writes, because static values outlive a single
 * test.
 */
package com.evvito;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvito.Entity.QiQuan;
import com.evvito.context.AppContext;
import com.evvito.fragment.QiQuanfragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the centre-pixel reads in the
 * first test and in isColored depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiQuanTest extends AppHarness {
    /** The screens hand results to the feed through these statics; the next test starts afresh. */
    @After
    public void clearFeedState() {
        AppContext.tag = 0;
        AppContext.deleteposition = "";
    }

    @Test
    public void publishTextAndTwoPicturesComesBackFromGetQQ() throws Exception {
        String me = login("13900000001", "骑手甲");
        // Two pictures, red then blue; only the second is fetched back and checked, so the check
        // also shows the upload kept their order.
        publish("西湖 一圈", Color.RED, Color.BLUE);
        // This account has made one post, so it is row 0.
        QiQuan post = feed(me).get(0);
        // The stored content comes back URL-encoded, so it is decoded before comparing; the space
        // in the text checks that the encoding round-trips.
        assertEquals("西湖 一圈", URLDecoder.decode(post.getContent(), "UTF-8"));
        assertEquals(me, post.getUserid());
        assertEquals(2, post.getImagepath().size());
        // Image paths are relative to the server's /evvito/ root, so the file is fetched over
        // plain HTTP from the test server's port.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/evvito/" + post.getImagepath().get(1)).openStream()) {
            Bitmap second = BitmapFactory.decodeStream(in);
            // Color.BLUE has blue 255 and Color.RED has blue 0, so a centre blue above 200 tells
            // the second picture apart from the first.
            assertTrue(Color.blue(second.getPixel(second.getWidth() / 2, second.getHeight() / 2)) > 200);
        }
    }

    @Test
    public void likeAndUnlikeOnTheDetail() throws Exception {
        String me = login("13900000002", "骑手乙");
        post("pubQQ", "user_id=" + me + "&text=hello");
        QiQuanDetailActivity detail = detail(feed(me), 0);
        ImageView like = (ImageView) detail.findViewById(R.id.bt_praise);
        TextView names = (TextView) detail.findViewById(R.id.praised_name);
        // A post made moments ago shows the relative "just now" label instead of a date.
        assertEquals("刚刚", text(detail, R.id.createtime));
        like.performClick();
        // The like button's tag turns "1" once the backend reply is handled, so polling the tag
        // waits for the request to finish.
        waitFor("liked", () -> "1".equals(like.getTag()));
        assertEquals("骑手乙", names.getText().toString());
        // feed re-reads the backend, so ispraised 1 shows the like was stored and not only drawn.
        assertEquals(1, feed(me).get(0).getIspraised());
        // The pause keeps the second tap out of the window in which quick repeated taps count as
        // one; a 450 ms gap is well past it.
        Thread.sleep(450);
        like.performClick();
        waitFor("unliked", () -> "0".equals(like.getTag()));
        // With no likers left, the names line is hidden rather than left empty.
        assertEquals(View.GONE, names.getVisibility());
        assertEquals(0, feed(me).get(0).getIspraised());
    }

    @Test
    public void commentAndReplyToACommenter() throws Exception {
        // The stranger is made before login so that the account logged in last, the poster, is the
        // current user when the detail opens.
        String other = stranger("13900000009", "路人");
        String me = login("13900000003", "骑手丙");
        post("pubQQ", "user_id=" + me + "&text=hello");
        // The stranger's comment goes straight to the backend's reply call, so the detail opens
        // with one comment at index 0.
        post("reply", "user_id=" + other + "&quan_id=" + feed(me).get(0).getId() + "&user_nickname=路人&text=不错");
        QiQuanDetailActivity detail = detail(feed(me), 0);
        LinearLayout replies = (LinearLayout) detail.findViewById(R.id.reply_layout);
        // Tapping reply on the post itself readies the input for a top-level comment, not a reply
        // to a commenter.
        detail.findViewById(R.id.reply).performClick();
        send(detail, "谢谢");
        waitFor("the comment", () -> replies.getChildCount() == 2);
        // A top-level comment line reads nickname, a colon, then the text.
        assertEquals("骑手丙:谢谢", line(replies, 1));

        // Tapping a commenter's name turns the input into a reply to that commenter, which puts a
        // reply-to prefix on screen.
        replies.getChildAt(0).findViewById(R.id.com_name).performClick();
        assertNotNull(findText(detail, "回复路人:"));
        send(detail, "一起骑");
        // A reply line reads sender, the reply marker, receiver, then text; it is checked straight
        // after send, and the backend copy is waited for separately below.
        assertEquals("骑手丙回复路人:一起骑", line(replies, 2));
        waitFor("the reply at the backend", () -> feed(me).get(0).getReplyArrayList().size() == 3);
        List<com.evvito.Entity.Reply> stored = feed(me).get(0).getReplyArrayList();
        assertEquals("谢谢", stored.get(1).getContent());
        // Stored row 1 is the poster's own comment and row 2 the reply, whose parent is the
        // stranger's comment (row 0) and whose target user is the stranger.
        assertEquals("路人", stored.get(2).getReplynickname());
        assertEquals(other, stored.get(2).getBe_reply_user_id());
        assertEquals(stored.get(0).getId(), stored.get(2).getParentid());
    }

    @Test
    public void anEmptyCommentIsRefused() throws Exception {
        String me = login("13900000004", "骑手丁");
        post("pubQQ", "user_id=" + me + "&text=hello");
        QiQuanDetailActivity detail = detail(feed(me), 0);
        detail.findViewById(R.id.reply).performClick();
        // An empty text must be refused before any request is made.
        send(detail, "");
        waitForToast("回复内容不能为空");
        // The input panel stays open after the refusal, so the user can type again.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linquan_layout).getVisibility());
        // Zero replies at the backend shows the refusal sent nothing.
        assertEquals(0, feed(me).get(0).getReplyArrayList().size());
    }

    @Test
    public void deleteOwnPostFromItsDetail() throws Exception {
        String me = login("13900000005", "骑手戊");
        post("pubQQ", "user_id=" + me + "&text=first");
        post("pubQQ", "user_id=" + me + "&text=second");
        // getQQ lists newest first, so row 1 is "first"; after the delete only "second" is left,
        // and the position handed back is "1".
        QiQuanDetailActivity detail = detail(feed(me), 1);
        detail.findViewById(R.id.deleteimg).performClick();
        // idle runs the work the click posted, so the confirmation dialog exists before it is
        // looked up.
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(confirm.getWindow().getDecorView(), "确定要删除这条动态吗？"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // A delete finishes the detail and leaves tag 1 and the deleted row's position in
        // AppContext for the feed to act on when it comes back.
        assertTrue(detail.isFinishing());
        assertEquals(1, AppContext.tag);
        assertEquals("1", AppContext.deleteposition);
        List<QiQuan> left = feed(me);
        assertEquals(1, left.size());
        assertEquals("second", left.get(0).getContent());
    }

    @Test
    public void othersPostsHaveNoDelete() throws Exception {
        // The post belongs to another account, so its detail must hide the delete icon.
        post("pubQQ", "user_id=" + stranger("13900000006", "路人") + "&text=theirs");
        String me = login("13900000007", "骑手己");
        assertEquals(View.GONE, detail(feed(me), 0).findViewById(R.id.deleteimg).getVisibility());
    }

    @Test
    public void aPictureOpensInTheZoomDialog() throws Exception {
        String me = login("13900000008", "骑手庚");
        // One picture gives pictype 0 in detail, the single-image layout that holds content_image.
        publish("one", Color.GREEN);
        QiQuanDetailActivity detail = detail(feed(me), 0);
        ImageView picture = (ImageView) detail.findViewById(R.id.content_image);
        // The picture loads asynchronously; its centre colour shows the right bitmap has arrived.
        waitFor("the picture", () -> isColored(picture.getDrawable(), Color.GREEN));
        picture.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView zoom = (ImageView) dialog.findViewById(R.id.show_image);
        waitFor("the zoomed picture", () -> isColored(zoom.getDrawable(), Color.GREEN));
        // Tapping the enlarged image closes the dialog.
        zoom.performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void severalPicturesOpenInThePager() throws Exception {
        String me = login("13900000010", "骑手辛");
        publish("three", Color.YELLOW, Color.CYAN, Color.MAGENTA);
        QiQuanDetailActivity detail = detail(feed(me), 0);
        GridView grid = (GridView) detail.findViewById(R.id.gridview);
        // Three pictures give pictype 1, the grid layout, with one cell per picture.
        assertEquals(3, grid.getAdapter().getCount());
        // Clicking cell 1 must open the pager at the same index.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.iv_photo);
        assertEquals(1, pager.getCurrentItem());
        // Picasso hands its results over in batches on a timer, so the clock has to move on.
        waitFor("the pages", () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Pages are found by colour rather than by child index, and the loop goes on until all
            // three have loaded.
            return page(pager, Color.YELLOW) != null && page(pager, Color.CYAN) != null && page(pager, Color.MAGENTA) != null;
        });
        View shown = page(pager, Color.CYAN);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the page's centre make a tap on the shown page; the
        // following 500 ms idle runs anything the tap posted with a delay.
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.getWidth() / 2f, shown.getHeight() / 2f, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.getWidth() / 2f, shown.getHeight() / 2f, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aRefusedOrFailedPublishSaysSoAndTheNextSendsEachPictureOnce() throws Exception {
        String me = login("13900000011", "骑手壬");
        PublishQiQuanActivity publish = start(PublishQiQuanActivity.class, new Intent(app, PublishQiQuanActivity.class));
        // With neither text nor a picture, publishing is refused with a toast and no dialog is
        // left showing.
        click(publish, "发布");
        waitForToast("内容不能为空");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // A picture alone passes the empty-content check, so the next failure can only come from
        // the network being off.
        pick(publish, Color.RED);
        offline();
        click(publish, "发布");
        waitForToast("网络不可用，请检查网络设置");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        online();
        // The retry goes out online; one stored image path shows the picture was uploaded once
        // although the send was tried twice.
        click(publish, "发布");
        waitFor("the post", publish::isFinishing);
        assertEquals(1, feed(me).get(0).getImagepath().size());
    }

    /**
     * Returns the first pager child whose image centre matches the colour, or null while that page
     * is not built or not loaded yet.
     */
    private static View page(ViewPager pager, int color) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (isColored(((ImageView) pager.getChildAt(i)).getDrawable(), color)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String line(LinearLayout replies, int index) {
        // The text of the name view in the given comment line, which holds the whole line.
        return ((TextView) replies.getChildAt(index).findViewById(R.id.com_name)).getText().toString();
    }

    /** An account logged in through the launcher; returns its user id. */
    private String login(String phone, String nickname) {
        account(phone, "secret", nickname);
        loginToHub(phone, "secret");
        return AppContext.getCurrentUser().getUserID();
    }


    private void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_replytext)).setText(text);
        detail.findViewById(R.id.bt_send).performClick();
        idle();
    }

    /** Writes a post on the publish screen the feed's publish icon opens, with photos picked from the device's images. */
    private void publish(String text, int... colors) throws Exception {
        PublishQiQuanActivity publish = start(PublishQiQuanActivity.class, new Intent(app, PublishQiQuanActivity.class));
        ((EditText) publish.findViewById(R.id.mood)).setText(text);
        pick(publish, colors);
        click(publish, "发布");
        waitFor("the post", publish::isFinishing);
        // A successful publish finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(publish).getResultCode());
    }

    /** Picks photos of these colours from the device's images through the publish screen's add icon. */
    private void pick(PublishQiQuanActivity publish, int... colors) throws Exception {
        photos(colors);
        // The read permission is granted before the add icon is tapped, so the picker opens
        // without a permission prompt.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((ViewGroup) publish.findViewById(R.id.pic)).getChildAt(0).performClick();
        // The launched intent is kept because Robolectric does not carry results between
        // activities; the result is handed back by hand below.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        Activity picker = follow();
        // The picker's image grid is the second child of its root layout.
        GridView images = (GridView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < colors.length; i++) {
            // Clicking positions 0 to n-1 selects the first n listed images, one per colour given.
            images.performItemClick(null, i, i);
        }
        click(picker, "完成");
        // Delivers the picker's result code and intent to the publish screen as its activity
        // result.
        Shadows.shadowOf(publish).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        idle();
        // The pic row then holds one thumbnail per picture plus the add icon, e.g. 3 children
        // after picking two colours.
        assertEquals(colors.length + 1, ((ViewGroup) publish.findViewById(R.id.pic)).getChildCount());
    }

    /** The rows of the feed as QiQuanfragment parses a getQQ page (its initData) for this viewer. */
    @SuppressWarnings("unchecked")
    private List<QiQuan> feed(String viewer) {
        try {
            QiQuanfragment fragment = new QiQuanfragment();
            // initData fills the private list field, so the field is seeded with an empty list
            // first and read back after the call; the fragment is never attached.
            Field list = QiQuanfragment.class.getDeclaredField("list");
            list.setAccessible(true);
            list.set(fragment, new ArrayList<QiQuan>());
            JSONArray data = new JSONObject(post("getQQ", "user_id=" + viewer)).getJSONArray("data");
            Method initData = QiQuanfragment.class.getDeclaredMethod("initData", JSONArray.class, int.class);
            initData.setAccessible(true);
            // The second argument is the page's row count, here every row the reply returned.
            initData.invoke(fragment, data, data.length());
            return (List<QiQuan>) list.get(fragment);
        } catch (Exception e) {
            // Any reflection or JSON failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** Opens a row's detail with the extras QiQuanListAdapter gives it. */
    private QiQuanDetailActivity detail(List<QiQuan> rows, int position) {
        QiQuan row = rows.get(position);
        // pictype is 0 for zero or one picture and 1 for more, e.g. 1 for a three-picture post;
        // position is passed as a string.
        Intent intent = new Intent(app, QiQuanDetailActivity.class).putExtra("pictype", row.getImagepath().size() <= 1 ? 0 : 1)
                .putExtra("qiquan", row).putExtra("position", "" + position);
        return start(QiQuanDetailActivity.class, intent);
    }

    private static boolean isColored(Drawable drawable, int color) {
        // A missing drawable or bitmap gives false, so callers can keep polling until the image
        // arrives.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel of the centre pixel must lie within 40 of the colour's, so small shifts
        // from scaling still match; e.g. (250, 10, 5) matches Color.RED (255, 0, 0).
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }
}
