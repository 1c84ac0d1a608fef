/*
 * Callback that receives the index of a clicked item.
 */
package com.ixnera.idai.pa.weight.banner;

public interface OnItemClickListener {
    void onItemClick(int position);
}
