/*
 * Retrofit interface for the company server's user verification, OTP and status or client lookups.
 * create builds a client for a given host over HTTPS, and Gson converts request bodies and JSON
 * replies.
 */
package com.dorrevik.calling;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    /** The server of the company whose subdomain the user gave, e.g. "crm.example.com". */
    static ApiService create(String subdomain) {
        return new Retrofit.Builder()
                .baseUrl("https://" + subdomain + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    @POST("verifyUser")
    Call<ApiResponse> verifyUser(@Body User user);

    @POST("sendOtp")
    Call<ApiResponse> sendOtp(@Body User user);

    @POST("verifyOtp")
    Call<ApiResponse> verifyOtp(@Body OtpVerification otpVerification);

    @GET("getStatusData")
    Call<List<ApiResponse>> getStatusData(@Query("status") String status);

    @GET("getClientPartDetails")
    Call<List<ApiResponse>> getClientPartDetails(@Query("clientID") String clientID);
}
