/*
 * Shows banks as rows with a logo, a name and a mark, and opens BankClassifyActivity for the
 * tapped bank. The holder does the binding itself in onBind, reading the adapter's mContext. Each
 * row click passes the bank id and name along with a fixed theme "0" and an isAll flag of true.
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
import com.ixnera.idai.pa.model.Bank;
import com.ixnera.idai.pa.ui.my.BankClassifyActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class CardBankAdapter extends RecyclerView.Adapter<CardBankAdapter.CardBankHolder> {
    private Context mContext;
    private ArrayList<Bank> list;

    public ArrayList<Bank> getList() {
        return list;
    }

    /**
     * Replaces the list reference without notifying. Callers refresh the RecyclerView themselves.
     */
    public void setList(ArrayList<Bank> list) {
        this.list = list;
    }

    public CardBankAdapter(Context mContext, ArrayList<Bank> list) {
        this.mContext = mContext;
        this.list = list;
    }


    @Override
    public CardBankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardBankHolder(LayoutInflater.from(mContext).inflate(R.layout.simple_card_bank, parent, false));
    }

    @Override
    public void onBindViewHolder(CardBankHolder holder, int position) {
        holder.onBind(list.get(position));
    }

    @Override
    public int getItemCount() {
        // Gives the same result as list.size() for any list, since size is never negative. An
        // empty list yields 0 and no rows.
        return list.size() > 0 ? list.size() : 0;
    }

    class CardBankHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView, tvContent;

        CardBankHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.ivSimple_icon);
            textView = (TextView) itemView.findViewById(R.id.tvSimple_title);
            tvContent = (TextView) itemView.findViewById(R.id.tvSimple_content);
        }

        void onBind(final Bank bank) {
            // A failed load leaves the white color in place, unlike the background color shown
            // while loading.
            Glide.with(mContext)
                    .load(bank.getBankLogo())
                    .error(R.color.white)
                    .placeholder(R.color.backgroundColor)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
            textView.setText(bank.getBankName());
            tvContent.setText(bank.getBankMark());
            // The listener captures this bind's bank. A recycled holder gets a fresh listener, so
            // a tap never opens the bank the row showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BankClassifyActivity.class);
                    intent.putExtra("bank", bank.getId());
                    intent.putExtra("name", bank.getBankName());
                    intent.putExtra("theme", "0");
                    intent.putExtra("isAll", true);
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
