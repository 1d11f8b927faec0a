/*
 * Runs a PcProgram on a local port and drives CaptureResultActivity against it. Scanning the PC's
 * address links the phone; after that, each simulated second sends the PC one ride message and the
 * PC's slope reaches AppContext, until the action-bar button disconnects. A scanned match code is
 * refused on this screen, and a closed screen stops refreshing its readings. Each test starts from
 * riding(), and the PC program is stopped after each test whether it passed or failed.
 */
package com.evvito;

import android.content.Intent;

import com.evvito.context.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pc.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PcLinkTest extends AppHarness {
    private final PcProgram pc = new PcProgram(100, 0.05);

    @Before
    public void unlinked() {
        riding();
    }

    @After
    public void stopPc() {
        pc.stop();
    }

    @Test
    public void scanLinksThePcWhichGetsTheRideEverySecondAndSendsTheSlopeUntilDisconnected() {
        CaptureResultActivity screen = fromHub();
        scan(screen, "127.0.0.1:" + pc.port());
        // A link counts only when both sides agree: the app flags it, and the PC sees one client.
        waitFor("the link", () -> AppContext.isConnectPC && pc.clients() == 1);
        for (int second = 1; second <= 3; second++) {
            later(1);
            // The loop counter is copied into an effectively final local so the lambda can capture
            // it. After n simulated seconds the PC must have received exactly n messages.
            int sent = second;
            waitFor("message " + second, () -> pc.messages().size() == sent);
        }
        // Scanning again while linked is refused with a toast asking to disconnect first.
        screen.findViewById(R.id.btn_saoma).performClick();
        waitForToast("请先断开电脑连接");
        // The third message carries the riding values as a one-element array with an empty device
        // list.
        assertEquals("[{speed:36,cadence:80,power:150.0,heart:130,devices:[]}]", pc.messages().get(2));
        assertEquals(5f, AppContext.slope, 0);
        later(1);
        // The slope of 5 received from the PC shows on screen as 5.0% after the next one-second
        // refresh.
        assertEquals("坡度:5.0%", text(screen, R.id.ad_zuli_value));

        // The count is taken before disconnecting. Two more simulated seconds afterwards must
        // leave it unchanged, so sending stops with the link.
        int sent = pc.messages().size();
        screen.findViewById(R.id.iv_actionbar_com).performClick();
        waitForToast("已断开与电脑的连接");
        waitFor("the PC to see the link close", () -> pc.clients() == 0);
        later(1);
        later(1);
        assertEquals(sent, pc.messages().size());
    }

    @Test
    public void aMatchCodeIsNotSupportedOnThisScreen() {
        CaptureResultActivity screen = fromHub();
        // A scan of JSON with code 1 is a match code, which this screen rejects without
        // connecting.
        scan(screen, "{\"code\":1,\"ip\":\"127.0.0.1\",\"port\":\"" + pc.port() + "\",\"map_id\":3}");
        waitForToast("暂不支持");
        later(1);
        assertFalse(AppContext.isConnectPC);
        assertEquals(0, pc.clients());
        screen.findViewById(R.id.iv_actionbar_com).performClick();
        // Disconnecting with no link only prompts the user to scan first.
        waitForToast("请先扫码连接电脑");
    }

    @Test
    public void aClosedScreenNoLongerShowsTheRideEverySecond() {
        CaptureResultActivity closed = start(CaptureResultActivity.class, new Intent(app, CaptureResultActivity.class));
        close(closed);
        // Speed, heart rate and cadence are all set to 1 after the screen is closed. None of the
        // three readings may then show "1" a second later, which proves the closed screen is no
        // longer refreshed.
        AppContext.speed = AppContext.heart = AppContext.cadence = 1;
        later(1);
        for (int shown : new int[]{R.id.ad_sudu1, R.id.ad_xinlv1, R.id.ad_tapin1})
            assertFalse(text(closed, shown).equals("1"));
    }

    private CaptureResultActivity fromHub() {
        account("13800000081", "secret8", "骑手八");
        click(loginToHub("13800000081", "secret8"), "连接电脑");
        return (CaptureResultActivity) follow();
    }

}
