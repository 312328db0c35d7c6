/*
 * Runs once as a coroutine body that restarts the gallery load for the currently connected camera.
 * It reads the pending USB camera id and the selection set, and acts only when the selection is
 * not empty, the id is present and the id is not one of the two listed ids. In that case it may
 * clear the view model's selection, switches the display to full mode and, if a camera session is
 * active, bumps the thumbnail generation and resets the detail, loading-more and download-task
 * state. It then launches a PhotoLoadAction that shares all the captured state holders. The body
 * never suspends, so invoke runs it to completion on the calling thread before returning Unit.
 */
package app.transfer3;

import androidx.compose.runtime.IntState;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import java.util.List;
import java.util.Set;

import app.camera.CameraBrand;
import app.camera.CameraInfo;
import app.camera.CameraReadSession;
import app.camera.UsbCameraSession;
import app.camera.cache.GridPhotoItem;
import app.camera.session.CameraManager;
import app.camera3.GalleryReadAttempt;
import app.camera3.StorageLoadingUseCase;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import transfer.TransferViewModel;

/**
 * Reloads the gallery from the active camera session when a selection exists and the camera id
 * is not one of the Sony sources.
 */
public final class LoadStateCollector extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * This holds the CoroutineScope passed to create, and invokeSuspend uses it as the scope that
     * launches the load.
     */
    public Object receiver;
    public final TransferViewModel $transferViewModel;
    public final StorageLoadingUseCase $dataSource;
    public final MutableState $pendingUsbCameraId;
    public final MutableState $selectedIds;
    public final State $cameraInfo;
    public final MutableState $downloadMode;
    public final MutableIntState $thumbnailLoadGeneration;
    public final MutableState $selectedItemForDetail;
    public final MutableState $isLoadingMore;
    public final MutableState $downloadTask;
    public final PhotoCacheManager $photoCacheManager;
    public final CoroutineScope $scope;
    public final UsbCameraSession $usbCameraSession;
    public final MutableState $errorMessage;
    public final MutableState $loadState;
    public final MutableState $photos;
    public final MutableState $totalCount;
    /**
     * This list is passed to PhotoLoadAction as it is, and this class never reads or changes it.
     */
    public final List $gridItemIds;
    public final MutableState $loadedCount;
    public final MutableIntState $currentPage;
    public final MutableIntState $totalPages;
    public final MutableState $downloadedPhoto;

    public LoadStateCollector(TransferViewModel $transferViewModel, StorageLoadingUseCase $dataSource,
                              MutableState $pendingUsbCameraId, MutableState $selectedIds,
                              State $cameraInfo, MutableState $downloadMode,
                              MutableIntState $thumbnailLoadGeneration, MutableState $selectedItemForDetail,
                              MutableState $isLoadingMore, MutableState $downloadTask,
                              PhotoCacheManager $photoCacheManager, CoroutineScope $scope,
                              UsbCameraSession $usbCameraSession, MutableState $errorMessage,
                              MutableState $loadState, MutableState $photos,
                              MutableState $totalCount, List $gridItemIds,
                              MutableState $loadedCount, MutableIntState $currentPage,
                              MutableIntState $totalPages, MutableState $downloadedPhoto,
                              Continuation $completion) {
        super(2, $completion);
        this.$transferViewModel = $transferViewModel;
        this.$dataSource = $dataSource;
        this.$pendingUsbCameraId = $pendingUsbCameraId;
        this.$selectedIds = $selectedIds;
        this.$cameraInfo = $cameraInfo;
        this.$downloadMode = $downloadMode;
        this.$thumbnailLoadGeneration = $thumbnailLoadGeneration;
        this.$selectedItemForDetail = $selectedItemForDetail;
        this.$isLoadingMore = $isLoadingMore;
        this.$downloadTask = $downloadTask;
        this.$photoCacheManager = $photoCacheManager;
        this.$scope = $scope;
        this.$usbCameraSession = $usbCameraSession;
        this.$errorMessage = $errorMessage;
        this.$loadState = $loadState;
        this.$photos = $photos;
        this.$totalCount = $totalCount;
        this.$gridItemIds = $gridItemIds;
        this.$loadedCount = $loadedCount;
        this.$currentPage = $currentPage;
        this.$totalPages = $totalPages;
        this.$downloadedPhoto = $downloadedPhoto;
    }

    /**
     * Each call builds a new instance with the same captured state and stores the given scope in
     * receiver, so one instance can be started more than once without sharing a receiver.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        LoadStateCollector c = new LoadStateCollector(
                $transferViewModel, $dataSource,
                $pendingUsbCameraId, $selectedIds,
                $cameraInfo, $downloadMode,
                $thumbnailLoadGeneration, $selectedItemForDetail,
                $isLoadingMore, $downloadTask,
                $photoCacheManager, $scope,
                $usbCameraSession, $errorMessage,
                $loadState, $photos,
                $totalCount, $gridItemIds,
                $loadedCount, $currentPage,
                $totalPages, $downloadedPhoto,
                completion
        );
        c.receiver = value;
        return c;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // A fresh copy is created for every invocation, and its invokeSuspend runs directly, so
        // the result of this call is always Unit.
        LoadStateCollector continuation = (LoadStateCollector) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        MutableIntState $thumbnailLoadGeneration$iv;
        Unit unit;
        $thumbnailLoadGeneration$iv = $thumbnailLoadGeneration;
        unit = Unit.INSTANCE;

        TransferViewModel $transferViewModel$iv = $transferViewModel;
        Object coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the coroutine was resumed with a failure, this rethrows it before any state is read
        // or changed.
        kotlin.ResultKt.throwOnFailure($result);

        CoroutineScope receiverScope = (CoroutineScope) this.receiver;
        PhotoCacheManager $photoCacheManager2 = this.$photoCacheManager;
        CoroutineScope $scope2 = this.$scope;
        StorageLoadingUseCase $dataSource2 = this.$dataSource;
        List $gridItemIds2 = this.$gridItemIds;
        String usbCameraId2 = (String) $pendingUsbCameraId.getValue();
        Set selectedIds2 = (Set) ((State) $selectedIds).getValue();
        // If the selection is empty or the pending id is null, the method returns Unit and changes
        // nothing.
        if (!selectedIds2.isEmpty() && usbCameraId2 != null) {
            List list = kotlin.collections.CollectionsKt.listOf("sony_realtime", "sony_unified");
            // The two ids in the list skip the whole reload, including the display-mode change.
            if (!list.contains(usbCameraId2)) {
                GridPhotoItem selected = (GridPhotoItem) $transferViewModel$iv.getSelectedItemFlow().getValue();
                // A null selected item and an item whose identity is null are treated the same
                // way.
                Object id2 = selected == null ? null : selected.getIdentity();
                if (id2 == null) {
                    CameraInfo localCameraInfo2 = (CameraInfo) $cameraInfo.getValue();
                    CameraBrand brand2 = localCameraInfo2 == null ? null : localCameraInfo2.getVendor();
                    // A null camera info gives a null vendor, which also differs from the
                    // constant, so the selection is cleared unless the vendor is that one brand.
                    if (brand2 != CameraBrand.CANON) {
                        $transferViewModel$iv.clearSelectedItem();
                        $transferViewModel$iv.setCurrentTask(null);
                    }
                }
                // Full mode is set even when no session is active below, so it can change without
                // a load starting.
                $downloadMode.setValue(DisplayMode.Full.INSTANCE);
                CameraManager sessionManager = $dataSource2.getCameraService().getActiveSession();
                // With no active session the context is null, so the generation, detail, loading
                // and task state are left alone.
                CameraReadSession sessionCtx = sessionManager == null
                        ? null
                        : new CameraReadSession(sessionManager.getGeneration(), sessionManager);
                if (sessionCtx != null) {
                    // The generation is incremented before it is read, so the attempt carries the
                    // new number, which differs from the numbers of earlier attempts. For example,
                    // 3 becomes 4 and the attempt gets 4.
                    $thumbnailLoadGeneration$iv.setIntValue(((IntState) $thumbnailLoadGeneration$iv).getIntValue() + 1);
                    int generation2 = ((IntState) $thumbnailLoadGeneration$iv).getIntValue();
                    GalleryReadAttempt readAttempt2 = new GalleryReadAttempt(generation2, sessionCtx);
                    // The detail item, loading-more flag and download task are reset before the
                    // launch, so the new load starts from a clear state.
                    $selectedItemForDetail.setValue(null);
                    $isLoadingMore.setValue(Boolean.FALSE);
                    TransferScreenKtKt.clearFlag($downloadTask);
                    // The launched action receives the same state holders the composable uses, so
                    // its writes show up directly in the UI state.
                    PhotoLoadAction loadAction = new PhotoLoadAction(
                                    $photoCacheManager2, $transferViewModel,
                                    $dataSource2, usbCameraId2,
                                    $scope2, sessionCtx, readAttempt2,
                                    $usbCameraSession, $selectedIds, $errorMessage,
                                    $thumbnailLoadGeneration, $loadState,
                                    $photos, $totalCount,
                                    $gridItemIds2, $loadedCount,
                                    $currentPage, $totalPages,
                                    $selectedItemForDetail, $downloadedPhoto,
                                    $isLoadingMore, $downloadMode);
                    // The load is launched in the receiver scope with the default start, not in
                    // $scope, which is only handed on to the action. This method returns without
                    // waiting for the load to finish.
                    BuildersKt.launch(receiverScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (Function2) (s, c) -> loadAction.run((Continuation) c));
                }
            }
        }
        return unit;
    }
}
