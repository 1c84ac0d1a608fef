/*
 * Shows Im entries as images as wide as the screen, with a height set by the heightRatio given at
 * construction. Tapping a row opens WebActivity on that entry's URL. Unlike the card adapters,
 * there is no login check and no analytics event on click.
 */
package com.ixnera.idai.pa.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.model.Im;
import com.ixnera.idai.pa.ui.WebActivity;
import com.bumptech.glide.Glide;

import java.util.List;

public class LoanAdapter extends RecyclerView.Adapter<LoanAdapter.LoanHolder> {
    private Context mContext;
    private List<Im> list;
    /**
     * Row height as a fraction of screen width, fixed for the adapter's lifetime. Values above 1
     * make rows taller than they are wide.
     */
    private double heightRatio;

    public List<Im> getList() {
        return list;
    }

    public void setList(List<Im> list) {
        this.list = list;
    }

    public LoanAdapter(Context mContext, List<Im> list, double heightRatio) {
        this.list = list;
        this.mContext = mContext;
        this.heightRatio = heightRatio;
    }

    @Override
    public LoanHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LoanHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_image, parent, false));
    }

    @Override
    public void onBindViewHolder(LoanHolder holder, int position) {
        // The screen width is read again on every bind, so a change in width takes effect the next
        // time rows are bound.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Each row is as wide as the screen and width × heightRatio tall, truncated to an int. For
        // example, 1080 px with heightRatio 0.5 gives 540 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, (int) (width * heightRatio));
        holder.itemView.setLayoutParams(layoutParams);
        final Im im = list.get(position);
        // Loaded with no placeholder, error image or disk cache strategy set, unlike the other
        // adapters.
        Glide.with(mContext).load(im.getPic()).into(holder.imageView);
        // The listener captures this position's entry and replaces any listener left on the
        // recycled view by an earlier bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", im.getUrlStr());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class LoanHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        LoanHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.ivSimple_icon);
        }
    }
}
