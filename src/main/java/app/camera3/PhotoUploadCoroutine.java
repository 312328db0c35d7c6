/*
 * Puts three unrelated single-step suspend jobs behind one Function1 type, chosen by kind:
 * importing a photo's cached original, asking the gallery API to prepare a booth print, and
 * retrying a queued upload task. The four Object fields hold a different type in each kind, and
 * invokeSuspend casts them back, so the constructor used must match the kind. invoke always builds
 * a fresh copy with create and runs it from label 0. A suspension sets label to 1, and a later
 * invokeSuspend call then only checks for failure and returns.
 */
package app.camera3;

import app.booth.PrivaRioQueueMetadata;
import app.camera.cache.PrivaRioPrintPrepareRequest;
import app.camera.cache.PhotoIdentity;
import app.camera.PhotoInfo;
import app.camera.session.LumixCameraSession;
import com.example.paimalink.api.GalleryApiService;
import com.example.paimalink.util.FileLogger;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;

/**
 * kind 0: 从缓存导入原图；kind 1: 准备照相亭打印；kind 2: 重新加入失败的上传任务。
 */
public final class PhotoUploadCoroutine extends SuspendLambda implements Function1<Object, Object> {
    /**
     * The label is 0 before the first step and 1 after the one suspending call has been made; any
     * other value is rejected with IllegalStateException.
     */
    public int label;
    public final int kind;
    /**
     * Per kind: owner is PhotoImportProcessor (0) or CloudPrintRepository (1); subject is
     * PhotoIdentity (0) or PrivaRioQueueMetadata (1); payload is LumixCameraSession (0), the image
     * bytes (1) or UploadQueueManager (2); extra is PhotoInfo (0), the MIME type (1) or the task
     * id (2).
     */
    public Object owner;
    public Object subject;
    public final Object payload;
    public final Object extra;

    public PhotoUploadCoroutine(Object owner, Object subject, Object payload, Object extra, Continuation completion,
            int kind) {
        super(1, completion);
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * This is the kind 2 constructor: owner and subject stay null, and that branch reads only
     * payload and extra.
     */
    public PhotoUploadCoroutine(UploadQueueManager manager, String taskId, Continuation completion) {
        super(1, completion);
        this.kind = 2;
        this.payload = manager;
        this.extra = taskId;
    }

    @Override
    public final Continuation create(Continuation completion) {
        switch (kind) {
            case 0:
                return new PhotoUploadCoroutine(owner, subject, payload, extra, completion, 0);
            case 1:
                return new PhotoUploadCoroutine(owner, subject, payload, extra, completion, 1);
            default:
                return new PhotoUploadCoroutine((UploadQueueManager) payload, (String) extra, completion);
        }
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        Continuation completion = (Continuation) value;
        switch (kind) {
            case 0:
                return ((PhotoUploadCoroutine) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PhotoUploadCoroutine) create(completion)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PhotoUploadCoroutine) create(completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                PhotoIdentity photo = (PhotoIdentity) subject;
                PhotoImportProcessor processor = (PhotoImportProcessor) owner;
                Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                int label = this.label;
                if (label != 0) {
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    ResultKt.throwOnFailure(result);
                } else {
                    ResultKt.throwOnFailure(result);
                    // Two early exits return FALSE without importing: the original is not in the
                    // cache, or the payload session is no longer current for the photo's camera
                    // session id.
                    byte[] bytes = processor.originalCache.read(photo);
                    if (bytes == null) {
                        return Boolean.FALSE;
                    }
                    if (!processor.sessionTracker.isCurrent((LumixCameraSession) payload, photo.getCameraSessionId())) {
                        return Boolean.FALSE;
                    }
                    PhotoImportProcessor target = (PhotoImportProcessor) owner;
                    PhotoInfo photoInfo = (PhotoInfo) extra;
                    LumixCameraSession connection = (LumixCameraSession) payload;
                    String photoId = photo.getPhotoId();
                    // The label is set before importPhoto so that, if the call suspends, the
                    // resume lands in the label 1 branch, which returns TRUE; importPhoto's own
                    // return value is not used.
                    this.label = 1;
                    // The seventh parameter (the note) is left out: null, its default.
                    if (target.importPhoto(photoInfo, bytes, photo,
                            "[Lumix \u5df2\u7f13\u5b58\u539f\u56fe]", connection, photoId, null, this) == suspended) {
                        return suspended;
                    }
                }
                return Boolean.TRUE;
            }
            case 1: {
                Object outcome = CoroutineSingletons.COROUTINE_SUSPENDED;
                int label = this.label;
                if (label != 0) {
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    ResultKt.throwOnFailure(result);
                    outcome = result;
                } else {
                    ResultKt.throwOnFailure(result);
                    CloudPrintRepository repository = (CloudPrintRepository) owner;
                    GalleryApiService api = repository.api;
                    PrivaRioQueueMetadata uploadData = (PrivaRioQueueMetadata) subject;
                    byte[] data = (byte[]) payload;
                    String mimeType = (String) extra;
                    // requestKey is built from the MIME type and the content hash, so the same
                    // bytes sent with the same MIME type give the same key. Example: for mimeType
                    // image/jpeg and content hash h, the key is hashHex of the UTF-8 bytes of
                    // image/jpeg:h.
                    String contentHash = CloudPrintRepository.hashHex(data);
                    byte[] bytes = (mimeType + ":" + contentHash).getBytes(Charsets.UTF_8);
                    String requestKey = CloudPrintRepository.hashHex(bytes);
                    long size = data.length;
                    // Size is the byte count of data, the file name is fixed as privario.jpg, and
                    // the other print settings come straight from the queue metadata.
                    PrivaRioPrintPrepareRequest printRequest = new PrivaRioPrintPrepareRequest(requestKey,
                            uploadData.getPresetId(), "privario.jpg", size, mimeType, contentHash,
                            uploadData.getWidth(), uploadData.getHeight(), uploadData.getLayout(),
                            uploadData.getTemplateId(), uploadData.getTemplateRevision(), uploadData.getCopies());
                    this.label = 1;
                    Object response = api.preparePrivaRioPrint(printRequest, this);
                    // outcome starts as the suspension marker, so this returns either that marker
                    // or the API response unchanged; on resume the response arrives as result and
                    // is returned.
                    if (response != outcome) {
                        outcome = response;
                    }
                }
                return outcome;
            }
            default: {
                // The retry itself is UploadQueueManager.retryTask: a FAILED task gets its bytes
                // back from the cache and is re-queued; template failures only get a new hint.
                Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                UploadQueueManager manager = (UploadQueueManager) payload;
                String taskId = (String) extra;
                int label = this.label;
                // The task id is passed through unchecked; whatever retryTask returns is dropped,
                // and the job completes with Unit.
                if (label == 0) {
                    ResultKt.throwOnFailure(result);
                    this.label = 1;
                    if (manager.retryTask(taskId, this) == suspended) {
                        return suspended;
                    }
                } else if (label == 1) {
                    ResultKt.throwOnFailure(result);
                } else {
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                }
                return Unit.INSTANCE;
            }
        }
    }
}
