/*
 * Posts photo_number as a URL-encoded form field; the Unit body type makes Retrofit discard the
 * response content, leaving only status and headers.
 */
package com.example.paimalink.api;

import kotlin.Unit;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ReprintApiService {
    @FormUrlEncoded
    @POST("/add_to_print")
    Object addToPrint(@Field("photo_number") String photoNumber, Continuation<? super Response<Unit>> continuation);
}
