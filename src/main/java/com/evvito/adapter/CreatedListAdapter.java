/*
 * ListView adapter for an editable table of points, each row a map holding an image resource id
 * and length, height and angle strings. getView binds a row through a cached holder. A focus
 * change on the row's length or height field parses both values, computes the angle in degrees and
 * writes a fresh map back into the list at that row. Row 0 is the origin: its fields stay disabled
 * and it cannot be deleted. Deleting any other row removes it and rebinds the rest. The x, y and
 * puodu fields are scratch state shared by every row's listeners.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatedListAdapter extends BaseAdapter {
	
	/**
	 * Held by reference: edits and deletions change the caller's list, which must support set and
	 * remove.
	 */
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;
	private Context context;

	public CreatedListAdapter(Context context, List<Map<String, Object>> data) {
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
	 * Overwritten by whichever row's listener ran last; they carry nothing per row between calls.
	 */
	private float x = 0;//长度
	private float y = 0;//高度
	private String puodu;//坡度（角度）

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Zujian zujian;
		// Only a fresh view is inflated and searched; a recycled one reuses the holder kept in its
		// tag.
		if (convertView == null) {
			zujian = new Zujian();
			// 获得组件，实例化组件
			convertView = layoutInflater.inflate(R.layout.item_created, null);
			zujian.image = (ImageView) convertView
					.findViewById(R.id.ic_image);
			zujian.code = (TextView) convertView.findViewById(R.id.ic_code);
			zujian.length = (EditText) convertView.findViewById(R.id.ic_length);
			zujian.height = (EditText) convertView.findViewById(R.id.ic_height);
			zujian.puodu = (TextView) convertView.findViewById(R.id.ic_puodu);
			zujian.deletecode = (ImageView) convertView
					.findViewById(R.id.ic_choose_all);
			convertView.setTag(zujian);
		} else {
			zujian = (Zujian) convertView.getTag();
		}
		final Zujian finalZujian = zujian;
		// The image entry must be an Integer resource id, or this cast throws ClassCastException.
		zujian.image.setImageResource((Integer) data.get(position).get("image"));
		// The shown number is position + 1, not the stored code, so rows renumber after a
		// deletion.
		zujian.code.setText(position+1+"");
		zujian.length.setText((String) data.get(position).get("length"));
		zujian.height.setText((String) data.get(position).get("height"));
		zujian.puodu.setText((String) data.get(position).get("puodu"));
		// A recycled view takes the lock state of its new row: only row 0, the origin, is locked.
		zujian.height.setEnabled(position != 0);
		zujian.length.setEnabled(position != 0);

		// Listeners are reinstalled on every bind, replacing the previous row's, so position is
		// always the row now shown.
		zujian.length.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (position == 0) {
					finalZujian.height.setEnabled(false);
					finalZujian.length.setEnabled(false);
				} else {
					finalZujian.height.setEnabled(true);
					finalZujian.length.setEnabled(true);
				}
				x = 0;

				String str = finalZujian.length.getText().toString();
				// An empty field only gets a hint of 0 and leaves the row map unchanged.
				if (finalZujian.length.getText().toString().equals("")) {
					finalZujian.length.setHint(0+"");
				} else if (finalZujian.height.getText().toString().equals("")) {
					finalZujian.height.setHint(0+"");
				} else {
					// Text that is not a number, such as a lone "." or "-", leaves the row unchanged,
					// as an empty field does.
					try {
						x = Float.parseFloat(str);
						y = Float.parseFloat(finalZujian.height.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}

					// A zero length would divide by zero, so the angle is stored as "0" instead.
					if (x == 0) {
						puodu = "0";
					} else {
						// Example: length 2, height 100 gives 100 / 2000 = 0.05, atan 0.049958,
						// then 360 * 0.049958 / 6.28 rounds to 2.8639.
						double puodu2 = ((double) y) / (x * 1000);
						//反正切值
						double atan = Math.atan(puodu2);
						//计算出它应该有多少角度
						double angle = 360 * atan / 6.28;

						//BigDecimal提供高精度的运算
						BigDecimal bd = new BigDecimal(angle);
						//保留四位小数
						bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
						puodu = bd + "";
						finalZujian.puodu.setText(puodu);
					}
					// Numbers are stored through float-to-string, so a typed "2" comes back as
					// "2.0" on the next bind.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image", R.mipmap.image_iconblue);
					map.put("code", (position + 1) + "");
					map.put("length", x + "");
					map.put("height", y + "");
					map.put("puodu", puodu + "");
					// The catch covers a position no longer in the list, for example after rows
					// were removed.
					try {
						data.set(position, map);
					}catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}
		});
		// Same steps as the length listener, so focus moving on either field refreshes the angle.
		zujian.height.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (position == 0) {
					finalZujian.height.setEnabled(false);
					finalZujian.length.setEnabled(false);
				} else {
					finalZujian.height.setEnabled(true);
					finalZujian.length.setEnabled(true);
				}
				y = 0;
				if (finalZujian.height.getText().toString().equals("")) {
					finalZujian.height.setHint(0+"");
				} else if (finalZujian.length.getText().toString().equals("")) {
					finalZujian.length.setHint(0+"");
				} else {
					try {
						x = Float.parseFloat(finalZujian.length.getText().toString());
						y = Float.parseFloat(finalZujian.height.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}

					if (x == 0) {
						puodu = "0";
					} else {
						double puodu2 = ((double) y) / (x * 1000);
						//反正切值
						double atan = Math.atan(puodu2);
						//计算出它应该有多少角度
						double angle = 360 * atan / 6.28;

						//BigDecimal提供高精度的运算
						BigDecimal bd = new BigDecimal(angle);
						//保留四位小数
						bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
						puodu = bd + "";
						finalZujian.puodu.setText(puodu);
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image", R.mipmap.image_iconblue);
					map.put("code", (position + 1) + "");
					map.put("length", x + "");
					map.put("height", y + "");
					map.put("puodu", puodu + "");
					try {
						data.set(position, map);
					}catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}

		});
		zujian.deletecode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The origin row is never removed; the click only warns and keeps its fields
				// disabled.
				if (position == 0) {
					Toast.makeText(context,"原点不能删除", Toast.LENGTH_SHORT).show();
					finalZujian.height.setEnabled(false);
					finalZujian.length.setEnabled(false);
				} else {
					data.remove(position);
					// Rebinding gives every later row its new position, number and listeners.
					notifyDataSetChanged();
				}

			}
		});
		return convertView;
	}

	public final class Zujian {
		public ImageView image;
		public TextView code;
		public EditText length;
		public EditText height;
		public TextView puodu;
		private ImageView deletecode;
	}
}
