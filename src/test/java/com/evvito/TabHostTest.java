/*
 * Logs in, opens MainActivity and taps each of its six tabs in turn, checking that the page view
 * paired with that tab by index is the only one shown.
 */
package com.evvito;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TabHostTest extends AppHarness {
    @Test
    public void eachTabShowsItsPage() {
        account("13800000001", "secret1", "骑手");
        loginToHub("13800000001", "secret1");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        int[] tabs = {R.id.tab_home, R.id.tab_qiquan, R.id.tab_friend, R.id.tab_bluetooth, R.id.tab_data, R.id.tab_my};
        int[] pages = {R.id.ah_3dline, R.id.aq_listview, R.id.af_listiview, R.id.ab_textqixingtai, R.id.btn_saoma, R.id.apl_exit};
        for (int i = 0; i < tabs.length; i++) {
            host.findViewById(tabs[i]).performClick();
            idle();
            for (int j = 0; j < pages.length; j++) {
                // isShown is true only when the view and every parent are visible, so a page
                // counts as shown only while its tab's page is on screen.
                assertEquals("tab " + i + " page " + j, i == j, host.findViewById(pages[j]).isShown());
            }
        }
    }
}
