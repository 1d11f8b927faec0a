/*
 * A RelativeLayout list row that inflates its item layout and caches the thumbnail and four text
 * views. The String setters write straight into those cached views, so they work only once the
 * constructor has run, while the getters return the views themselves.
 */
package com.evvito.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvito.R;

public class LineListView extends RelativeLayout{

	private ImageView mapthumb;
	private TextView mapname;
	private TextView city;
	private TextView scenery_type;
	private TextView total_mileage;
	private int id ;


	

	public TextView getScenery_type() {
		return scenery_type;
	}
	public void setScenery_type(String string) {
		this.scenery_type.setText(string);
	}

	public TextView getTotal_mileage() {
		return total_mileage;
	}
	public void setTotal_mileage(String string) {
		this.total_mileage.setText(string);
	}

	public LineListView(Context context) {
		super(context);
		LayoutInflater inflater= LayoutInflater.from(context) ;
		inflater.inflate(R.layout.item_linelist, this,true);
		mapthumb=(ImageView)findViewById(R.id.tv_image_1);
		mapname=(TextView)findViewById(R.id.textView1_mapname);
		city=(TextView)findViewById(R.id.textView2_city);
		total_mileage=(TextView)findViewById(R.id.textView4_total);
		scenery_type=(TextView)findViewById(R.id.textView3_scenery);
	}
	/**
	 * Overrides View.getId and View.setId without calling super, so the number lives only in this
	 * field and the framework's own view id stays unset.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public TextView getMapname() {
		return mapname;
	}
	public void setMapname(String string) {
		this.mapname.setText(string);
	}
	public TextView getCity() {
		return city;
	}
	public void setCity(String string) {
		this.city.setText(string);
	}


	public ImageView getMapthumb() {
		return mapthumb;
	}
	/**
	 * Replaces only the cached reference; the inflated thumbnail stays in the layout, and later
	 * getMapthumb calls return the passed view instead.
	 */
	public void setMapthumb(ImageView image) {
		this.mapthumb=image;
	}



}
