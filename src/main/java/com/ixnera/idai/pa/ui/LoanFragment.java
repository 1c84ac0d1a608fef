/*
 * Shows recommended loan products as a list, with a notice line above it, both fetched from the
 * server. getData(0) loads the list and getData(1) loads the notice, and a pull-to-refresh repeats
 * both. The adapter is created once over an empty list and then updated in place. Only the list
 * request controls the refresh spinner, while the notice request only shows or hides tvText.
 */
package com.ixnera.idai.pa.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.adapter.LoanAdapter;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.Im;
import com.ixnera.idai.pa.utils.MD5;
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
 * 贷款产品
 */

public class LoanFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loan, container, false);
        initView(view);
        return view;
    }

    /**
     * Views bound in initView.
     */
    private RecyclerView recyclerView;
    private NestedScrollView nestedScrollView;
    private TextView tvText;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LoanAdapter mAdapter;
    /**
     * Replaced by each successful list response and passed to the adapter through setList.
     */
    private ArrayList<Im> list;

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.rvLoan);
        nestedScrollView = view.findViewById(R.id.svLoan);
        tvText = view.findViewById(R.id.tvLoan_text);
        swipeRefreshLayout = view.findViewById(R.id.swLoan);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Draws a vertical divider between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);

        // Giving the notice text focus keeps focus off the non-focusable list.
        tvText.setFocusable(true);
        tvText.setFocusableInTouchMode(true);
        tvText.requestFocus();

        // Shown at start; only a type 0 callback turns it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(0);
                getData(1);
            }
        });

        // The adapter exists before data arrives, so later responses only swap its list; 0.32 is
        // passed through to LoanAdapter unchanged.
        list = new ArrayList<>();
        mAdapter = new LoanAdapter(getActivity(), list, 0.32);
        recyclerView.setAdapter(mAdapter);

        getData(0);
        getData(1);
    }

    /**
     * type 0 requests GetRecommendList, and any other value requests GetNotice. Callbacks act only
     * on 0 or 1.
     */
    private void getData(final int type) {
        String sign = MD5.stringToMD5("YOUR_SIGN_SALT");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("action", type == 0 ? "GetRecommendList" : "GetNotice");
        HttpService userBiz = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        Call<String> call = userBiz.getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for a non-successful status; routing it to onFailure
                // hides the notice or stops the spinner, depending on type.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    // Only ret "1" counts as success; a missing ret or msg throws JSONException,
                    // which is caught below.
                    if (object.getString("ret").equals("1")) {
                        if (type == 0) {
                            Gson gson = new Gson();
                            // A missing picInfoList defaults to "[]", so the list becomes empty.
                            list = gson.fromJson(object.optString("picInfoList", "[]"), new TypeToken<List<Im>>() {
                            }.getType());
                            mAdapter.setList(list);
                            mAdapter.notifyDataSetChanged();
                        } else if (type == 1) {
                            // The notice becomes visible only when a notice response succeeds, and
                            // shows the server's msg text.
                            tvText.setVisibility(View.VISIBLE);
                            tvText.setText(object.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stops the spinner after any parsed list response, whether it succeeded or not.
                if (type == 0) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed notice request hides the text; a failed list request only stops the
                // spinner.
                if (type == 1) {
                    tvText.setVisibility(View.GONE);
                } else if (type == 0) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
