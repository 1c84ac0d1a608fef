/*
 * Carousel view. The constructor builds a ViewPager with an inner adapter and a row of dot views
 * below it. setPages supplies the holder factory and the data and rebuilds one dot per item, and
 * the page listener paints the selected dot white and the others grey. startTurning posts turnTask
 * to a Handler, which advances one page, wraps from the last page to the first, and reposts itself
 * until stopTurning removes it. The setters return this, so calls can be chained.
 */
package com.ixnera.idai.pa.weight.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * A ViewPager of pages made by a CBViewHolderCreator, one per data item, with page dots below,
 * turning to the next page (and back to the first after the last) every startTurning interval.
 */
public class ConvenientBanner<T> extends RelativeLayout {
    private final ViewPager viewPager;
    private final LinearLayout pointView;
    /**
     * Created on the thread that builds the view, which is the main thread for an inflated view,
     * so turnTask runs there as well.
     */
    private final Handler handler = new Handler();
    private CBViewHolderCreator creator;
    private List<T> datas;
    private OnItemClickListener onItemClickListener;
    /**
     * Delay in milliseconds between turns. It is stored so turnTask can repost itself with the
     * same interval.
     */
    private long turningTime;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // The count is read from the adapter on each run, so a banner with no pages simply
            // waits another interval.
            int count = viewPager.getAdapter().getCount();
            if (count > 0) {
                // Modulo wraps the last page back to the first. With 3 pages, position 2 goes to
                // (2+1)%3 = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
            }
            // Reposting here keeps the loop alive. stopTurning, which startTurning also calls, is
            // what ends it.
            handler.postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new BannerAdapter());
        // The listener is registered before pointView is assigned, but it reads the field only
        // when a page is selected, which happens after construction.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pointView.getChildCount(); i++) {
                    pointView.getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
                }
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pointView = new LinearLayout(context);
        pointView.setGravity(Gravity.CENTER);
        LayoutParams pointParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The dots sit at the bottom centre, drawn over the pager because they are added after it,
        // 16 pixels above the edge.
        pointParams.addRule(ALIGN_PARENT_BOTTOM);
        pointParams.addRule(CENTER_HORIZONTAL);
        pointParams.bottomMargin = 16;
        addView(pointView, pointParams);
    }

    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        this.creator = holderCreator;
        this.datas = datas;
        // Notifying first makes the pager rebuild its pages. Since getItemPosition returns
        // POSITION_NONE, every page is recreated with the new data.
        viewPager.getAdapter().notifyDataSetChanged();
        pointView.removeAllViews();
        // One 12 by 12 pixel dot per item, with 6 pixels on each side. The dot for the current
        // page starts white.
        for (int i = 0; i < datas.size(); i++) {
            View point = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.leftMargin = params.rightMargin = 6;
            point.setBackgroundColor(i == viewPager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            pointView.addView(point, params);
        }
        return this;
    }

    public ConvenientBanner setPageMargin(int pageMargin) {
        viewPager.setPageMargin(pageMargin);
        return this;
    }

    public ConvenientBanner setPagerLayoutParams(ViewGroup.LayoutParams params) {
        viewPager.setLayoutParams(params);
        return this;
    }

    public ConvenientBanner setPageTransformer(ViewPager.PageTransformer transformer) {
        // Passing true draws pages from last to first, so a transformer that overlaps pages stacks
        // them correctly.
        viewPager.setPageTransformer(true, transformer);
        return this;
    }

    public ConvenientBanner setPointViewVisible(boolean visible) {
        pointView.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public ConvenientBanner setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public ConvenientBanner startTurning(long turningTime) {
        // Removes any pending turn first, so calling startTurning twice never runs two loops.
        stopTurning();
        this.turningTime = turningTime;
        // The first turn waits a full interval instead of firing immediately.
        handler.postDelayed(turnTask, turningTime);
        return this;
    }

    public void stopTurning() {
        handler.removeCallbacks(turnTask);
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero pages until setPages runs, so the pager never asks for a page before a creator
            // exists.
            return datas == null ? 0 : datas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, final int position) {
            // A fresh holder is made for each page. Nothing is recycled, because destroyItem
            // simply removes the view.
            Holder<T> holder = (Holder<T>) creator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), position, datas.get(position));
            // position is captured by the listener, so a click reports the index of the data item
            // this page was built from.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
            // instantiateItem has to add the view itself. The view is also the returned key, which
            // isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are rebuilt whenever setPages hands in new data
            return POSITION_NONE;
        }
    }
}
