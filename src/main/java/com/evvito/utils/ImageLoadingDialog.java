/*
 * Shows images full screen in a dialog, in one of two modes picked by tag in onCreate: with "0",
 * one zoomable image from imageUrl that closes on tap; otherwise, a swipeable pager over the
 * static path list, starting at the page given by which. The constructor only stores its
 * arguments; onCreate and the adapter read them later.
 */
package com.evvito.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.viewpager.HackyViewPager;
import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageLoadingDialog extends Dialog {

	double nLenStart = 0;

	/* 变量区 */
	private PhotoView imageView;
	private Context imgcontext;
	private String imageUrl;

	private TextView textView;
	private String tag = "0";  //0表示dialog的图片,1，表示gridview要跳转到viewpager的
	
	
	/* gridview跳到viewpager */
	private static String imgURL = "http://203.0.113.10/evvito/";
	ViewPager mViewPager; // 滑动的空间
	// 图片的集合
	private static ArrayList<String> images;
	
	private String  which;  //要跳到的是哪一个gridview
	
	PhotoViewAttacher mAttacher;

	private ImageLoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public ImageLoadingDialog(Context context, String imageUrl, String tag,
			ArrayList<String> images,String which) {
		super(context, R.style.ImageloadingDialogStyle);
	
		// The context must be an Activity; otherwise this cast throws ClassCastException.
		setOwnerActivity((Activity) context);
		this.imageUrl = imageUrl;
		this.imgcontext = context;
		this.tag = tag;
		// The list is static, so every instance shares it, and each new dialog replaces the list
		// that earlier dialogs' adapters read.
		ImageLoadingDialog.images = images;
		this.which = which;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null tag throws here; every value other than "0", not only "1", takes the pager
		// branch.
		if(tag.equals("0")){ //图片是dialog形式
		setContentView(R.layout.image_dialog_layout);
		// 加载自己的布局中，不用来创建
		imageView = (PhotoView) findViewById(R.id.show_image);
		imageView.enable();
		Info mInfo = imageView.getInfo();
		imageView.animaFrom(mInfo);
		imageView.animaTo(mInfo, new Runnable() {
			@Override
			public void run() {

			}
		});
		imageView.setAnimaDuring(10);
		AppContext.imageLoader.displayImage(imageUrl, imageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageLoadingDialog.this.dismiss();
			}
		});
		
		
		}else{ //图片是viewpager形式的
			
			setContentView(R.layout.image_gridview_layout);
			mViewPager = (HackyViewPager) findViewById(R.id.iv_photo);
			
			
			System.out.println("arry的长度"+images.size());
			// The adapter is set before the current page is chosen; which must parse as a decimal
			// page index, or parseInt throws NumberFormatException.
			mViewPager.setAdapter(new SamplePagerAdapter());
			
			//设置要跳转到的页面
			mViewPager.setCurrentItem(Integer.parseInt(which));
		}

	}
	

	
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return images.size();
			
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final PhotoView photoView = new PhotoView(container.getContext());
			final PhotoViewAttacher attacher =new  PhotoViewAttacher(photoView);
			 // Each relative path is appended to the fixed base address; the attacher is updated
			 // only after a successful load, so its zoom state fits the new drawable.
			 Picasso.with(container.getContext()).load(imgURL+images.get(position)).into(photoView,new Callback() {
					@Override
					public void onSuccess() {
						attacher.update();
					}

					@Override
					public void onError() {

					}
				});
						
			//设置点击监听
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// A tap on any page runs the dialog's back handling, which closes it.
					onBackPressed();
				}
			});
			
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so removing the key
			// removes the page view; isViewFromObject relies on the same identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}



}
