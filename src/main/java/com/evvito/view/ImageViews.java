/*
 * A LinearLayout that inflates a single picture-item layout into itself and shows the given bitmap
 * in it. The picture and delete-icon views are found once at construction and exposed through
 * getters; tagposition is a plain integer stored for callers and never read here.
 */
package com.evvito.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvito.R;
import com.evvito.utils.Fixgridlayout;

public class ImageViews  extends LinearLayout  {

	private  ImageView image ;
	private  ImageView delete_icon;
	private int tagposition;
	
	
	
	
	
	public ImageView getImage() {
		return image;
	}
	public void setImage(ImageView image) {
		this.image = image;
	}
	public ImageView getDelete_icon() {
		return delete_icon;
	}
	public void setDelete_icon(ImageView delete_icon) {
		this.delete_icon = delete_icon;
	}
	public int getTagposition() {
		return tagposition;
	}
	public void setTagposition(int tagposition) {
		this.tagposition = tagposition;
	}



	public ImageViews(Context context,Bitmap bitmap,Fixgridlayout root) {
		super(context);
		LayoutInflater inflater= LayoutInflater.from(context) ;
		// The layout must be attached to this view before the lookups below, since findViewById
		// searches only this view's children.
		inflater.inflate(R.layout.item_qiquan_publish, this,true);
		image=(ImageView)findViewById(R.id.griditem);
		delete_icon=(ImageView)findViewById(R.id.delete_icon);
		image.setImageBitmap(bitmap);
	}


}
