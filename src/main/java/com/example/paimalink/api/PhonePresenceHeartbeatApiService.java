/*
 * Single Retrofit suspending POST that sends a presence heartbeat request and resumes with a
 * Response holding the typed heartbeat reply.
 */
package com.example.paimalink.api;

import com.example.paimalink.models.PhonePresenceHeartbeatRequest;
import com.example.paimalink.models.PhonePresenceHeartbeatResponse;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PhonePresenceHeartbeatApiService {
    @POST("/phone/heartbeat")
    Object sendHeartbeat(@Body PhonePresenceHeartbeatRequest request, Continuation<? super Response<PhonePresenceHeartbeatResponse>> continuation);
}
