/*
 * Retrofit suspending calls for phone-side galleries in two generations. The v2 calls page with a
 * cursor and a limit, return typed pages, items, download URLs and delete results, and drive
 * uploads, resources and photo-booth print jobs through prepare, complete, status and
 * authorization-refresh endpoints addressed by an id in the path. The v1 calls page by number and
 * size and offer create, read, update and delete of galleries and photos with untyped bodies.
 * Every path is absolute against the base URL's host.
 */
package com.example.paimalink.api;

import java.util.Map;

import retrofit2.Response;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import app.camera.cache.CreateGalleryRequest;
import app.camera.cache.DeletePhotosRequest;
import app.camera.cache.PreUploadPhotoRequest;
import app.camera.cache.UpdateGalleryRequest;
import app.camera.cache.PhoneGalleryPhotoIdsRequest;
import app.camera.cache.PhoneGallerySettingsDetailRequest;
import app.camera.cache.PhoneGallerySettingsRequest;
import app.camera.cache.PhoneResourcePrepareRequest;
import app.camera.cache.PhoneUploadActionRequest;
import app.camera.cache.PhoneUploadPrepareRequest;
import app.camera.cache.PrivaRioPrintPrepareRequest;
import app.camera3.PhoneDeleteResponse;
import app.camera3.PhoneDownloadUrls;
import app.camera3.PhoneGalleryItem;
import app.camera3.PhoneGalleryPage;
import app.camera3.PhoneGalleryPhotoPage;

public interface GalleryApiService {
    /**
     * The If-Match header makes this PATCH conditional under HTTP rules: a server honoring it
     * applies the change only while the gallery's current entity tag matches, otherwise answering
     * 412. A null ifMatch omits the header entirely.
     */
    @PATCH("/api/v2/phone/galleries/{id}/settings")
    Object updatePhoneGallerySettings(@Path("id") String id, @Header("If-Match") String ifMatch, @Body PhoneGallerySettingsRequest request, Continuation<? super Response<Object>> continuation);

    /**
     * Targets the detail sub-resource that getPhoneGallerySettingsDetail reads, with the same
     * If-Match handling.
     */
    @PATCH("/api/v2/phone/galleries/{id}/settings/detail")
    Object updatePhoneGallerySettingsDetail(@Path("id") String id, @Header("If-Match") String ifMatch, @Body PhoneGallerySettingsDetailRequest request, Continuation<? super Response<Object>> continuation);

    /**
     * A null cursor drops the parameter from the query, while limit, being a primitive int, is
     * always sent; the page comes back as a typed PhoneGalleryPage.
     */
    @GET("/api/v2/phone/galleries")
    Object getPhoneGalleries(@Query("cursor") String cursor, @Query("limit") int limit, Continuation<? super Response<PhoneGalleryPage>> continuation);

    @GET("/api/v2/phone/galleries/{id}")
    Object getPhoneGallery(@Path("id") String id, Continuation<? super Response<PhoneGalleryItem>> continuation);

