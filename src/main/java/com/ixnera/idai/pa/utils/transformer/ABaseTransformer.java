package com.ixnera.idai.pa.utils.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Hands each page and its position (0 centred, -1 left, 1 right) to onTransform.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

	protected abstract void onTransform(View view, float position);

	@Override
	public void transformPage(View page, float position) {
		onTransform(page, position);
	}
}
