/*
 * Retrofit suspending calls that send camera and phone model reports with typed replies and upload
 * a log file as a multipart form.
 */
package com.example.paimalink.api;

import com.example.paimalink.models.CameraReportRequest;
import com.example.paimalink.models.CameraReportResponse;
import com.example.paimalink.models.PhoneReportRequest;
import com.example.paimalink.models.PhoneReportResponse;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface DeviceApiService {
    @POST("/api/public/cameras/report")
    Object reportCameraModel(@Body CameraReportRequest request, Continuation<? super Response<CameraReportResponse>> continuation);

    @POST("/api/public/phones/report")
    Object reportPhoneModel(@Body PhoneReportRequest request, Continuation<? super Response<PhoneReportResponse>> continuation);

    @Multipart
    @POST("/api/public/pmplink_log")
    Object uploadLog(@Part("username") RequestBody username, @Part("app_system") RequestBody appSystem, @Part("app_version") RequestBody appVersion, @Part MultipartBody.Part file, Continuation<? super Response<ResponseBody>> continuation);
}
