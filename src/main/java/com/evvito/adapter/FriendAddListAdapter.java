/*
 * ListView adapter for users who can be added as friends. It binds each row's avatar, name and
 * four stat texts from a map and wires the row's add button. A click posts the current user's id
 * and the row's id as user_id and target_user_id. It then parses the JSON reply and shows the
 * success string when message_code is 1, or the failure string for any other code.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAddListAdapter extends BaseAdapter {
	/**
	 * Target of every add request; the action is chosen by the t query parameter.
	 */
	private final String URL = "http://203.0.113.10/evvito/index.php?t=addFriend";
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;
	private Context context;
	
	/**
	 * Overwritten on each bind with the last bound row's values, so click handlers use targetId
	 * instead.
	 */
	private String f_id;
	private String f_username;

	public FriendAddListAdapter(Context context, List<Map<String, Object>> data) {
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Zujian zujian;
		// Only a new view is inflated and searched; a recycled one brings its holder in its tag.
		if (convertView == null) {
			zujian = new Zujian();// 获得组件，实例化组件
			convertView = layoutInflater.inflate(R.layout.activity_friend_add,
					null);
			zujian.image = (ImageView) convertView
					.findViewById(R.id.afa_image);
			zujian.name = (TextView) convertView.findViewById(R.id.afa_friend_name);
			zujian.duanwei = (TextView) convertView.findViewById(R.id.afa_duanwei_value);
			zujian.xunzhang = (TextView) convertView.findViewById(R.id.afa_xunzhang_value);
			zujian.qiyuan = (TextView) convertView.findViewById(R.id.afa_qiyuan_value);
			zujian.licheng = (TextView) convertView.findViewById(R.id.afa_licheng_value);
			
			zujian.yishenqing = (TextView) convertView.findViewById(R.id.afa_friend_already);
			zujian.add = (Button) convertView.findViewById(R.id.afa_add);
			convertView.setTag(zujian);

		} else {// 取出holder
			zujian = (Zujian) convertView.getTag();

		}

		//绑定数据
		f_id = (String)data.get(position).get("id");
		f_username = (String)data.get(position).get("username");
		setImageForImageView((String)data.get(position).get("image"), zujian.image);
		zujian.name.setText((String)data.get(position).get("name"));
		// Every bind hides the label and shows the button, so a recycled view never keeps another
		// row's state.
		zujian.yishenqing.setVisibility(View.GONE);
		zujian.add.setVisibility(View.VISIBLE);
		// Each text entry is cast to String; a value of another type throws ClassCastException
		// here.
		zujian.duanwei.setText((String)data.get(position).get("duanwei"));
		zujian.xunzhang.setText((String)data.get(position).get("xunzhang"));
		zujian.qiyuan.setText((String)data.get(position).get("qiyuan"));
		zujian.licheng.setText((String)data.get(position).get("licheng"));
		// Captures this row's id at bind time, so each button sends its own row's id even after
		// later binds change f_id.
		final String targetId = f_id;
		zujian.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RequestParams params = new RequestParams();
				// The requester's id is read from the app context when the button is clicked, not
				// when the row is bound.
				params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
				params.addBodyParameter("target_user_id", targetId);
				HttpUtils httpUtils = new HttpUtils();
				// A new HttpUtils per click; the reply is handled in the callback after the
				// request finishes.
				httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							// getInt and getString throw JSONException on a missing key, so the
							// catch only prints the trace and no toast is shown.
							int resultCode = jsonObject.getInt("message_code");
							String resultInfo = jsonObject.getString("message_info");
							if (resultCode == 1) {

								Toast.makeText(context,
										context.getString(R.string.applysuccess), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										context.getString(R.string.applyfailure), Toast.LENGTH_SHORT).show();
							}


						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {

					}
				});

			}
		});
		return convertView;

	}

	public final class Zujian {
		public ImageView image;
		public TextView name;
		public TextView duanwei;
		public TextView xunzhang;
		public TextView qiyuan;
		public TextView licheng;
		
		public TextView yishenqing;
		public Button add;

	}

	/**
	 * Takes the URL first, while the loader helper is called with the view first.
	 */
	private void setImageForImageView(String urlString, ImageView view) {
		//设置要显示的图片
		ImageLoaderUtil.courseImageLoader(view,urlString);// 在线
	}
}
