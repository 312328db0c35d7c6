/*
 * Declares the Retrofit calls for phone binding, token refresh, self-unbinding, credential
 * recovery and integrity proof on the v2 API. Each method's trailing Kotlin Continuation makes it
 * a suspending call that resumes with the whole Response, so callers see the HTTP status before
 * reading a body typed only as Object. Leading slashes make every path absolute against the base
 * URL's host.
 */
package com.example.paimalink.api;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import app.camera.cache.CredentialsRecoverRequest;
import app.camera.cache.IntegrityProofRequest;
import app.camera.cache.PhoneBindingChallengeRequest;
import app.camera.cache.PhoneBindingConfirmRequest;
import app.camera.cache.PhoneBindingContextRequest;
import app.camera.cache.PhoneTokenRefreshRequest;
import app.camera.cache.PhoneUnbindV2Request;

public interface BindingApiService {
    @POST("/api/v2/register/phone-binding-challenges")
    Object challenge(@Body PhoneBindingChallengeRequest challengeBody, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/register/phone-binding-context")
    Object bindingContext(@Body PhoneBindingContextRequest request, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/register/binding:phone")
    Object confirmBinding(@Body PhoneBindingConfirmRequest bindingBody, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/register/phone-token:refresh")
    Object refreshToken(@Body PhoneTokenRefreshRequest refreshBody, Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/binding")
    Object getBindingProfile(Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/binding:self_unbind")
    Object unbindDevice(@Body PhoneUnbindV2Request body, Continuation<? super Response<Object>> continuation);

    /**
     * operationId is URL-encoded into its path segment ahead of the literal colon suffix; a null
     * value makes Retrofit throw while building the request.
     */
    @POST("/api/v2/register/phone-binding-operations/{operation_id}/credentials:recover")
    Object recover(@Path("operation_id") String operationId, @Body CredentialsRecoverRequest request, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/integrity/challenge")
    Object integrityChallenge(Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/integrity/proof")
    Object integrityProof(@Body IntegrityProofRequest proofRequest, Continuation<? super Response<Object>> continuation);
}
