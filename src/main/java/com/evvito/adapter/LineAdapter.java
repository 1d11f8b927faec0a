/*
 * Lists routes from data, one map of strings per row, showing the route's name, scenery label,
 * city and length. The row image is taken by position from ImagesUrl.Urls, not from data. A tap
 * anywhere on a row opens the login screen when no user id is known. Otherwise it sets the current
 * user and nickname on AppContext.u3dServer and opens the Unity activity with that route's param.
 * The first tap creates the shared server and starts it on its own thread; later taps reuse it and
 * reset its match id and type to 0.
 */
package com.evvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvito.ImagesUrl;
import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.U3dServer.User;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

public class LineAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> data;
	private LayoutInflater layoutInflater;


	public LineAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row view holder stored in the row's tag, so a recycled row reuses the views looked up when
	 * it was inflated.
	 */
	public final class Zujian {
		public ImageView tv_image_1;
		public TextView textView1_mapname;
		public TextView textView3_scenery;
		public TextView textView2_city;
		public TextView textView4_total;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Zujian zujian = null;
		// The image comes from a static array indexed by position, so Urls needs at least
		// getCount() entries or this throws ArrayIndexOutOfBoundsException.
		String url = ImagesUrl.Urls[position];
		if (convertView == null) {
			zujian = new Zujian();
			convertView = layoutInflater.inflate(R.layout.item_linelist, null);
			zujian.tv_image_1 = (ImageView) convertView
					.findViewById(R.id.tv_image_1);
			
			zujian.textView1_mapname = (TextView) convertView.findViewById(R.id.textView1_mapname);
			zujian.textView3_scenery = (TextView) convertView.findViewById(R.id.textView3_scenery);
			zujian.textView2_city = (TextView) convertView.findViewById(R.id.textView2_city);
			zujian.textView4_total = (TextView) convertView.findViewById(R.id.textView4_total);
			convertView.setTag(zujian);
		}else {
			zujian = (Zujian)convertView.getTag();
		}
		
		
		// scenery must be non-null. Codes 0 to 9 each map to a fixed label. Any other value sets
		// no text, so a recycled row keeps the previous row's label.
		if (data.get(position).get("scenery").equals("1")) {
			zujian.textView3_scenery.setText("城市街道");
		} else if (data.get(position).get("scenery").equals("2")) {
			zujian.textView3_scenery.setText("乡镇田野");
		} else if (data.get(position).get("scenery").equals("3")) {
			zujian.textView3_scenery.setText("公园");
		} else if (data.get(position).get("scenery").equals("4")) {
			zujian.textView3_scenery.setText("海岛");
		} else if (data.get(position).get("scenery").equals("5")) {
			zujian.textView3_scenery.setText("森林");
		} else if (data.get(position).get("scenery").equals("6")) {
			zujian.textView3_scenery.setText("高原");
		} else if (data.get(position).get("scenery").equals("7")) {
			zujian.textView3_scenery.setText("沙漠戈壁");
		} else if (data.get(position).get("scenery").equals("8")) {
			zujian.textView3_scenery.setText("爬坡");
		} else if (data.get(position).get("scenery").equals("0")) {
			zujian.textView3_scenery.setText("其他");
		} else if (data.get(position).get("scenery").equals("9")) {
			zujian.textView3_scenery.setText("混合路线");
		}

		// An empty city shows a fixed label in place of a city name. A null city throws
		// NullPointerException.
		if (data.get(position).get("city").equals("")) {
			zujian.textView2_city.setText("全国");
		} else {
			zujian.textView2_city.setText(data.get(position).get("city"));
		}
		// total is shown as stored with " km" appended, so "35.2" becomes "35.2 km".
		zujian.textView4_total.setText(data.get(position).get("total")+" km");
		zujian.textView1_mapname.setText(data.get(position).get("mapname"));
		
		setImageForImageView(url, zujian.tv_image_1);
		// The listener covers the whole row and is replaced on every bind. It reads data at tap
		// time for the captured position.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppContext.getCurrentUser()!= null && AppContext.getCurrentUser().getUserID()!=null) {
					Intent it = new Intent(context, UnityPlayerActivity.class);
					String param = data.get(position).get("param");
					System.out.println("param:"+ param);
					it.putExtra("param", param);
					// The user id string must parse as an int, or parseInt throws and nothing is
					// launched.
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
						// Reuse resets match id and type to 0, overwriting values a match launch
						// may have left on the shared server. A newly created server does not
						// receive these calls.
						AppContext.u3dServer.setMatchId(0);
						AppContext.u3dServer.setMatchType(0);
					}

					// The server is configured before the activity starts, so it holds this user
					// when the launch happens.
					context.startActivity(it);
				} else {
					Intent it = new Intent(context, LoginActivity.class);
					it.putExtra("fromType", 1);
					context.startActivity(it);
				}
			}		
		});

		return convertView;
	}

	/**
	 * adapter设置图片
	 * @param thumb_url
	 * @param imageView
	 */
	private void setImageForImageView(String thumb_url, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, thumb_url);
	}

}
