/*
 * Captures all seventy arguments of MainContentArea together with seven changed-flag masks, so the
 * whole main content area can be called again with the same inputs. On invoke it takes the
 * Composer and derives seven fresh masks with RecomposeScopeImplKt.updateChangedFlags, forcing
 * only the first. It then forwards every field in declaration order, followed by the composer and
 * the masks. The type keeps no mutable state of its own. Its StateFlow, PagerState, LazyGridState
 * and Animatable fields refer to the same objects the creator passed in, so reads and writes
 * through them reach those objects.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.animation.core.Animatable;
import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.transfer3.PhotoCacheManager;
import app.camera.CameraBrand;
import app.camera.CameraInfo;
import app.camera.UsbCameraSession;
import kotlinx.coroutines.flow.StateFlow;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;
import app.camera3.CameraEventUseCase;
import app.camera3.PhotoUploadManager;
import app.camera3.QueueStats;
import app.camera3.UploadQueueManager;

public final class ImportScreenFullContent implements Function2 {
    public final Modifier modifier;
    public final String path;
    public final int count;
    public final CameraInfo item;
    public final String query;
    public final boolean flagG;
    public final boolean flagH;
    public final boolean flagI;
    /**
     * Boxed Long, so it may be null; it is forwarded as is without unboxing.
     */
    public final Long size;
    public final String label;
    public final String subtitle;
    public final List entries;
    public final Set selectedKeys;
    public final boolean flagO;
    public final boolean flagP;
    public final boolean flagQ;
    /**
     * Eight Function0 callbacks sit in a row and share one type. Only their position decides which
     * action the content area binds each to, so the constructor order must match the call order.
     */
    public final Function0 onQuery;
    public final Function0 onSelectAll;
    public final Function0 onClear;
    public final Function0 onImport;
    public final Function0 onCancel;
    public final Function0 onRetry;
    public final Function0 onSort;
    public final Function0 onFilter;
    public final boolean flagZ;
    public final StateFlow itemsState;
    public final StateFlow selectedState;
    /**
     * pagerState and gridState are forwarded as references, so the content area and the creator
     * work on the same scroll holders.
     */
    public final PagerState pagerState;
    public final List pages;
    public final String header;
    public final int columns;
    public final List groups;
    public final Map extras;
    /**
     * checkedKeys and hiddenKeys are a second and third Set next to selectedKeys. The compiler
     * cannot tell them apart, so a swap in the constructor or in the call goes unnoticed.
     */
    public final Set checkedKeys;
    public final Set hiddenKeys;
    public final LazyGridState gridState;
    public final int firstVisible;
    public final int lastVisible;
    /**
     * Three Animatable values of the same raw type. They are held by reference, so the content
     * area receives the live animation objects rather than snapshots of their values.
     */
    public final Animatable alphaAnim;
    public final Animatable scaleAnim;
    public final Animatable offsetAnim;
    public final String status;
    public final boolean flagR;
    public final boolean flagS;
    public final boolean flagT;
    public final boolean flagU;
    public final QueueStats sortOrder;
    public final boolean flagW;
    public final boolean flagX;
    public final String banner;
    public final Function3 onDismiss;
    public final Function1 onPick;
    /**
     * topBar and bottomBar have the same Function2 shape as this class. They are only forwarded
     * and never called here.
     */
    public final Function2 topBar;
    public final Function2 bottomBar;
    public final Function1 onScroll;
    public final Function0 onPageEnd;
    public final Function1 onItemLongClick;
    public final Function0 onExpand;
    public final Function0 onCollapse;
    public final Function0 onRefreshAll;
    public final Function0 onOpenFolder;
    /**
     * The import stage is stored as given and not read here.
     */
    public final Pair lazyContent;
    public final PhotoCacheManager listSettings;
    public final UsbCameraSession progress;
    public final PhotoUploadManager config;
    public final UploadQueueManager callbacks;
    public final CameraEventUseCase options;
    public final CameraBrand filter;
    public final CoroutineScope navigator;
    public final kotlin.jvm.functions.Function4 onEvent;
    /**
     * Seven masks, matching the seven trailing int arguments that MainContentArea takes after the
     * composer. Each is kept as passed and turned into a fresh mask on every invoke.
     */
    public final int changedFlagsA;
    public final int changedFlagsB;
    public final int changedFlagsC;
    public final int changedFlagsD;
    public final int changedFlagsE;
    public final int changedFlagsF;
    public final int changedFlagsG;

    public ImportScreenFullContent(Modifier modifier, String str, int i, CameraInfo cameraInfo, String str2, boolean z, boolean z2, boolean z3, Long l, String str3, String str4, List list, Set set, boolean z4, boolean z5, boolean z6, Function0 function0, Function0 function02, Function0 function03, Function0 function04, Function0 function05, Function0 function06, Function0 function07, Function0 function08, boolean z7, StateFlow mutableItemList, StateFlow mutableItemList2, PagerState pagerState, List list2, String str5, int i2, List list3, Map map, Set set2, Set set3, LazyGridState lazyGridState, int i3, int i4, Animatable animatable, Animatable animatable2, Animatable animatable3, String str6, boolean z8, boolean z9, boolean z10, boolean z11, QueueStats queueStats, boolean z12, boolean z13, String str7, Function3 function3, Function1 function1, Function2 function2, Function2 function22, Function1 function12, Function0 function09, Function1 function13, Function0 function010, Function0 function011, Function0 function012, Function0 function013, Pair lazy, PhotoCacheManager photoCacheManager, UsbCameraSession usbCameraSession, PhotoUploadManager photoUploadManager, UploadQueueManager uploadQueueManager, CameraEventUseCase cameraEventUseCase, CameraBrand cameraBrand, CoroutineScope coroutineScope, kotlin.jvm.functions.Function4 function32, int i5, int i6, int i7, int i8, int i9, int i10, int i11) {
        // Assignments follow parameter order. lazyContent is set after onOpenFolder, matching its
        // place between the callbacks and listSettings in both the constructor and the call.
        this.modifier = modifier;
        this.path = str;
        this.count = i;
        this.item = cameraInfo;
        this.query = str2;
        this.flagG = z;
        this.flagH = z2;
        this.flagI = z3;
        this.size = l;
        this.label = str3;
        this.subtitle = str4;
        this.entries = list;
        this.selectedKeys = set;
        this.flagO = z4;
        this.flagP = z5;
        this.flagQ = z6;
        this.onQuery = function0;
        this.onSelectAll = function02;
        this.onClear = function03;
        this.onImport = function04;
        this.onCancel = function05;
        this.onRetry = function06;
        this.onSort = function07;
        this.onFilter = function08;
        this.flagZ = z7;
        this.itemsState = mutableItemList;
        this.selectedState = mutableItemList2;
        this.pagerState = pagerState;
        this.pages = list2;
        this.header = str5;
        this.columns = i2;
        this.groups = list3;
        this.extras = map;
        this.checkedKeys = set2;
        this.hiddenKeys = set3;
        this.gridState = lazyGridState;
        this.firstVisible = i3;
        this.lastVisible = i4;
        this.alphaAnim = animatable;
        this.scaleAnim = animatable2;
        this.offsetAnim = animatable3;
        this.status = str6;
        this.flagR = z8;
        this.flagS = z9;
        this.flagT = z10;
        this.flagU = z11;
        this.sortOrder = queueStats;
        this.flagW = z12;
        this.flagX = z13;
        this.banner = str7;
        this.onDismiss = function3;
        this.onPick = function1;
        this.topBar = function2;
        this.bottomBar = function22;
        this.onScroll = function12;
        this.onPageEnd = function09;
        this.onItemLongClick = function13;
        this.onExpand = function010;
        this.onCollapse = function011;
        this.onRefreshAll = function012;
        this.onOpenFolder = function013;
        this.lazyContent = lazy;
        this.listSettings = photoCacheManager;
        this.progress = usbCameraSession;
        this.config = photoUploadManager;
        this.callbacks = uploadQueueManager;
        this.options = cameraEventUseCase;
        this.filter = cameraBrand;
        this.navigator = coroutineScope;
        this.onEvent = function32;
        this.changedFlagsA = i5;
        this.changedFlagsB = i6;
        this.changedFlagsC = i7;
        this.changedFlagsD = i8;
        this.changedFlagsE = i9;
        this.changedFlagsF = i10;
        this.changedFlagsG = i11;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The composer goes straight to MainContentArea; this object opens and closes no group
        // itself.
        Composer $composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // The first mask gets its lowest bit set before the update; for example, 0 becomes 1 and 4
        // becomes 5. The other six masks are updated without that bit.
        int $changed = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsA | 1);
        int $dirty = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsB);
        int $dirty1 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsC);
        int $dirty2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsD);
        int $dirty3 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsE);
        int $dirty4 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsF);
        int $dirty5 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlagsG);
        // Arguments run in field order: seventy captured values, then the composer, then the seven
        // derived masks. Inserting a parameter anywhere requires the same position in the field
        // list, the constructor and this call.
        MainContentAreaKtKt.MainContentArea(this.modifier, this.path, this.count, this.item, this.query, this.flagG, this.flagH, this.flagI, this.size, this.label, this.subtitle, this.entries, this.selectedKeys, this.flagO, this.flagP, this.flagQ, this.onQuery, this.onSelectAll, this.onClear, this.onImport, this.onCancel, this.onRetry, this.onSort, this.onFilter, this.flagZ, this.itemsState, this.selectedState, this.pagerState, this.pages, this.header, this.columns, this.groups, this.extras, this.checkedKeys, this.hiddenKeys, this.gridState, this.firstVisible, this.lastVisible, this.alphaAnim, this.scaleAnim, this.offsetAnim, this.status, this.flagR, this.flagS, this.flagT, this.flagU, this.sortOrder, this.flagW, this.flagX, this.banner, this.onDismiss, this.onPick, this.topBar, this.bottomBar, this.onScroll, this.onPageEnd, this.onItemLongClick, this.onExpand, this.onCollapse, this.onRefreshAll, this.onOpenFolder, this.lazyContent, this.listSettings, this.progress, this.config, this.callbacks, this.options, this.filter, this.navigator, this.onEvent, $composer, $changed, $dirty, $dirty1, $dirty2, $dirty3, $dirty4, $dirty5);
        return Unit.INSTANCE;
    }
}
