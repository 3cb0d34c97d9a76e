package com.dorrevik.calling;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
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
