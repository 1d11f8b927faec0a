/*
 * Lists training events with a picture, title, city, total mileage and a state label. Row text
 * comes from each row's map, while the picture URL comes from the static ImagesUrl.Urls array at
 * the same position. Tapping a row opens PractiseItemActivity with the row's id and the user id
 * when the current user has an id. Otherwise it opens LoginActivity and finishes the host, which
 * requires the context to be an Activity.
 */
package com.evvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvito.ImagesUrl;
import com.evvito.LoginActivity;
import com.evvito.PractiseItemActivity;
import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

public class PractiseAdapter extends BaseAdapter {
	/** 训练列表数据 */
	private List<Map<String, String>> data;
	/** 声明布局 */
	private LayoutInflater layoutInflater;

	private Context context;

	public PractiseAdapter(List<Map<String, String>> data, Context context) {
		this.data = data;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Logs the size on every call. The ListView asks for the count often, for example on each
		// layout pass.
		System.out.println("data.size()-->" + data.size());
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The position indexes Urls directly, so Urls needs at least as many entries as data has
		// rows. Row 3, for example, always gets Urls[3], whatever that row's map holds.
		String url = ImagesUrl.Urls[position];
		System.out.println("url----------->" + url);

		Zujian zujian = null;
		if (convertView == null) {
			zujian = new Zujian();
			convertView = layoutInflater
					.inflate(R.layout.item_xunlianlist, null);

			zujian.imageView_game = (ImageView) convertView
					.findViewById(R.id.imageView_game);
			zujian.tv_title_name = (TextView) convertView
					.findViewById(R.id.tv_title_name);
			zujian.tv_start_time = (TextView) convertView
					.findViewById(R.id.tv_start_time);
			zujian.tv_total = (TextView) convertView.findViewById(R.id.tv_total);
			zujian.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			zujian.tv_game_state = (TextView) convertView
					.findViewById(R.id.tv_game_state);
			zujian.relativelayout = (RelativeLayout) convertView
					.findViewById(R.id.ix_relative);
			convertView.setTag(zujian);
		} else {
			zujian = (Zujian) convertView.getTag();
		}
		// "1" shows the in-progress label, "0" the about-to-start label and "2" the finished
		// label, each with its own text and bar colours. Any other value changes neither the text
		// nor the colours, so a recycled row keeps whatever its last bind set.
		if(data.get(position).get("game_state").equals("1")){
			zujian.tv_state.setText("比赛中");
			zujian.tv_state.setTextColor(Color.parseColor("#017BE8"));
			zujian.tv_game_state.setBackgroundColor(Color.parseColor("#017BE8"));
		}else if(data.get(position).get("game_state").equals("0")){
			zujian.tv_state.setText("即将开始");
			zujian.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
			zujian.tv_game_state.setBackgroundColor(Color.parseColor("#7DC849"));
		}else if(data.get(position).get("game_state").equals("2")){
			zujian.tv_state.setText("比赛结束");
			zujian.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
			zujian.tv_game_state.setBackgroundColor(Color.parseColor("#999999"));
		}
		zujian.tv_total.setText(data.get(position).get("total_mileage") +"km");
		// The view named tv_start_time is filled with the city, not a time.
		zujian.tv_start_time.setText(data.get(position).get("city"));
		zujian.tv_title_name.setText(data.get(position).get("name"));
		// 设置图片
		setImageForImageView(url, zujian.imageView_game);
		// The click is taken on the inner RelativeLayout rather than through the ListView's item
		// click.
		zujian.relativelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null current user and a user with a null id both fall through to the login
				// branch.
				if(AppContext.getCurrentUser() !=null && AppContext.getCurrentUser().getUserID() != null){
					Intent intent = new Intent(context,
							PractiseItemActivity.class);
					intent.putExtra("id", data.get(position).get("id"));
					System.out.println("选中的id----"+data.get(position).get("id"));
					intent.putExtra("userid", AppContext.getCurrentUser().getUserID());
					context.startActivity(intent);
				}else{
					// fromType 2 is passed to LoginActivity, and the finish() below casts the
					// context to Activity, so the adapter must be built with an Activity.
					Intent intent = new Intent(context, LoginActivity.class);
					intent.putExtra("fromType", 2);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			}
		});
		return convertView;

	}

	private void setImageForImageView(String imageUrl, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
	}

	/**
	 * View holder cached in each row's tag. Its fields are looked up once per inflated row and
	 * reused on recycling.
	 */
	public final class Zujian {
		public ImageView imageView_game;// 图片
		public TextView tv_title_name;// 标题
		public TextView tv_start_time;// 城市
		public TextView tv_total;//多少公里
		public TextView tv_state;// 状态
		public TextView tv_game_state;// 状态颜色
		public RelativeLayout relativelayout;
	}
}
