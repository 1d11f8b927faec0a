/*
 * Feeds a GridView with images whose relative paths are held in imagelist. getView joins each path
 * to a fixed base URL, tags the ImageView with the full URL and leaves loading to ImageLoaderUtil.
 * The two extra refresh methods first store a value, max_position or selectPic, and then ask the
 * grid to redraw.
 */
package com.evvito.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evvito.R;
import com.evvito.utils.ImageLoaderUtil;

import java.util.ArrayList;

public class QiQuanGridAdapter extends BaseAdapter {
	private Context context;

	private ArrayList<String> imagelist;
	private LayoutInflater listContainer;
	private LruCache<String, Bitmap> mLruCache;
	private GridView mGridView;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	private int max_position;
	private boolean isFirstEnterThisActivity = true;

	/**
	 * Base that each relative path is appended to. It ends in a slash, so entries should not start
	 * with one.
	 */
	private String imageURL = "http://203.0.113.10/evvito/";

	public QiQuanGridAdapter(Context context, GridView mGridView,
			ArrayList<String> imagelist) {
		this.context = context;
		this.mGridView = mGridView;
		this.imagelist = imagelist;
	}

	@Override
	public int getCount() {
		return imagelist.size();
	}

	@Override
	public Object getItem(int position) {
		return imagelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int selectPic = -1;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A path of "img/a.jpg", for example, becomes the base followed by "img/a.jpg".
		String url = imageURL + imagelist.get(position);
		System.out.println("URL的地址" + url);

		View view;
		if (convertView == null) {
			// The inflater is taken from the stored context on each new cell, with no view holder,
			// so findViewById runs on every bind.
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.item_qiquan_gridview, null);
		} else {
			view = convertView;
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.griditem);
		// The tag is set again on each bind, so a recycled cell's tag always holds the URL it was
		// last given.
		imageView.setTag(url);
		setImageForImageView(url, imageView);

		return view;
	}

	/**
	 * 设置图片到ImageView中
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param imageView
	 *            设置到的ImageView
	 */
	private void setImageForImageView(String imageUrl, ImageView imageView) {
		ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Stores pos in max_position, then calls the inherited no-argument notifyDataSetChanged.
	 */
	public void notifyDataSetChanged(int pos) {
		max_position = pos;
		notifyDataSetChanged();
	}

	/* 记录选中的图片并刷新 */
	public void setNotifyDataChange(final int id) {
		// selectPic starts at -1 until this is first called. super is called directly, so the int
		// overload above is not involved.
		selectPic = id;
		super.notifyDataSetChanged();
	}
}
