/*
 * Lists one bank's cards. onCreate sets the title from the name extra, builds an empty adapter and
 * requests the card list for the bank and theme extras. getData signs the request with an MD5 over
 * bank, theme and a salt and sends it as action GetBankCardList. When ret is 1, it swaps the
 * parsed list into the adapter. Any other ret shows the backend's msg, and an empty body or a
 * network failure shows a busy message.
 */
package com.ixnera.idai.pa.ui.my;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnera.idai.pa.R;
import com.ixnera.idai.pa.adapter.BankClassifyAdapter;
import com.ixnera.idai.pa.http.HttpRetrofit;
import com.ixnera.idai.pa.http.HttpService;
import com.ixnera.idai.pa.model.BankClassify;
import com.ixnera.idai.pa.utils.MD5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The cards of one bank (extras "bank" id, "name", "theme", "isAll"), listed by BankClassifyAdapter.
 */
public class BankClassifyActivity extends AppCompatActivity {

    /**
     * Created empty in onCreate and refilled when the response arrives, so the list shows nothing
     * until then.
     */
    private BankClassifyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_classify);
        ((TextView) findViewById(R.id.tvHead_Title)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.ivHead_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvBankClassify);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BankClassifyAdapter(this, new ArrayList<BankClassify>());
        // isAll defaults to false when the extra is missing.
        mAdapter.setAll(getIntent().getBooleanExtra("isAll", false));
        recyclerView.setAdapter(mAdapter);
        getData(getIntent().getStringExtra("bank"), getIntent().getStringExtra("theme"));
    }

    private void getData(String bank, String theme) {
        // Concatenation turns a null extra into the text null. For example, bank 3 and theme 2
        // hash the string 32 followed by the salt.
        String sign = MD5.stringToMD5(bank + theme + "YOUR_SIGN_SALT");
        // LinkedHashMap keeps the parameters in insertion order: bankId, theme, sign, action.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("bankId", bank);
        params.put("theme", theme);
        params.put("sign", sign);
        params.put("action", "GetBankCardList");
        Call<String> call = HttpRetrofit.getStringRetrofit().create(HttpService.class).getString("iLoanApp", params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit leaves body null for a non-2xx status, so such a reply is routed to
                // onFailure and the user sees the same busy message.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body());
                    // A reply without ret throws JSONException, which the catch below handles only
                    // by printing the stack trace.
                    if (object.getString("ret").equals("1")) {
                        // optString falls back to an empty JSON array, so a missing cardList
                        // empties the list instead of throwing.
                        ArrayList<BankClassify> list = new Gson().fromJson(object.optString("cardList", "[]"),
                                new TypeToken<ArrayList<BankClassify>>() {
                                }.getType());
                        mAdapter.setBankClassifies(list);
                        // notifyDataSetChanged redraws every row, because the whole list has been
                        // replaced.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(BankClassifyActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(BankClassifyActivity.this, "系统繁忙, 请稍后再试 ! ", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
