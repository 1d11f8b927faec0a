/*
 * Menu screen with three text entries, each of which opens an editing screen. account opens
 * PasswordModifyActivity, car opens CarInfoModifyActivity, and info opens
 * PersonalInfoModifyActivity. onCreate binds the three views, registers this activity as their
 * click listener, and then calls initView, which does nothing here.
 */
package com.evvito.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evvito.BaseActivity;
import com.evvito.PasswordModifyActivity;
import com.evvito.R;

/**
 * 我的列表信息
 *
 */
public class PersonalListActivity extends BaseActivity implements View.OnClickListener{
    private TextView account ;
    private TextView car ;
    private TextView info ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_list);
        account = (TextView)findViewById(R.id.tv_account);
        car = (TextView)findViewById(R.id.tv_info_car);
        info = (TextView)findViewById(R.id.tv_info);
        account.setOnClickListener(this);
        car.setOnClickListener(this);
        info.setOnClickListener(this);
        initView();
    }

    @Override
    public void initView() {


    }

    @Override
    public void updateUi(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view identity against the fields bound in onCreate. The checks are
        // separate ifs, but a view can equal only one of them, so each click starts at most one
        // screen.
        if(v == account){
            Intent intent = new Intent(); //实例化Intent
            /**
             * 方法：void setClass(Context packageContext, Class<?> cls)
             * 功能：为Intent对象设置Component属性，实现Intent目标组件的指定
             * 参数：packageContext:表示启动组件的上下文环境即Context对象
             *      cls:返回Class对象，代表将要启动的组件对象
             */
            intent.setClass(PersonalListActivity.this,
                    PasswordModifyActivity.class);

            startActivity(intent);
        }
        if(v == car){
            Intent intent = new Intent(); //实例化Intent
            /**
             * 方法：void setClass(Context packageContext, Class<?> cls)
             * 功能：为Intent对象设置Component属性，实现Intent目标组件的指定
             * 参数：packageContext:表示启动组件的上下文环境即Context对象
             *      cls:返回Class对象，代表将要启动的组件对象
             */
            intent.setClass(PersonalListActivity.this,
                    CarInfoModifyActivity.class);

            startActivity(intent);
        }
        if(v == info){
            Intent intent = new Intent(); //实例化Intent
            /**
             * 方法：void setClass(Context packageContext, Class<?> cls)
             * 功能：为Intent对象设置Component属性，实现Intent目标组件的指定
             * 参数：packageContext:表示启动组件的上下文环境即Context对象
             *      cls:返回Class对象，代表将要启动的组件对象
             */
            intent.setClass(PersonalListActivity.this,
                    PersonalInfoModifyActivity.class);

            // Started with startActivity rather than for a result, so the RESULT_OK that
            // PersonalInfoModifyActivity sets after saving is not delivered back to this screen.
            startActivity(intent);
        }
    }
}