    @GET("/api/v2/phone/galleries/{id}/settings/detail")
    Object getPhoneGallerySettingsDetail(@Path("id") String id, Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/galleries/{id}/photos")
    Object getPhoneGalleryPhotos(@Path("id") String id, @Query("cursor") String cursor, @Query("limit") int limit, Continuation<? super Response<PhoneGalleryPhotoPage>> continuation);

    /**
     * The same PhoneGalleryPhotoIdsRequest body type serves both this call and
     * batchDeletePhoneGalleryPhotos, so one selection object can be used to fetch URLs or delete.
     */
    @POST("/api/v2/phone/galleries/{id}/photos:downloadUrls")
    Object getPhoneGalleryPhotoDownloadUrls(@Path("id") String id, @Body PhoneGalleryPhotoIdsRequest phoneGalleryPhotoIdsRequest, Continuation<? super Response<PhoneDownloadUrls>> continuation);

    @POST("/api/v2/phone/galleries/{id}/photos:batchDelete")
    Object batchDeletePhoneGalleryPhotos(@Path("id") String id, @Body PhoneGalleryPhotoIdsRequest request, Continuation<? super Response<PhoneDeleteResponse>> continuation);

    /**
     * Uses a v1 auth path rather than a gallery path; a null region or duration is left out of the
     * query.
     */
    @GET("/api/v1/auth/get_token_phone_token")
    Object getPhoneSTS(@Query("region") String region, @Query("duration") Integer duration, Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/photo-booth/templates")
    Object getPrivaRioTemplates(Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/photo-booth/presets")
    Object getPrivaRioPrintPresets(Continuation<? super Response<Object>> continuation);

    /**
     * The printJobId taken by the three calls below is URL-encoded into the path; a null id makes
     * Retrofit throw while building the request.
     */
    @POST("/api/v2/phone/photo-booth/print-jobs:prepare")
    Object preparePrivaRioPrint(@Body PrivaRioPrintPrepareRequest privaRioPrintPrepareRequest, Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/photo-booth/print-jobs/{printJobId}")
    Object getPrivaRioPrintStatus(@Path("printJobId") String printJobId, Continuation<? super Response<Object>> continuation);

    /**
     * Completion and authorization refresh share PhoneUploadActionRequest with the phone-upload
     * calls, so both flows use one action body type.
     */
    @POST("/api/v2/phone/photo-booth/print-jobs/{printJobId}:complete")
    Object completePrivaRioPrint(@Path("printJobId") String printJobId, @Body PhoneUploadActionRequest request, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/photo-booth/print-jobs/{printJobId}/authorization:refresh")
    Object refreshPrivaRioPrintAuthorization(@Path("printJobId") String printJobId, @Body PhoneUploadActionRequest request, Continuation<? super Response<Object>> continuation);

    /**
     * v1 listing pages by number and size; both are primitives and so always sent.
     */
    @GET("/api/v1/phone/galleries")
    Object getGalleries(@Query("page") int page, @Query("page_size") int pageSize, Continuation<? super Response<Object>> continuation);

    @POST("/api/v1/phone/galleries")
    Object createGallery(@Body CreateGalleryRequest request, Continuation<? super Response<Object>> continuation);

    @GET("/api/v1/phone/galleries/{id}")
    Object getGalleryDetail(@Path("id") String id, Continuation<? super Response<Object>> continuation);

    @PUT("/api/v1/phone/galleries/{id}")
    Object updateGallery(@Path("id") String id, @Body UpdateGalleryRequest request, Continuation<? super Response<Object>> continuation);

    @DELETE("/api/v1/phone/galleries/{id}")
    Object deleteGallery(@Path("id") String id, Continuation<? super Response<Object>> continuation);

    @GET("/api/v1/phone/galleries/{id}/photos")
    Object getGalleryPhotos(@Path("id") String id, @Query("page") int page, @Query("page_size") int pageSize, Continuation<? super Response<Object>> continuation);

    @POST("/api/v1/phone/galleries/{id}:pre_upload_photo")
    Object preUploadPhoto(@Path("id") String id, @Body PreUploadPhotoRequest request, Continuation<? super Response<Object>> continuation);

    @HTTP(hasBody = true, method = "DELETE", path = "/api/v1/phone/galleries/{id}/photos")
    Object deletePhotos(@Path("id") String id, @Body DeletePhotosRequest request, Continuation<? super Response<Object>> continuation);

    /**
     * v2 upload lifecycle: preparePhoneUpload is bound to a gallery id, while completion, status
     * and authorization refresh address the upload by uploadId alone.
     */
    @POST("/api/v2/phone/uploads/{uploadId}:complete")
    Object completePhoneUpload(@Path("uploadId") String uploadId, @Body PhoneUploadActionRequest request, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/galleries/{id}/uploads:prepare")
    Object preparePhoneUpload(@Path("id") String id, @Body PhoneUploadPrepareRequest phoneUploadPrepareRequest, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/resources:prepare")
    Object preparePhoneResource(@Body PhoneResourcePrepareRequest phoneResourcePrepareRequest, Continuation<? super Response<Object>> continuation);

    /**
     * The completion body is a plain string map serialized by the configured converter rather than
     * a request class, so its keys are not checked at compile time.
     */
    @POST("/api/v2/phone/resources/{resourceId}:complete")
    Object completePhoneResource(@Path("resourceId") String resourceId, @Body Map<String, String> complete, Continuation<? super Response<Object>> continuation);

    @GET("/api/v2/phone/uploads/{uploadId}")
    Object getPhoneUploadStatus(@Path("uploadId") String uploadId, Continuation<? super Response<Object>> continuation);

    @POST("/api/v2/phone/uploads/{uploadId}/authorization:refresh")
    Object refreshPhoneUploadAuthorization(@Path("uploadId") String uploadId, @Body PhoneUploadActionRequest request, Continuation<? super Response<Object>> continuation);
}
