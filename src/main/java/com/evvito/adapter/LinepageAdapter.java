/*
 * Feeds a recycling pager with route cards held in mList, which addAll appends to before
 * refreshing. getView binds each route's name and thumbnail. Tapping the image opens the login
 * screen when no user id is known. Otherwise it sets the current user and nickname on the shared
 * AppContext.u3dServer, creating and starting it on first use, and opens the Unity activity with
 * the route's map file name.
 */
package com.evvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.U3dServer.User;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.view.PageChildView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinepageAdapter extends RecyclingPagerAdapter{
	private Context mContext;
	private List<String> strList;
	private List<Map<String, String>> mList=new ArrayList<Map<String,String>>();
	

	public LinepageAdapter(Context context, List<String> strList) {
			this.mContext = context;
			this.strList = strList;
	}
	
	
	public void addAll(List<Map<String, String>> list){
		mList.addAll(list);
		notifyDataSetChanged();
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		

		// A recycled page keeps earlier settings, so text, style, image and listener are all set
		// again on each bind.
		PageChildView holder;
		if (convertView == null) {
			holder = new PageChildView(mContext);
		} else {
			holder = (PageChildView) convertView;
		}
		
		holder.getImage().setTag(position);
		holder.getName().setTag(position);
		holder.getName().setTextSize(16);
		holder.getName().setTextColor(mContext.getResources().getColor(R.color.white));
		// Pages are titled by the mapname field.
		holder.getName().setText(mList.get(position).get("mapname"));

		holder.getName().setTypeface(Typeface.DEFAULT_BOLD);//加粗
		holder.getName().setGravity(Gravity.CENTER);
		
		setImageForImageView(mList.get(position).get("thumb"), holder.getImage());
		
		holder.getImage().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppContext.getCurrentUser()!=null &&  AppContext.getCurrentUser().getUserID()!=null) {
					Intent it = new Intent(mContext, UnityPlayerActivity.class);
					// Only the map file name and user id go into the intent. The user id must
					// parse as an int, or parseInt throws and nothing is launched.
					it.putExtra("map_filename", mList.get(position).get("android_map_filename"));
					it.putExtra("userId", Integer.parseInt(AppContext.getCurrentUser().getUserID()));

					if (AppContext.u3dServer == null) {
						AppContext.u3dServer = new U3dServer();

						User user = AppContext.u3dServer.new User();
						user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
						user.setNickname(AppContext.getCurrentUser().getNickname());
						AppContext.u3dServer.setUser(user);
						new Thread(AppContext.u3dServer, "U3d Server").start();
					} else {
						User user = AppContext.u3dServer.new User();
						user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
						user.setNickname(AppContext.getCurrentUser().getNickname());
						AppContext.u3dServer.setUser(user);
						// Zero replaces any match id and type that an earlier launch left on the
						// shared server.
						AppContext.u3dServer.setMatchId(0);
						AppContext.u3dServer.setMatchType(0);
					}

					// The server is set up before the activity is launched.
					mContext.startActivity(it);
				} else {
					Intent it = new Intent(mContext, LoginActivity.class);
					it.putExtra("fromType", 1);
					mContext.startActivity(it);
				}

			}
		});


		return holder;
	}

	@Override
	public int getCount() {
		return mList.size();
	}
	
	private void setImageForImageView(String thumb_url, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, thumb_url);
	}
}
