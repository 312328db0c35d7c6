/*
 * Suspending GET of the base URL host's root path, returning the raw, unparsed ResponseBody.
 */
package com.example.paimalink.api;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;

import okhttp3.ResponseBody;

public interface LegacyPcProbeApiService {
    @GET("/")
    Object probeRoot(Continuation<? super Response<ResponseBody>> continuation);
}
