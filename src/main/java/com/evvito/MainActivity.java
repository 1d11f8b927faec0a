/*
 * Adds all six fragments to one container in a single transaction, then switches tabs by showing
 * the chosen fragment and hiding the rest, so each fragment keeps its state across tab changes.
 * fragments[i] pairs with tabs[i] by index in every loop, and select marks only the matching tab
 * view as selected.
 */
package com.evvito;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
import com.evvito.fragment.BlueToothFragment;
import com.evvito.fragment.DataShowFragment;
import com.evvito.fragment.Friendfragment;
import com.evvito.fragment.HomeFragment;
import com.evvito.fragment.MyFragment;
import com.evvito.fragment.QiQuanfragment;

/**
 * The tab host: holds the six tabbed fragments and shows one at a time, hiding the others.
 * Extra "fragment" picks the first tab (5 is the "my" page).
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Same order as tabs; adding a tab means adding to both arrays at the same index.
     */
    private final Fragment[] fragments = {new HomeFragment(), new QiQuanfragment(), new Friendfragment(),
            new BlueToothFragment(), new DataShowFragment(), new MyFragment()};
    private final int[] tabs = {R.id.tab_home, R.id.tab_qiquan, R.id.tab_friend, R.id.tab_bluetooth,
            R.id.tab_data, R.id.tab_my};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the system from restoring fragments saved before a recreation, which
        // would otherwise sit under the six added below.
        super.onCreate(null);
        if (AppContext.getCurrentUser() == null) {
            // started straight from its launcher entry: nobody logged in, as the login screen leaves it
            AppContext.setUser(new User());
        }
        setContentView(R.layout.activity_main);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(R.id.main_container, fragments[i]);
            findViewById(tabs[i]).setOnClickListener(this);
        }
        transaction.commit();
        // The default 0 opens the home tab; an index outside 0 to 5 would hide every fragment and
        // select no tab.
        select(getIntent().getIntExtra("fragment", 0));
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v.getId()) {
                select(i);
            }
        }
    }

    private void select(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            findViewById(tabs[i]).setSelected(i == index);
        }
        transaction.commit();
    }
}
