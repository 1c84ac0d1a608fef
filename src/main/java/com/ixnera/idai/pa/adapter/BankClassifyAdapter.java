/*
 * Binds BankClassify entries into RecyclerView rows, each showing a name, a mark, a picture and a
 * colored level badge. Tapping the apply button or the picture follows the same path. When
 * UserInfo.hasData() is true, onTo records an analytics event and opens WebActivity on the entry's
 * URL. Otherwise LoginActivity opens instead. The list is shared by reference with whoever passes
 * it in or fetches it, and the adapter never calls a notify method itself.
 */
package com.ixnera.idai.pa.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.model.BankClassify;
import com.ixnera.idai.pa.ui.LoginActivity;
import com.ixnera.idai.pa.ui.WebActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class BankClassifyAdapter extends RecyclerView.Adapter<BankClassifyAdapter.BankClassifyHolder> {
    private Context mContext;
    /**
     * Backing list, held by reference. getItemCount and onBindViewHolder read it directly, so it
     * must be set before the RecyclerView asks for rows.
     */
    private ArrayList<BankClassify> bankClassifies;
    private boolean isAll = false;

    public BankClassifyAdapter(Context mContext, ArrayList<BankClassify> bankClassifies) {
        this.mContext = mContext;
        this.bankClassifies = bankClassifies;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public ArrayList<BankClassify> getBankClassifies() {
        return bankClassifies;
    }


    /**
     * Swaps only the list reference. The caller must notify the RecyclerView, for example with
     * notifyDataSetChanged, for the rows to refresh.
     */
    public void setBankClassifies(ArrayList<BankClassify> bankClassifies) {
        this.bankClassifies = bankClassifies;
    }

    @Override
    public BankClassifyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BankClassifyHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_bank_classify_list, parent, false));
    }

    @Override
    public void onBindViewHolder(BankClassifyHolder holder, int position) {
        final BankClassify bankClassify = bankClassifies.get(position);
        holder.tvTitle.setText(bankClassify.getName());
        String mark = bankClassify.getMark();
        holder.tvContent.setText(mark);
        // The background color stands in while the picture loads and stays if loading fails.
        // DiskCacheStrategy.ALL keeps both the fetched image and its resized result on disk.
        Glide.with(mContext)
                .load(bankClassify.getPic())
                .error(R.color.backgroundColor)
                .placeholder(R.color.backgroundColor)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivPic);
        // Only the exact level strings "金卡" and "白金卡" get their own text, color and badge shape.
        // Every other level value falls to the default branch and is shown as "普卡".
        switch (bankClassify.getcLevel()) {
            case "金卡":
                holder.tvType.setText("金卡");
                holder.tvType.setTextColor(Color.parseColor("#faaf12"));
                holder.tvType.setBackgroundResource(R.drawable.main_shape_round_gold);
                break;

            case "白金卡":
                holder.tvType.setText("白金卡");
                holder.tvType.setTextColor(Color.parseColor("#00aaef"));
                holder.tvType.setBackgroundResource(R.drawable.main_shape_round_blue);
                break;
            default:
                holder.tvType.setText("普卡");
                holder.tvType.setTextColor(Color.parseColor("#ff2641"));
                holder.tvType.setBackgroundResource(R.drawable.main_shape_round_red);
                break;
        }
        // One UserInfo is made per bind and shared by both listeners. hasData() is called again on
        // each click, not at bind time.
        final UserInfo userInfo = new UserInfo(mContext);
        holder.btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo.hasData()) {
                    onTo(bankClassify);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }

            }
        });
        holder.ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo.hasData()) {
                    onTo(bankClassify);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }

            }
        });
    }

    /**
     * Logs a "Card" event with the entry name under "value", then starts WebActivity with the
     * entry's URL in the "url" extra. MainCardAdapter sends an event of the same shape.
     */
    private void onTo(BankClassify bankClassify) {
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", bankClassify.getUrlStr());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", bankClassify.getName());
        MobclickAgent.onEvent(mContext, "Card", map);
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return bankClassifies.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so each later bind reuses them instead of
     * repeating findViewById.
     */
    class BankClassifyHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvContent, tvType;
        Button btnApply;
        ImageView ivPic;

        BankClassifyHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvSimple_title);
            tvContent = (TextView) itemView.findViewById(R.id.tvSimple_content);
            tvType = (TextView) itemView.findViewById(R.id.tvSimple_type);
            btnApply = (Button) itemView.findViewById(R.id.btnSimple_apply);
            ivPic = (ImageView) itemView.findViewById(R.id.ivSimple_icon);
        }
    }
}
