/*
 * Scales each page about its midpoint by its distance from center, so position 0 is full size and
 * ±1 is zero.
 */
package com.ixnera.idai.pa.utils.transformer;

import android.view.View;

public class ZoomInTransformer extends ABaseTransformer {


	@Override
	protected void onTransform(View view, float position) {


		float scale;
		if (position < 0f) {
			scale = position + 1f;            //scale = [0，1]
		} else {
			// Math.abs keeps scale non-negative past position 1; for example, 1.5 gives 0.5.
			scale = Math.abs(1f - position);  //scale = [1，0]
		}

		view.setScaleX(scale);                //x轴缩放
		view.setScaleY(scale);                //y轴缩放  默认都是1
		view.setPivotX(view.getWidth() * .5f);
		view.setPivotY(view.getHeight() * .5f);


		//超出 [-1,1] 范围的页面完全透明
		view.setAlpha((position < -1f || position > 1f) ? 0f : 1f - (scale - 1));



	}


}
