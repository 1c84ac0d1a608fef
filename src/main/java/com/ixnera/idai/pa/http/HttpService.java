/*
 * Retrofit POST endpoints that send a map as URL query parameters to a page chosen by the path
 * value and return the raw body as String.
 */
package com.ixnera.idai.pa.http;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface HttpService {

    @POST("{Get}/m/ajax.aspx")
    Call<String> getString(@Path("Get") String get, @QueryMap Map<String, String> map);

    @POST("{Get}.aspx")
    Call<String> getApiString(@Path("Get") String get, @QueryMap Map<String, String> map);

}
