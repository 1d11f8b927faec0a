/*
 * A full-screen settings page behind a looping background video, with entries to log out, edit the
 * profile, change the password and turn music on or off. On first use the video is copied from a
 * raw resource into the app's private files and played from there after that. AppContext.musictag
 * holds the music state: "0" means music is on, so the entry offers to close it, and "1" means it
 * is off. The password entry is hidden when SharedPreferences hold a WeChat openid. The app name
 * fades in, fades back out and is then hidden.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
import com.evvito.personal.PersonalInfoModifyActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 设置activity
 */
public class SetUpActivity extends Activity implements OnClickListener
{
	enum InputType
	{
		NONE, LOGIN, SIGN_UP
	}
	private InputType inputType = InputType.NONE;
	public static final String VIDEO_NAME = "login_video.mp4";
	private VideoView mVideoView;
	private TextView appName;

	private TextView exit, personinfo, modifypw, closemusic;
	private SharedPreferences sp;

	private TextView contxt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// The window runs full screen so the video covers the status bar area.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		exit = (TextView) findViewById(R.id.ae_exit);
		exit.setOnClickListener(this);
		personinfo = (TextView) findViewById(R.id.ae_personinfo);// 跳转到个人信息界面
		personinfo.setOnClickListener(this);
		modifypw = (TextView) findViewById(R.id.ae_passmodify);// 跳转到修改密码界面
		modifypw.setOnClickListener(this);

		closemusic = (TextView) findViewById(R.id.ae_closemusic);
		closemusic.setOnClickListener(this);
		if (AppContext.musictag.equals("0"))
		{
			closemusic.setText(getString(R.string.closemusic));
		}
		else
		{
			closemusic.setText(getString(R.string.openmusic));
		}
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// 如果是第三方登录,隐藏修改密码
		if (!sp.getString("weixin_openid", "").equals(""))
		{
			modifypw.setVisibility(View.GONE);
		}
		else
		{
			modifypw.setVisibility(View.VISIBLE);
		}
		// Resolves the copy's path in app-private storage; the copy is made only when the file is
		// missing.
		File videoFile = getFileStreamPath(VIDEO_NAME);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		appName = (TextView) findViewById(R.id.app_Name);
		// if the video file has not been made copy, do so
		
		  if (!videoFile.exists()) { videoFile = copyVideoFile(); }
		 
		playVideo(videoFile);
		playAnim();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ae_exit:
			// Closes the activity kept in the static StartActivity.instance before the login
			// screen opens.
			StartActivity.instance.finish();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);

			// Blanks the stored login details and nickname, which also clears the openid that
			// hides the password entry.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("USER_NAME", "");
			editor.putString("PASSWORD", "");
			editor.putString("logintag", "");
			editor.putString("headPath", "");
			editor.putString("nickname", "");
			editor.putString("weixin_openid", "");
			editor.putString("USER_NAME", "");
			editor.commit();

			User user = new User();
			// An empty User replaces the current one, and music state returns to on.
			AppContext.setUser(user);
			AppContext.musictag="0";
			
			startActivity(intent);
			finish();
			break;
		case R.id.ae_personinfo:
			Intent intentpersonmodify = new Intent();
			intentpersonmodify.setClass(this, PersonalInfoModifyActivity.class);
			startActivity(intentpersonmodify);
			break;
		case R.id.ae_passmodify:
			Intent intentpassmodify = new Intent();
			intentpassmodify.setClass(this, PasswordModifyActivity.class);
			startActivity(intentpassmodify);
			break;
		case R.id.ae_closemusic:
			// The mode comes from the entry's current text, and onCreate and onResume keep that
			// text in step with musictag.
			if (closemusic.getText().toString().equals(getString(R.string.closemusic)))
			{
				stopService(AppContext.intent);
				AppContext.musictag="1";
				closemusic.setText(getString(R.string.openmusic));
			}
			else
			{
				startService(AppContext.intent);
				AppContext.musictag="0";
				closemusic.setText(getString(R.string.closemusic));
			}
			break;
		
		}
	}

	@NonNull
	private File copyVideoFile()
	{
		FileOutputStream fos;
		try
		{
			fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
			InputStream in = getResources().openRawResource(
					R.raw.login_video);

			// Copies the stream in chunks of 1024 bytes until read returns -1.
			byte[] buff = new byte[1024];
			int len;
			while ((len = in.read(buff)) != -1)
			{
				fos.write(buff, 0, len);
			}
			fos.close();
			in.close();
		}

		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Copy errors are only printed; the existence check below turns a file that was never
		// created into a RuntimeException.
		File videoFile = getFileStreamPath(VIDEO_NAME);
		if (!videoFile.exists())
		{
			throw new RuntimeException(
					"video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
		}
		return videoFile;

	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// An empty musictag leaves the text as it is; otherwise the label is redrawn to show
		// changes made while this screen was paused.
		if(!AppContext.musictag.equals(""))
		{
			if (AppContext.musictag.equals("0"))
			{
				closemusic.setText(getString(R.string.closemusic));
			}
			else
			{
				closemusic.setText(getString(R.string.openmusic));
			}
		}
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the video player when the screen is destroyed.
		mVideoView.stopPlayback();

	}

	private void playVideo(File videoFile)
	{
		mVideoView.setVideoPath(videoFile.getPath());
		mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Playback begins only once the media is prepared, and it loops forever.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		});
	}

	private void playAnim()
	{
		// Opacity rises from 0 to 1 over 4000 ms, then one reversed repeat brings it back to 0,
		// about 8 s in all, after which the listener hides the view.
		ObjectAnimator anim = ObjectAnimator.ofFloat(this.appName, "alpha",
				0f, 1f);
		anim.setDuration(4000);
		anim.setRepeatCount(1);
		anim.setRepeatMode(ValueAnimator.REVERSE);
		anim.start();
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				SetUpActivity.this.appName.setVisibility(View.INVISIBLE);

			}
		});
	}

}
