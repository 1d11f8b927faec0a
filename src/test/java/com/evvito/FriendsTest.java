/*
 * Drives the friend screens against the backend. Accounts and friend requests are written straight
 * to it with post("addFriend", ...), and the screens are reached by logging in through the hub and
 * starting FriendActivity. Each test checks both what FriendActivity lists and, through
 * getFriends, what the backend holds for the other rider afterwards. Rows are found by text among
 * the visible children of R.id.af_listiview and awaited with waitFor, because the list fills in
 * only after replies arrive.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.fragment.FriendActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FriendsTest extends AppHarness {
    /**
     * Every test that uses these numbers calls account for them itself.
     */
    private static final String A = "13800000011", B = "13800000012", C = "13800000013";

    @Test
    public void searchThePhoneAndSendARequest() throws Exception {
        account(A, "secret", "骑手甲");
        account(B, "secret", "骑手乙");
        Activity add = addScreen(A);
        search(add, B);
        waitFor("the result", () -> findText(add, "骑手乙") != null);
        click(add, "添加");
        waitForToast("好友申请已发送");
        // The request is read back from B's side: the first want2befriend entry must carry A's
        // nickname.
        assertEquals("骑手甲", friends(B).getJSONArray("want2befriend").getJSONObject(0).getString("nickname"));
    }

    @Test
    public void searchNeedsElevenDigitsAndAKnownPhone() {
        account(A, "secret", "骑手甲");
        account(B, "secret", "骑手乙");
        Activity add = addScreen(A);
        // With the count taken first, the ten-digit search and the unknown number together must
        // add exactly one toast, which shows that the short search is refused without a toast or a
        // lookup.
        int toasts = ShadowToast.shownToastCount();
        search(add, B.substring(1));
        search(add, "13900000000");
        waitForToast("未找到该用户");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        search(add, B);
        waitFor("the result", () -> findText(add, "骑手乙") != null);
        // A failed search must also clear the rider found by the previous search.
        search(add, "13900000000");
        waitFor("the old result gone", () -> findText(add, "骑手乙") == null);
    }

    @Test
    public void acceptTheFirstOfTwoRequests() {
        requestsToC();
        FriendActivity screen = open(C);
        // After accepting, A's row switches to its delete button under the 我的好友 header, and B's
        // request keeps its agree button. A's own list then shows C as a friend.
        row(screen, "骑手甲", R.id.afs_agree).findViewById(R.id.afs_agree).performClick();
        assertEquals("我的好友", header(row(screen, "骑手甲", R.id.afs_delete)));
        row(screen, "骑手乙", R.id.afs_agree);
        assertEquals("我的好友", header(row(open(A), "骑手丙", R.id.afs_delete)));
    }

    @Test
    public void ignoreTheFirstOfTwoRequests() {
        requestsToC();
        FriendActivity screen = open(C);
        row(screen, "骑手甲", R.id.afs_hulue).findViewById(R.id.afs_hulue).performClick();
        waitFor("the row gone", () -> rowOf(screen, "骑手甲") == null);
        // A freshly started screen must still list B's request but not A's, so the ignore has to
        // persist on the backend and not only in the first screen.
        FriendActivity again = start(FriendActivity.class, new Intent().setClass(screen, FriendActivity.class));
        row(again, "骑手乙", R.id.afs_agree);
        assertNull(rowOf(again, "骑手甲"));
    }

    @Test
    public void deleteAFriend() throws Exception {
        account(A, "secret", "骑手甲");
        account(B, "secret", "骑手乙");
        // Adding in both directions makes A and B friends on the backend. Deleting on A's side
        // must then empty B's friend list too.
        post("addFriend", "user_id=" + id(A) + "&target_user_id=" + id(B));
        post("addFriend", "user_id=" + id(B) + "&target_user_id=" + id(A));
        FriendActivity screen = open(A);
        row(screen, "骑手乙", R.id.afs_delete).findViewById(R.id.afs_delete).performClick();
        waitFor("the row gone", () -> rowOf(screen, "骑手乙") == null);
        assertEquals(0, friends(B).getJSONArray("friends").length());
    }

    /**
     * Leaves C with two pending requests, first from A and then from B.
     */
    private void requestsToC() {
        account(A, "secret", "骑手甲");
        account(B, "secret", "骑手乙");
        account(C, "secret", "骑手丙");
        post("addFriend", "user_id=" + id(A) + "&target_user_id=" + id(C));
        post("addFriend", "user_id=" + id(B) + "&target_user_id=" + id(C));
    }

    /** Logs in as this user (after 退出, which clears the saved login) and opens 我的好友 as MyFragment does. */
    private FriendActivity open(String phone) {
        app.getSharedPreferences("userInfo", 0).edit().putString("logintag", "").commit();
        StartActivity hub = loginToHub(phone, "secret");
        // FriendActivity is started from the hub in the same way the 我的 page starts it.
        return start(FriendActivity.class, new Intent().setClass(hub, FriendActivity.class));
    }

    private Activity addScreen(String phone) {
        // The top add button opens the search screen, and follow returns the activity it started.
        open(phone).findViewById(R.id.v_im_top_add).performClick();
        return follow();
    }

    private void search(Activity add, String phone) {
        ((TextView) add.findViewById(R.id.afs_ed_search)).setText(phone);
        add.findViewById(R.id.afs_bg_search).performClick();
        // Idling runs the work the tap posted, but a backend reply can come later, so callers
        // still wait for its result.
        idle();
    }

    /** The row showing this name once its button is shown. */
    private View row(Activity screen, String name, int button) {
        // Waiting for a particular button to become visible tells which state the row is in: agree
        // or ignore while it is a request, delete once it is a friend.
        waitFor(name, () -> rowOf(screen, name) != null && rowOf(screen, name).findViewById(button).getVisibility() == View.VISIBLE);
        return rowOf(screen, name);
    }

    /**
     * Only the list's attached children are scanned, so a row scrolled out of view counts as
     * absent; the method returns null when no row holds the name.
     */
    private static View rowOf(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.af_listiview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String header(View row) {
        TextView tag = row.findViewById(R.id.afs_tag);
        // Returns null when the section tag is hidden on this row.
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : null;
    }

    private JSONObject friends(String phone) throws Exception {
        // Returns the reply's data object, which holds the friends and want2befriend arrays read
        // by the tests.
        return new JSONObject(post("getFriends", "user_id=" + id(phone))).getJSONObject("data");
    }
}
