package com.ixnera.idai.pa.interfaces;

import android.view.View;

public interface OnItemClickListener {
    /**
     * 短按点击
     * @param view
     * @param position
     */
    void onItemClick(View view, int position);
    /**
     * Called for a long press on the item at position.
     */
    void onItemLongClick(View view, int position);

}
