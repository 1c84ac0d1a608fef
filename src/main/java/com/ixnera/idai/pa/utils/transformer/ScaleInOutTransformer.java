/*
 * Shrinks each page by its distance from center, pivoting on the left edge for pages left of
 * center and on the right edge otherwise.
 */
package com.ixnera.idai.pa.utils.transformer;

import android.view.View;

public class ScaleInOutTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		view.setPivotX(position < 0f ? 0f : view.getWidth());// 轴点X
		view.setPivotY(view.getHeight() / 2.0f);// 轴点Y 页面高度一半

		float scale;

		if (position < 0f) {
			// For example, position -0.25 gives scale 0.75, and position 0.4 gives 0.6.
			scale = position + 1f;
		} else {
			scale = 1f - position;
		}

		view.setScaleX(scale);// x轴缩放
		view.setScaleY(scale);// y轴

	}

}
