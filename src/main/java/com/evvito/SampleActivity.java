/*
 * A resistance screen with a vertical slider and a text field, both working through static fields
 * in AppContext. The slider starts at AppContext.obs, shows its value as a percent, and writes
 * each new value to obs one second later. It is disabled while AppContext.isConnectPC is set. Save
 * stores the typed number in obsPrecise, disables the button and raises isChangingObs two seconds
 * later. Whatever message is sent to the static saveDoneHandler makes the button usable again.
 */
package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.SeekBar.VerticalSeekBar;
import com.evvito.context.AppContext;

public class SampleActivity extends Activity
{
	VerticalSeekBar verticalSeekBar = null;
	TextView vsProgress = null;
	/**
	 * Static so that code outside this activity can signal that saving is done; each onCreate
	 * replaces it, and any message resets the button.
	 */
	public static Handler saveDoneHandler;
	private Runnable runnable;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zuli);
		final Button bt = (Button) findViewById(R.id.az_save);
		final EditText et = (EditText) findViewById(R.id.az_zuli);

		verticalSeekBar = (VerticalSeekBar) findViewById(R.id.vertical_Seekbar);
		vsProgress = (TextView) findViewById(R.id.vertical_sb_progresstext);

		if (AppContext.isConnectPC)
		{
			verticalSeekBar.setEnabled(false);
			Toast.makeText(this, "已连接电脑，不能修改阻力值", Toast.LENGTH_SHORT).show();
		}
		else
		{
			verticalSeekBar.setEnabled(true);
		}
		saveDoneHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				bt.setClickable(true);
				bt.setText("保存");
			}
		};
		// Runs before the change listener is installed, so this first value fires no delayed
		// write.
		verticalSeekBar.setProgress(AppContext.obs);
		vsProgress.setText(AppContext.obs+"%");
		verticalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
							final int progress, boolean fromUser)
					{

						vsProgress.setText(progress + "%");
						// Each change posts its own task, which holds its own progress value, so
						// several tasks can be pending at once and the one posted last runs last
						// and leaves its value in obs.
						runnable = new Runnable()
						{
							@Override
							public void run()
							{
								AppContext.obs = progress;
							}
						};
						handler.postDelayed(runnable, 1000);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});
		// Created right after the listener is installed; every later slider change posts through
		// it.
		handler= new Handler();
		bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String obs = et.getText().toString();
				bt.setText("正在修改中");
				bt.setClickable(false);
				// Blank, non-positive or non-numeric input, or a number too large for an int, sets
				// obsPrecise to 0.
				try
				{
					// Example: "12" gives 12, "-3" gives 0, and "abc" throws, and the catch sets
					// 0.
					if (obs != null&&!obs.trim().equals("") && Integer.parseInt(obs.trim()) > 0)
					{
						AppContext.obsPrecise = Integer.parseInt(obs.trim());
					}
					else
					{
						AppContext.obsPrecise = 0;
					}
				}
				catch (NumberFormatException e)
				{
					AppContext.obsPrecise = 0;
				}
				Runnable runnable = new Runnable()
				{
					
					@Override
					public void run()
					{
						AppContext.isChangingObs=true;
					}
				};
				// isChangingObs is raised 2 s later; the button stays disabled until saveDoneHandler
				// receives a message.
				handler.postDelayed(runnable, 2000);
				
			}
		});
	}
}
