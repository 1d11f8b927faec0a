/*
 * Lists ride history rows from data, one map of strings per ride. Each row shows the ride's image,
 * time and distance, plus average and maximum speed, cadence, power and heart rate. An upload link
 * appears when a local .fit file exists for the ride and AppContext.xzCode is set. Tapping the
 * link posts the file and user id through xUtils. A reply with message_code 1 deletes the local
 * file and refreshes the list, which hides the link on the next bind.
 */
package com.evvito.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private List<Map<String, String>> data;
	private String url = "http://203.0.113.10/evvito/index.php?t=uploadFitToXZ";
	
	public HistoryAdapter(List<Map<String, String>> data, Context context) {
		this.data = data;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		System.out.println("data.size()-->"+data.size());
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
	 * Row view holder that caches the views found in a freshly inflated row, so recycled rows skip
	 * findViewById. It is stored as the row's tag.
	 */
	public final class Zujian {
		public ImageView imageView;
		public TextView time;
		public TextView mileage;
		public TextView avgspeed;
		public TextView maxspeed;
		public TextView avgtapin;
		public TextView maxtapin;
		public TextView avgpower;
		public TextView maxpower;
		public TextView avgheart;
		public TextView maxheart;
		public TextView uploadToXz;
	}

	@SuppressLint("ShowToast")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Zujian zujian = null;
		if (convertView == null) {
			zujian = new Zujian();
			// Inflated without a parent, so the root layout parameters from the XML are not
			// applied here.
			convertView = layoutInflater.inflate(R.layout.item_historylist,
					null);
			zujian.imageView = (ImageView) convertView
					.findViewById(R.id.ih_image);
			zujian.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			zujian.time = (TextView) convertView.findViewById(R.id.ih_time);
			zujian.mileage = (TextView) convertView
					.findViewById(R.id.ih_mileage);
			zujian.avgspeed = (TextView) convertView
					.findViewById(R.id.ih_avgspeed);
			zujian.maxspeed = (TextView) convertView
					.findViewById(R.id.ih_maxspeed);
			zujian.avgtapin = (TextView) convertView
					.findViewById(R.id.ih_avgtapin);
			zujian.maxtapin = (TextView) convertView
					.findViewById(R.id.ih_maxtapin);
			zujian.avgpower = (TextView) convertView
					.findViewById(R.id.ih_avgpower);
			zujian.maxpower = (TextView) convertView
					.findViewById(R.id.ih_maxpower);
			zujian.avgheart = (TextView) convertView
					.findViewById(R.id.ih_avgheart);
			zujian.maxheart = (TextView) convertView
					.findViewById(R.id.ih_maxheart);
			zujian.uploadToXz = (TextView) convertView.findViewById(R.id.ih_uploadxz);
			
			convertView.setTag(zujian);
		} else {
			// A recycled row already carries the Zujian set in its tag when it was first inflated.
			zujian = (Zujian) convertView.getTag();
		}

		// The folder and the id are joined with no separator, so id 42 gives
		// .../ZhiQi/History42.fit. The click handler rebuilds the same path.
		final File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ZhiQi/History" + data.get(position).get("id") + ".fit");
		// The link shows only when the file exists and xzCode is non-null and non-empty. Every
		// branch sets visibility, so a recycled row never keeps the previous row's state.
		if (file.exists()) {
			if (AppContext.xzCode==null || AppContext.xzCode.equals("")) {
				
				zujian.uploadToXz.setVisibility(View.GONE);
			} else {
				zujian.uploadToXz.setVisibility(View.VISIBLE);
			}
		} else {
			zujian.uploadToXz.setVisibility(View.GONE);
		}
		
		String imageurl = data.get(position).get("image");
		// A row without an image leaves whatever image the recycled view showed before.
		if (imageurl != null) {

			setImageForImageView(imageurl, zujian.imageView);

		}

		zujian.time.setText(data.get(position).get("create_time"));
		zujian.mileage.setText(data.get(position).get("total_miles") + " km");

		// Each stat must be present and parse as a double. The exact string "0.0" is shown as
		// parsed. Any other value is rounded to two decimals: for "7.126", 712.6 rounds to 713,
		// and 713 / 100.0 gives 7.13, while "5" gives 5.0.
		if (data.get(position).get("avg_speed").equals("0.0")) {
			zujian.avgspeed.setText(Double.parseDouble(data.get(position).get("avg_speed")) + "");
		} else {
			zujian.avgspeed.setText(Math.round(Double.parseDouble(data.get(position).get("avg_speed")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("max_speed").equals("0.0")) {
			zujian.maxspeed.setText(Double.parseDouble(data.get(position).get("max_speed")) + "");
		} else {
			zujian.maxspeed.setText(Math.round(Double.parseDouble(data.get(position).get("max_speed")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("avg_cad").equals("0.0")) {

			zujian.avgtapin.setText(Double.parseDouble(data.get(position).get("avg_cad")) + "");
		} else {
			zujian.avgtapin.setText(Math.round(Double.parseDouble(data.get(position).get("avg_cad")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("max_cad").equals("0.0")) {
			zujian.maxtapin.setText(Double.parseDouble(data.get(position).get("max_cad")) + "");
		} else {
			zujian.maxtapin.setText(Math.round(Double.parseDouble(data.get(position).get("max_cad")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("avg_power").equals("0.0")) {
			zujian.avgpower.setText(Double.parseDouble(data.get(position).get("avg_power")) + "");
		} else {
			zujian.avgpower.setText(Math.round(Double.parseDouble(data.get(position).get("avg_power")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("max_power").equals("0.0")) {
			zujian.maxpower.setText(Double.parseDouble(data.get(position).get(
					"max_power")) + "");
		} else {
			zujian.maxpower.setText(Math.round(Double.parseDouble(data.get(position).get(
					"max_power")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("avg_hr").equals("0.0")) {
			zujian.avgheart.setText(Double.parseDouble(data.get(position).get("avg_hr")) + "");
		} else {
			zujian.avgheart.setText(Math.round(Double.parseDouble(data.get(position).get("avg_hr")) * 100) / 100.0 + "");
		}

		if (data.get(position).get("max_hr").equals("0.0")) {
			zujian.maxheart.setText(Double.parseDouble(data.get(position).get("max_hr")) + "");
		} else {
			zujian.maxheart.setText(Math.round(Double.parseDouble(data.get(position).get("max_hr")) * 100) / 100.0 + "");
		}

		// A new listener is attached on every bind, replacing the one left from the row's previous
		// position.
		zujian.uploadToXz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt from data at tap time, so it names the file for the row at this position
				// when tapped.
				final File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/ZhiQi/History" + data.get(position).get("id") + ".fit");
				RequestParams params = new RequestParams();

				// With an empty xzCode a toast is shown, and the request is still sent, only
				// without the xz_code field.
				if (AppContext.xzCode.equals("")) {
					Toast.makeText(context, "没有行者权限", Toast.LENGTH_SHORT).show();				
				} else {
					params.addBodyParameter("xz_code", AppContext.xzCode);
				}
				// The File object is sent as a multipart file part named fit_url.
				params.addBodyParameter("fit_url", file);
				params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(
									responseInfo.result);
							// The reply must be JSON with an int message_code. A non-JSON body or
							// a missing key throws JSONException, which is only printed, so no
							// toast appears.
							int mCode = obj.getInt("message_code");

							// The local file is deleted before notifyDataSetChanged, so the rebind
							// finds it missing and hides this row's upload link.
							if (mCode == 1) {
								Toast.makeText(context, obj.getString("message_info"), Toast.LENGTH_SHORT).show();
								
								if (file.exists()) {
									file.delete();
									notifyDataSetChanged();
								}
								
							} else {
								// message_info is read here, but the toast shows a fixed text. A
								// missing key throws JSONException at this point.
								obj.getString("message_info");
								Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
				
				
			}
		});

		return convertView;
	}

	private void setImageForImageView(String thumb_url, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, thumb_url);
	}
}
