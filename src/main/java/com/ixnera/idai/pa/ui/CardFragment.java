/*
 * Shows a banner carousel above a list of card items, both loaded from the server, with
 * pull-to-refresh reloading both. initView binds the views and sizes the banner from the screen
 * width. It also fills the banner with three empty pages, which draw as white, and then starts
 * both requests. Each request sends an MD5 sign and an action name through HttpService. getData
 * replaces the list adapter and stops the refresh spinner. getBanner rebuilds the banner pages
 * from the response and keeps the parsed items in banners, which onItemClick reads to open
 * WebActivity. onResume and onPause start and stop automatic paging.
 */
package com.ixnera.idai.pa.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.adapter.LoanAdapter;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.Im;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.transformer.ScaleInOutTransformer;
import com.ixnera.idai.pa.weight.banner.CBViewHolderCreator;
import com.ixnera.idai.pa.weight.banner.ConvenientBanner;
import com.ixnera.idai.pa.weight.banner.Holder;
import com.ixnera.idai.pa.weight.banner.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Registers itself as the banner's item-click listener, so page taps arrive in onItemClick.
 */
public class CardFragment extends Fragment implements OnItemClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        initView(view);
        return view;
    }

    private RecyclerView recyclerView;
    private NestedScrollView nestedScrollView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConvenientBanner convenientBanner;

    private LoanAdapter mAdapter;
    /**
     * Replaced wholesale by each successful card response.
     */
    private ArrayList<Im> list;
    /**
     * Stays null until a banner response succeeds; onItemClick depends on it lining up with the
     * pages built from imageUrls.
     */
    private ArrayList<Im> banners;
    /**
     * The same list instance is handed to the banner on every setPages call; getBanner clears and
     * refills it rather than creating a new one.
     */
    private ArrayList<String> imageUrls;

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.rvCard);
        nestedScrollView = view.findViewById(R.id.svCard);
        swipeRefreshLayout = view.findViewById(R.id.swCard);
        convenientBanner = view.findViewById(R.id.cbCard);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Auto-measure with nested scrolling off makes the list lay out all its rows, so the
        // enclosing scroll view does all the scrolling.
        recyclerView.getLayoutManager().setAutoMeasureEnabled(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        // Denying focus to the list and requesting it for the banner keeps the initial focus on
        // the banner at the top.
        recyclerView.setFocusable(false);

        convenientBanner.setFocusable(true);
        convenientBanner.setFocusableInTouchMode(true);
        convenientBanner.requestFocus();

        // The spinner shows at once because both loads start at the end of this method; only
        // getData's callbacks turn it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads both sources, but only the card request clears the spinner.
                getBanner();
                getData();
            }
        });

        // Each pager page fills the banner minus 60 px on each side; together with the 40 px page
        // margin and the scale transformer this sets how pages sit within the banner.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.leftMargin = 60;
        params.rightMargin = 60;

        // Three empty URLs give the banner pages before any data arrives; UpdateUI draws empty
        // entries as plain white.
        imageUrls = new ArrayList<>();
        imageUrls.add("");
        imageUrls.add("");
        imageUrls.add("");
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Height is 49% of the screen width, truncated; for example, a width of 1080 px gives
        // (int) 529.2 = 529 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, (int) (width * 0.49));
        convenientBanner.setLayoutParams(layoutParams);
        convenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
            @Override
            public NetworkImageHolderView createHolder() {
                return new NetworkImageHolderView();
            }
        }, imageUrls).setPageMargin(40).setPagerLayoutParams(params).setPageTransformer(new ScaleInOutTransformer()).setPointViewVisible(false).setOnItemClickListener(this);
        // Both requests are asynchronous, so their responses may arrive in either order.
        getData();
        getBanner();
    }

    /**
     * 开始轮播
     */
    @Override
    public void onResume() {
        super.onResume();
        //开始自动翻页
        convenientBanner.startTurning(5000);
    }

    /**
     * 停止自动翻页
     */
    @Override
    public void onPause() {
        super.onPause();
        convenientBanner.stopTurning();
    }

    private void getData() {
        // The sign is the MD5 of the fixed salt alone, so it is identical on every call and only
        // the action differs.
        String sign = MD5.stringToMD5("YOUR_SIGN_SALT");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("action", "GetCardList");
        HttpService userBiz = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        Call<String> call = userBiz.getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit leaves the body null on a non-successful status, so that case goes
                // through onFailure and the spinner still stops.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    // Only ret "1" is treated as success. A missing ret throws JSONException,
                    // which is caught below and leaves the list unchanged.
                    if (object.getString("ret").equals("1")) {
                        Gson gson = new Gson();
                        // A missing picInfoList falls back to "[]", which parses to an empty list.
                        list = gson.fromJson(object.optString("picInfoList", "[]"), new TypeToken<List<Im>>() {
                        }.getType());
                        // A fresh adapter is built and attached on every success instead of
                        // updating the old one.
                        mAdapter = new LoanAdapter(getActivity(), list, 0.258667);
                        recyclerView.setAdapter(mAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, after a non-"1" ret and after a parse error, so the
                // spinner always stops once a body arrives.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Runs the same request shape as getData with the GetBannerList action. It never touches the
     * refresh spinner.
     */
    private void getBanner() {
        String sign = MD5.stringToMD5("YOUR_SIGN_SALT");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("action", "GetBannerList");
        HttpService userBiz = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        Call<String> call = userBiz.getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    if (object.getString("ret").equals("1")) {
                        Gson gson = new Gson();
                        banners = gson.fromJson(object.optString("picInfoList", "[]"), new TypeToken<List<Im>>() {
                        }.getType());
                        // The page count becomes the number of returned items; an empty list
                        // leaves the banner with no pages.
                        imageUrls.clear();
                        for (Im im : banners) {
                            imageUrls.add(im.getPic());
                        }
                        convenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                            @Override
                            public NetworkImageHolderView createHolder() {
                                return new NetworkImageHolderView();
                            }
                        }, imageUrls);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // Ignores clicks on the placeholder pages shown before a banner response, and clicks when
        // the response was empty.
        if (banners == null || banners.size() == 0) {
            return;
        }
        Intent intent = new Intent(getActivity(), WebActivity.class);
        // Position indexes banners directly, because imageUrls was filled from banners in the same
        // order.
        intent.putExtra("url", banners.get(position).getUrlStr());
        startActivity(intent);
    }

    /**
     * Builds one view per banner page. Each holder keeps its own inflated view and ImageView for
     * UpdateUI.
     */
    private class NetworkImageHolderView implements Holder<String> {
        private View view;
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // swipeRefreshLayout only supplies layout parameters; with attach false the banner
            // adds the view itself.
            view = LayoutInflater.from(context).inflate(R.layout.layout_image, swipeRefreshLayout, false);
            imageView = view.findViewById(R.id.image);
            return view;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            // Glide.with(this fragment) ties each load to the fragment's lifecycle; empty entries
            // load the white colour resource instead of a URL.
            if (!data.isEmpty()) {
                Glide.with(CardFragment.this).load(data).into(imageView);
            } else {
                Glide.with(CardFragment.this).load(R.color.white).into(imageView);
            }
        }
    }
}
