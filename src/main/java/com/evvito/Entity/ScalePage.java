/*
 * ViewPager page transformer that scales each page linearly by its distance from the centre slot.
 * The centred page reaches MAX_SCALE, and pages one slot or more away shrink to MIN_SCALE.
 */
package com.evvito.Entity;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePage implements ViewPager.PageTransformer {
	public static final float MAX_SCALE = 1.2f;
	public static final float MIN_SCALE = 0.6f;

	@Override
	//设置现在页面和下一页面的大小
	public void transformPage(View page, float position) {
		// 这个position表示page偏移的位置，比如右滑的一开始，当前page是0，左边相邻page是-1，右边相邻的page是1；
		//然后开始左滑，左滑过程中，当前page对应的position从0变为-1，左边相邻page从-1变为0，右边相邻page是从1变为0，如此类推。
		if (position < -1) {
			// Pages further than one slot off are clamped, so they stay at MIN_SCALE.
			position = -1;
		} else if (position > 1) {
			position = 1;
		}
		//position已经归一化到-1到1的范围，取w = 1-Math.abs(position)
		float tempScale = position < 0 ? 1 + position : 1 - position;

		float slope = (MAX_SCALE - MIN_SCALE) / 1;
		//线性变换：scale = w*(MAX_SCALE - MIN_SCALE)+MIN_SCALE
		float scaleValue = MIN_SCALE + tempScale * slope;
		page.setScaleX(scaleValue);
		page.setScaleY(scaleValue);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			//4.4以下需要重新布局才能让缩放生效，但相应会增加渲染时间
			page.getParent().requestLayout();
		}
	}
}
