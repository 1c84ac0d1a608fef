/*
 * Lists BankClassify entries as cards with a name, a mark and a picture. A tap goes either to
 * WebActivity with an analytics event or to LoginActivity. The click path matches
 * BankClassifyAdapter's onTo, written inline here, but the whole row is the click target and there
 * is no level badge.
 */
package com.ixnera.idai.pa.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

public class MainCardAdapter extends RecyclerView.Adapter<MainCardAdapter.CardHolder> {
    private Context mContext;
    private ArrayList<BankClassify> list;

    public MainCardAdapter(Context mContext, ArrayList<BankClassify> list) {
        this.mContext = mContext;
        this.list = list;
    }

    public ArrayList<BankClassify> getList() {
        return list;
    }

    /**
     * Swaps the reference only. The RecyclerView must be notified by the caller before the new
     * rows appear.
     */
    public void setList(ArrayList<BankClassify> list) {
        this.list = list;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_main_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardHolder holder, int position) {
        // Reads through getList(), which returns the same field getItemCount uses, so both see
        // whatever list setList stored last.
        final BankClassify main = getList().get(position);
        holder.tvTitle.setText(main.getName());
        holder.tvContent.setText(main.getMark());
        // The background color shows while loading and on failure. DiskCacheStrategy.ALL keeps
        // both the source image and the resized image on disk.
        Glide.with(mContext).load(main.getPic())
                .error(R.color.backgroundColor)
                .placeholder(R.color.backgroundColor)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivPic);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserInfo is built inside the click, so each tap checks hasData() on a new
                // instance rather than on one made at bind time.
                UserInfo userInfo = new UserInfo(mContext);
                if (userInfo.hasData()) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", main.getUrlStr());
                    // The "Card" event, with the entry name under "value", is logged only on the
                    // WebActivity path, never when the user is sent to login.
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("value", main.getName());
                    MobclickAgent.onEvent(mContext, "Card", m);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the three views found once per inflated card, so each rebind reuses them instead of
     * repeating findViewById.
     */
    class CardHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvContent;
        ImageView ivPic;

        CardHolder(View view) {
            super(view);
            ivPic = (ImageView) view.findViewById(R.id.ivSimple_icon);
            tvTitle = (TextView) view.findViewById(R.id.tvSimple_title);
            tvContent = (TextView) view.findViewById(R.id.tvSimple_content);
        }
    }
}
