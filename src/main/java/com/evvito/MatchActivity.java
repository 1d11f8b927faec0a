/*
 * Hosts two tabs that share the R.id.art_content container: a recent-matches fragment and a
 * created-matches fragment. A back button finishes the screen, and an add button opens
 * CreateGameMatchActivity. onCreate wires the views, then initTab and init add the recent fragment
 * and record it as currentFragment. Tab clicks go through addOrShowFragment, which hides
 * currentFragment and then adds or shows the target, so a fragment is added once and after that
 * only toggled. Each tab handler also swaps the bottom underline drawables, so the selected tab
 * shows image_line_sel and the other shows image_line_pla.
 */
package com.evvito;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvito.fragment.CreateMatchfragment;
import com.evvito.fragment.RecentMatchfragment;

/**
 * 最近的比赛页面引导界面
 */


public class MatchActivity extends FragmentActivity implements View.OnClickListener{
    private TextView create;
    private RadioButton recent;
    private RadioButton mycreate;
    private FragmentTransaction transaction;
    private int tag = 0;
    private ImageView back;

    private Fragment recentfragment;
    private Fragment createfragment;
    /**
     * The fragment now visible in art_content. addOrShowFragment hides it before switching, so it
     * must be non-null by the first tab click, and init sets it.
     */
    private Fragment currentFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored: this screen adds its own and keeps them in its fields.
        super.onCreate(null);
        setContentView(R.layout.activity_recentmatch_top);

        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);

        create = (TextView) findViewById(R.id.v_im_top_add);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(MatchActivity.this, CreateGameMatchActivity.class);
                startActivity(intent);


            }
        });
        // initUI must run before initTab, because init sets drawables on the recent and mycreate
        // buttons that initUI looks up.
        initUI();
        initTab();
    }

    private void initUI(){
        recent = (RadioButton) findViewById(R.id.tab_recentmatch);
        recent.setOnClickListener(this);
        mycreate = (RadioButton) findViewById(R.id.tab_creatmatch);
        mycreate.setOnClickListener(this);
    }

    private void initTab(){

        if (recentfragment == null) {
            recentfragment = new RecentMatchfragment();
        }

        init();
    }
    private void init(){
        // The recent fragment is added only when it is not yet attached; on a fresh screen this
        // branch runs.
        if (!recentfragment.isAdded()){

            // commit() schedules the add rather than running it now, so currentFragment is set
            // right away and the first tab switch hides this fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.art_content,recentfragment).commit();
            currentFragment = recentfragment;

            // Marks the recent tab as selected. setBounds is needed because setCompoundDrawables
            // draws with the bounds already on each drawable.
            Drawable sel1 = getResources().getDrawable(R.mipmap.image_line_sel);
            sel1.setBounds(0, 0, sel1.getMinimumWidth(), sel1.getMinimumHeight());
            recent.setCompoundDrawables(null, null, null,sel1);
            Drawable pla2 = getResources().getDrawable(R.mipmap.image_line_pla);
            pla2.setBounds(0, 0,pla2.getMinimumWidth(), pla2.getMinimumHeight());
            mycreate.setCompoundDrawables(null, null,null, pla2);

        }

    }

    public void onClick(View v) {
        // Handles both tab buttons and back; the add button has its own listener.
        switch (v.getId()) {
            case R.id.tab_recentmatch:

                clickTab1Layout();

                break;
            case R.id.tab_creatmatch:

                clickTab2Layout();
                break;
            case R.id.v_im_top_back:
                finish();
                break;
        }
    }
    private void clickTab1Layout(){
        System.out.println("dianji");
        // initTab has already set recentfragment, so this only rebuilds it if the field were
        // cleared.
        if (recentfragment == null) {
            recentfragment = new RecentMatchfragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                recentfragment);
        Drawable sel1 = getResources().getDrawable(R.mipmap.image_line_sel);
        sel1.setBounds(0, 0, sel1.getMinimumWidth(), sel1.getMinimumHeight());
        recent.setCompoundDrawables(null, null, null,sel1);

        Drawable pla2 = getResources().getDrawable(R.mipmap.image_line_pla);
        pla2.setBounds(0, 0,pla2.getMinimumWidth(), pla2.getMinimumHeight());
        mycreate.setCompoundDrawables(null, null,null, pla2);
    }

    private void clickTab2Layout() {
        // The created-matches fragment is built on the first click of its tab and then reused, so
        // its state survives later switches.
        if (createfragment == null) {

            createfragment = new CreateMatchfragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                createfragment);
        Drawable pla1 = getResources().getDrawable(R.mipmap.image_line_pla);
        pla1.setBounds(0, 0, pla1.getMinimumWidth(), pla1.getMinimumHeight());
        recent.setCompoundDrawables(null, null, null,pla1);
        Drawable sel2 = getResources().getDrawable(R.mipmap.image_line_sel);
        sel2.setBounds(0, 0,sel2.getMinimumWidth(), sel2.getMinimumHeight());
        mycreate.setCompoundDrawables(null, null,null, sel2);
    }


    /**
     * 添加或者显示碎片
     * @param transaction
     * @param fragment
     */
    private void addOrShowFragment(FragmentTransaction transaction,
                                   Fragment fragment) {
        // Clicking the tab that is already shown does nothing, so a fragment is never hidden and
        // shown in the same transaction.
        if (currentFragment == fragment)
            return;
        // Example: the first click on the create tab finds createfragment not added, so recent is
        // hidden and create is added. A later click on recent finds recent already added, so it is
        // only shown.
        if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
            transaction.hide(currentFragment)
                    .add(R.id.art_content, fragment).commit();
        } else {
            transaction.hide(currentFragment).show(fragment).commit();
        }
        // Updated after the commit so the next switch hides the fragment just shown.
        currentFragment = fragment;
    }

}
