/*
 * Shows the vehicle information screen. onCreate inflates the layout, wires the top back icon to
 * this activity's click handler, and calls initView, which sets the top bar title through initTop.
 */
package com.evvito.personal;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.evvito.BaseActivity;
import com.evvito.R;

/**
 * 车辆信息修改
 *
 */
public class CarInfoModifyActivity extends BaseActivity implements View.OnClickListener{

    private ImageView back ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info_modify);
        back = (ImageView)findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        initView();
    }

    @Override
    public void initView() {
        initTop(this,"车辆信息");
    }

    @Override
    public void updateUi(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, so it is the only view that does
        // anything here.
        if(v == back){
            finish();
        }
    }
}
