/*
 * A route-list screen that only sets its title bar and closes when the back image is tapped.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class SearchLineListActivity extends BaseActivity implements
		OnClickListener
{
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_line_list);
		back = (ImageView) findViewById(R.id.v_im_top_back);
		back.setOnClickListener(this);
		initView();
	}

	@Override
	public void initView()
	{
		initTop(this, "线路列表");
	}

	@Override
	public void updateUi(Message msg)
	{
	}

	@Override
	public void onClick(View v)
	{
		// The back image is the only view registered with this listener, so a tap on it closes the
		// screen.
		if (v == back)
		{
			finish();
		}
	}
}
