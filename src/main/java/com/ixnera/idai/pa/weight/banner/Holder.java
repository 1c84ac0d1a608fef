/*
 * Builds a page view once, then fills it with an item by position.
 */
package com.ixnera.idai.pa.weight.banner;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, final int position, T data);
}
