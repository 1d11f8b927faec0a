/*
 * Loads a course image from a path into an ImageView through the app's shared image loader, using
 * one static option set that caches in memory and on disk, honours EXIF orientation, and shows the
 * same placeholder image while loading, for an empty path and on failure.
 */
package com.evvito.utils;

import android.widget.ImageView;

import com.evvito.R;
import com.evvito.context.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoaderUtil {
	
	//显示课程图片的
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.image_moren) //设置图片在下载期间显示的图片
	.showImageForEmptyUri(R.drawable.image_moren)//设置图片Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.image_moren)  //设置图片加载/解码过程中错误时候显示的图片
	.cacheInMemory(true)//设置下载的图片是否缓存在内存中
	.cacheOnDisk(true)  //设置下载的图片是否缓存在SD卡中
	.considerExifParams(true)
	.build();
	
	
	/**
	 * 加载课程图片到指定的ImageView
	 */
	public static void courseImageLoader(ImageView mImageView,String path) {
		AppContext.imageLoader.displayImage(path,mImageView,options,new SimpleImageLoadingListener());
	}
	
}
