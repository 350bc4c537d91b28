/*
 * Retrofit interface for two GET calls. getCustomerDetails requests "cliu" relative to the base
 * URL with a custdet query parameter. fetchUrl requests any URL given at call time and returns the
 * body as a String.
 */
package com.caldevan.ks.callbacks;

import com.caldevan.ks.model.AuthResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @GET("cliu")
    Call<AuthResponse> getCustomerDetails(@Query("custdet") String customerQuery);

    @GET
    Call<String> fetchUrl(@Url String fileUrl);

}
