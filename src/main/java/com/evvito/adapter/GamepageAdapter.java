/*
 * Feeds a recycling pager with match cards held in mList, one map of string fields per card.
 * addAll appends rows and refreshes the pager, getCount reports how many there are, and getView
 * binds a card's name and thumbnail. Tapping a card's image opens the login screen when no user id
 * is known. Otherwise it configures the shared AppContext.u3dServer with the user and match, then
 * opens the Unity activity for that match.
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

public class GamepageAdapter extends RecyclingPagerAdapter{
	private Context mContext;
	private List<String> strList;
	/**
	 * Starts empty and is filled only through addAll, so getCount returns 0 until the first call.
	 */
	private List<Map<String, String>> mList=new ArrayList<Map<String,String>>();
	

	public GamepageAdapter(Context context, List<String> strList) {
			this.mContext = context;
			this.strList = strList;
	}
	
	
	public void addAll(List<Map<String, String>> list){
		mList.addAll(list);
		notifyDataSetChanged();
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		

		// A recycled page arrives with the previous position's settings, so text, style, image and
		// listener are all set again on each bind.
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
		holder.getName().setText(mList.get(position).get("name"));

		holder.getName().setTypeface(Typeface.DEFAULT_BOLD);//加粗
		holder.getName().setGravity(Gravity.CENTER);
		
		setImageForImageView(mList.get(position).get("thumb"), holder.getImage());
		
		// The listener captures position and reads mList when tapped, so the row at that index at
		// tap time supplies the extras.
		holder.getImage().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppContext.getCurrentUser()!=null && AppContext.getCurrentUser().getUserID()!=null) {
					Intent it = new Intent(mContext, UnityPlayerActivity.class);
					it.putExtra("map_filename", mList.get(position).get("android_map_filename"));
					// The user id is held as a string and must parse as an int, or parseInt throws
					// NumberFormatException and nothing is launched.
					it.putExtra("userId", Integer.parseInt(AppContext.getCurrentUser().getUserID()));
					// matchId and matchType go into the intent as strings, while the server below
					// receives them parsed as ints.
					it.putExtra("matchId", mList.get(position).get("id"));
					it.putExtra("matchType", mList.get(position).get("match_type"));

					// The first launch creates the shared server and starts it on its own thread;
					// later launches reuse the running instance and update its user and match.
					if (AppContext.u3dServer == null) {
						AppContext.u3dServer = new U3dServer();

						User user = AppContext.u3dServer.new User();
						user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
						AppContext.u3dServer.setUser(user);
						// When the row has an id, match_type is parsed too and must also be
						// numeric. Without an id, the server keeps whatever match id and type it
						// held before.
						if (mList.get(position).get("id")!=null) {
							AppContext.u3dServer.setMatchId(Integer.parseInt(mList.get(position).get("id")));
							AppContext.u3dServer.setMatchType(Integer.parseInt(mList.get(position).get("match_type")));
							System.out.println("setMatchId:" + Integer.parseInt(mList.get(position).get("id")));
							System.out.println("setMatchType:" + Integer.parseInt(mList.get(position).get("match_type")));
						}
						new Thread(AppContext.u3dServer, "U3d Server").start();
					} else {
						
						User user = AppContext.u3dServer.new User();
						user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
						AppContext.u3dServer.setUser(user);
						if (mList.get(position).get("id")!=null) {
							AppContext.u3dServer.setMatchId(Integer.parseInt(mList.get(position).get("id")));
							AppContext.u3dServer.setMatchType(Integer.parseInt(mList.get(position).get("match_type")));
							System.out.println("setMatchId:" + Integer.parseInt(mList.get(position).get("id")));
							System.out.println("setMatchType:" + Integer.parseInt(mList.get(position).get("match_type")));
						}
					}
					
					// The server is configured before the activity starts, so it already holds
					// this user and match when the launch happens.
					mContext.startActivity(it);
				} else {
					Intent it = new Intent(mContext, LoginActivity.class);
					// fromType 1 is handed to the login screen as an int extra.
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
