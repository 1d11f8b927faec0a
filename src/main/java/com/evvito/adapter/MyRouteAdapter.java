/*
 * Shows the user's saved routes and lets them delete one on the server. getView fills each row
 * from its map with the name, the mileage with a "km" suffix and the thumbnail. It also wires the
 * row's delete icon to POST the row's mapId and the current user's id. When the reply's
 * message_code is "1", that row is removed from the data list and the list is redrawn. The
 * constructor keeps the caller's list reference, so a removal here also changes the caller's list.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MyRouteAdapter extends BaseAdapter {
	/** 声明数据 */
	private List<Map<String, String>> data;
	/** 声明布局 */
	private LayoutInflater layoutInflater;

	private Context context;

	/**
	 * Endpoint that receives the delete request as a POST with map_id and user_id body parameters.
	 */
	private String URL = "http://203.0.113.10/evvito/index.php?t=del2DMaps";

	public MyRouteAdapter(List<Map<String, String>> data, Context context) {
		this.data = data;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		System.out.println("data.size()-->" + data.size());
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's Map itself, so callers must cast it back to Map<String, String>.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so the id of every row after a deleted one drops by one.
		return position;
	}

	private ImageView delete;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Zujian caches the child views in the row's tag on first inflation, so a recycled row
		// skips the findViewById lookups.
		Zujian zujian = null;
		if (convertView == null) {
			zujian = new Zujian();
			convertView = layoutInflater.inflate(R.layout.item_myroute, null);
			zujian.map_name = (TextView) convertView
					.findViewById(R.id.art_txt_route1);
			zujian.total_mileage = (TextView) convertView
					.findViewById(R.id.am_kilo);
			zujian.map_thumb = (ImageView) convertView
					.findViewById(R.id.am_background);
			zujian.delete = (ImageView) convertView
					.findViewById(R.id.am_delete);
			convertView.setTag(zujian);
		} else {
			zujian = (Zujian) convertView.getTag();
		}
		// String concatenation turns a value of "12.5" into "12.5km", and an absent key into
		// "nullkm".
		zujian.total_mileage.setText(data.get(position).get("total_mileage")
				+ "km");
		zujian.map_name.setText(data.get(position).get("map_name"));
		setImageForImageView(data.get(position).get("thumb"), zujian.map_thumb);
		// A new listener is set on every bind, replacing the one from the recycled row's earlier
		// position.
		zujian.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {// 删除路线
				System.out
						.println("positionpositionpositionpositionpositionposition"
								+ position);
				// 提交到服务器
				// The row is kept, not its position: the list may change before the reply comes.
				final Map<String, String> row = data.get(position);
				RequestParams params_del = new RequestParams();
				// The row's key is "mapId" but the server parameter is "map_id".
				params_del.addBodyParameter("map_id",
						data.get(position).get("mapId"));
				System.out.println("mapid-------" + data.get(position).get("mapId"));
				// A null or empty user id only shows a "user not logged in" toast, and no request
				// is sent.
				if (AppContext.getCurrentUser().getUserID() == null || AppContext.getCurrentUser().getUserID().equals("")) {
					Toast.makeText(context, "用户未登录", Toast.LENGTH_SHORT).show();
				}else{
					params_del.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
					System.out.println("userid-------" + AppContext.getCurrentUser().getUserID());
					HttpUtils httpUtils_del = new HttpUtils();
					// A zero expiry keeps xUtils from answering the request with a cached earlier
					// reply.
					httpUtils_del.configDefaultHttpCacheExpiry(0L); // 设置缓存
					httpUtils_del.send(
							HttpRequest.HttpMethod.POST, URL, params_del,
							new RequestCallBack<String>() {
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									try {
										// The reply must be a JSON object, and getString throws if
										// message_code or message_info is missing. That exception
										// is caught below, so no toast is shown and the row stays.
										JSONObject jsonObject = new JSONObject(
												responseInfo.result);
	
										String messagecode = jsonObject
												.getString("message_code");
										String messageinfo = jsonObject
												.getString("message_info");
										// Either way the server's message_info is shown, but the
										// row is removed only when the code is the string "1".
										if (messagecode.equals("1")) {
											Toast.makeText(context, messageinfo,
													Toast.LENGTH_SHORT).show();
											// remove(Object) matches by Map equality and drops the
											// first equal row, then notifyDataSetChanged makes the
											// ListView call getView again.
											data.remove(row);
											notifyDataSetChanged();
										} else {
											Toast.makeText(context, messageinfo,
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
	
								@Override
								public void onFailure(HttpException error,
										String msg) {
	
								}
							});
				}

			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		return convertView;
	}

	private void setImageForImageView(String imageUrl, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
	}

	/**
	 * View holder stored in each row's tag. Its four fields are set once when the row is inflated.
	 */
	public final class Zujian {
		public TextView map_name;
		public TextView total_mileage;
		public ImageView map_thumb;
		public ImageView delete;

	}
}
