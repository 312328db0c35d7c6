package app.camera3;

import app.booth.PrivaRioQueueMetadata;
import app.camera.cache.PrivaRioPrintRequest;
import app.camera.cache.PhotoIdentity;
import app.camera.PhotoInfo;
import app.lumix.LumixConnection;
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
public final class PhotoUploadCoroutine extends SuspendLambda implements Function1 {
    /**
     * Resume point of the state machine. It is 0 before the first run and 1 after a suspension;
     * kind 2 also uses 2. Any other value is rejected with IllegalStateException.
     */
    public int label;
    public final int kind;
    /**
     * Kind 2 rewrites owner and subject before it suspends, so the task survives the resume. The
     * final fields never change after construction.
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
     * Kind 2 constructor. owner and subject start as null and are only filled in when the
     * coroutine suspends.
     */
    public PhotoUploadCoroutine(UploadQueueManager manager, String taskId, Continuation completion) {
        super(1, completion);
        this.kind = 2;
        this.payload = manager;
        this.extra = taskId;
    }

    /**
     * Builds a fresh instance for every invocation, so each run starts at label 0 with the same
     * captured arguments.
     */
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

    /**
     * The argument is the completion continuation. Every kind runs a new copy rather than this
     * instance.
     */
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
                    // Resumed after importPhoto finished. Its result is ignored and the import
                    // counts as a success.
                    ResultKt.throwOnFailure(result);
                } else {
                    ResultKt.throwOnFailure(result);
                    // If there are no cached original bytes, there is nothing to import, and the
                    // session check is not reached.
                    byte[] bytes = processor.originalCache.read(photo);
                    if (bytes == null) {
                        return Boolean.FALSE;
                    }
                    // Bytes belonging to a session that is no longer current are dropped, so a
                    // stale cache entry is never imported.
                    if (!processor.sessionTracker.isCurrent((LumixConnection) payload, photo.sessionKey)) {
                        return Boolean.FALSE;
                    }
                    PhotoImportProcessor target = (PhotoImportProcessor) owner;
                    PhotoInfo photoInfo = (PhotoInfo) extra;
                    LumixConnection connection = (LumixConnection) payload;
                    String photoId = photo.id;
                    // Set before the call so that, if importPhoto suspends, the resume lands in
                    // the label 1 branch.
                    this.label = 1;
                    // In the $default mask 64, only bit 6 is set, so the seventh parameter (the
                    // null) takes its default value.
                    if (PhotoImportProcessor.importPhoto$default(target, photoInfo, bytes, photo,
                            "[Lumix \u5df2\u7f13\u5b58\u539f\u56fe]", connection, photoId, null, this, 64) == suspended) {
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
                    // On resume, the prepare-print response arrives as the result and is returned
                    // unchanged.
                    outcome = result;
                } else {
                    ResultKt.throwOnFailure(result);
                    GalleryApiService api = ((CloudPrintRepository) owner).api;
                    PrivaRioQueueMetadata uploadData = (PrivaRioQueueMetadata) subject;
                    byte[] data = (byte[]) payload;
                    String mimeType = (String) extra;
                    // The request key hashes the MIME type together with the content hash, e.g.
                    // "image/jpeg:" + contentHash. The same bytes sent with another type therefore
                    // give a different key.
                    String contentHash = CloudPrintRepository.hashHex(data);
                    byte[] bytes = (mimeType + ":" + contentHash).getBytes(Charsets.UTF_8);
                    String requestKey = CloudPrintRepository.hashHex(bytes);
                    String photoId = uploadData.photoId;
                    long size = data.length;
                    int width = uploadData.width;
                    int height = uploadData.height;
                    String templateId = uploadData.templateId;
                    String boothId = uploadData.boothId;
                    Integer templateVersion = uploadData.templateVersion;
                    int orientation = uploadData.orientation;
                    PrivaRioPrintRequest printRequest = new PrivaRioPrintRequest(requestKey, photoId, size,
                            contentHash, width, height, templateId, boothId, templateVersion, orientation);
                    this.label = 1;
                    Object response = api.preparePrivaRioPrint(printRequest, this);
                    // If the call suspended, outcome is still COROUTINE_SUSPENDED and goes back to
                    // the caller. Otherwise the response is returned directly.
                    if (response != outcome) {
                        outcome = response;
                    }
                }
                return outcome;
            }
            default: {
                Object unit = Unit.INSTANCE;
                Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                UploadQueueManager manager = (UploadQueueManager) payload;
                String taskId = (String) extra;
                int label = this.label;
                UploadTask task;
                if (label == 0) {
                    ResultKt.throwOnFailure(result);
                    // Linear search by id. If the task is missing or not FAILED, nothing is
                    // changed.
                    CopyOnWriteArrayList tasks = manager.tasks;
                    task = null;
                    for (Object candidate : tasks) {
                        if (Intrinsics.areEqual(((UploadTask) candidate).id, taskId)) {
                            task = (UploadTask) candidate;
                            break;
                        }
                    }
                    if (task == null || task.status != UploadStatus.FAILED) {
                        return unit;
                    }
                    String errorCode = task.errorCode;
                    if (Intrinsics.areEqual(errorCode, "TEMPLATE_CHANGED")
                            || Intrinsics.areEqual(errorCode, "TEMPLATE_UNAVAILABLE")
                            || Intrinsics.areEqual(errorCode, "TEMPLATE_INVALID")) {
                        // 模板相关的失败不能靠重传解决，只更新提示
                        String message = null;
                        // The enclosing check admits only these three codes, so message is always
                        // set here.
                        switch (errorCode) {
                            case "TEMPLATE_UNAVAILABLE":
                                message = "\u6a21\u677f\u5df2\u505c\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6a21\u677f\u540e\u91cd\u4f20";
                                break;
                            case "TEMPLATE_INVALID":
                                message = "\u6a21\u677f\u53c2\u6570\u9519\u8bef\uff0c\u8bf7\u66f4\u65b0 App";
                                break;
                            case "TEMPLATE_CHANGED":
                                message = "\u6a21\u677f\u5df2\u88ab\u4fee\u6539\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6a21\u677f\u540e\u91cd\u4f20";
                                break;
                            default:
                                break;
                        }
                        // The task stays FAILED and is not re-queued. Only its message is changed,
                        // then persisted, then the state is refreshed.
                        task.errorMessage = message;
                        manager.persistTasks();
                        UploadQueueManager.updateState(manager, 3);
                        return unit;
                    }
                } else if (label == 1) {
                    // Resumed after the cache load. The task was spilled into subject before
                    // suspending.
                    task = (UploadTask) subject;
                } else if (label == 2) {
                    // Resumed after the second I/O step. The task was spilled into owner.
                    task = (UploadTask) owner;
                } else {
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                }
                try {
                    if (label == 2) {
                        ResultKt.throwOnFailure(result);
                    } else {
                        boolean fetched = true;
                        Object loaded = result;
                        if (label == 0) {
                            // Restore runs first, so the in-memory data and the cache entry can be
                            // checked before deciding whether to load.
                            manager.taskCache.restore(task);
                            // The load is skipped when the task already has bytes or its id is
                            // cached. fetched stays true only when the load ran.
                            if (task.data.length != 0 || manager.taskCache.contains(task.id)) {
                                fetched = false;
                            } else {
                                CoroutineContext dispatcher = manager.ioDispatcher;
                                QueueWorkCoroutine work = new QueueWorkCoroutine(manager, task, null, 9);
                                this.owner = task;
                                this.subject = task;
                                this.label = 1;
                                loaded = BuildersKt.withContext(dispatcher, work, this);
                                if (loaded == suspended) {
                                    return suspended;
                                }
                            }
                        } else {
                            ResultKt.throwOnFailure(result);
                        }
                        if (fetched) {
                            byte[] bytes = (byte[]) loaded;
                            // A null load result means there is no usable photo cache. The
                            // IOException is handled by the catch below, which leaves the task
                            // FAILED.
                            if (bytes == null) {
                                throw new IOException("\u627e\u4e0d\u5230\u53ef\u786e\u8ba4\u8eab\u4efd\u7684\u7167\u7247\u7f13\u5b58\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u540e\u4f20\u8f93");
                            }
                            task.data = bytes;
                        }
                        // Runs only when bytes are present. A cache hit with empty in-memory data
                        // skips this step, and the task is still re-queued.
                        if (task.data.length != 0) {
                            CoroutineContext dispatcher = manager.ioDispatcher;
                            QueueWorkCoroutine work = new QueueWorkCoroutine(manager, task, null, 10);
                            this.owner = task;
                            this.subject = null;
                            this.label = 2;
                            if (BuildersKt.withContext(dispatcher, work, this) == suspended) {
                                return suspended;
                            }
                        }
                    }
                } catch (CancellationException e) {
                    throw e;
                } catch (Exception e) {
                    FileLogger.w$default(FileLogger.INSTANCE, "UploadQueueManager",
                            "\u4efb\u52a1\u7f13\u5b58\u6062\u590d\u5931\u8d25: " + (String) extra + ", " + e.getMessage(),
                            null, 4, null);
                    String message = e.getMessage();
                    // Uses a fixed message when the exception has none, so errorMessage is never
                    // null after this failure path.
                    task.errorMessage = message == null
                            ? "\u8bfb\u53d6\u7167\u7247\u7f13\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
                            : message;
                    manager.persistTasks();
                    UploadQueueManager.updateState(manager, 3);
                    return unit;
                }
                // The task is reset only after its data is settled: PENDING, the current session
                // token, zero attempts and no retry time. It is then offered to the queue.
                manager.ensureRunning();
                task.status = UploadStatus.PENDING;
                task.sessionToken = manager.sessionToken;
                task.attempts = 0;
                task.retryAt = null;
                task.errorMessage = null;
                manager.queue.offer(task);
                FileLogger.i$default(FileLogger.INSTANCE, "UploadQueueManager",
                        "\u4efb\u52a1\u5df2\u91cd\u65b0\u52a0\u5165\u961f\u5217: " + (String) extra, null, 4, null);
                manager.persistTasks();
                UploadQueueManager.updateState(manager, 3);
                return unit;
            }
        }
    }
}
