/*
 * Retrofit suspending calls on v1 endpoints for temporary credentials, photo pre-upload and the
 * upload callback; each resumes with the raw Response and an untyped body.
 */
package com.example.paimalink.api;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import app.camera.cache.PreUploadRequest;
import app.camera.cache.UploadCallbackRequest;

public interface CloudUploadApiService {
    /**
     * A null region or duration is left out of the query string.
     */
    @GET("/api/v1/auth/sts")
    Object getSTSCredentials(@Query("region") String region, @Query("duration") Integer duration, Continuation<? super Response<Object>> continuation);

    @POST("/api/v1/photos/pre-upload")
    Object preUpload(@Body PreUploadRequest request, Continuation<? super Response<Object>> continuation);

    @POST("/api/v1/photos/upload-callback")
    Object uploadCallback(@Body UploadCallbackRequest callbackRequest, Continuation<? super Response<Object>> continuation);
}
