/*
 * Retrofit suspending calls whose destination is given per call through @Url, which replaces the
 * base URL, for version checks, update checks, update logs, version lists and APK download.
 */
package com.example.paimalink.api;

import com.example.paimalink.model.UpdateCheckResponse;
import com.example.paimalink.model.UpdateLogResponse;
import com.example.paimalink.model.VersionCheckRequest;
import com.example.paimalink.model.VersionCheckResponse;
import com.example.paimalink.model.VersionListResponse;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

public interface UpdateApiService {
    @androidx.annotation.Keep
    @POST
    Object checkVersion(@Url String url, @Body VersionCheckRequest versionCheckRequest, Continuation<? super Response<VersionCheckResponse>> continuation);

    @GET
    Object checkUpdate(@Url String url, @Query("code") String paimalinkCode, @Query("appKey") String appKey, @Query("sign") String sign, @Query("token") String token, @Query("appVCode") String appVCode, @Query("appVName") String appVName, @Query("network") String network, Continuation<? super Response<UpdateCheckResponse>> continuation);

    @GET
    Object getUpdateLog(@Url String url, Continuation<? super Response<UpdateLogResponse>> continuation);

    @GET
    Object getVersionList(@Url String url, Continuation<? super Response<VersionListResponse>> continuation);

    @Streaming
    @GET
    Object downloadApk(@Url String url, Continuation<? super Response<ResponseBody>> continuation);
}
