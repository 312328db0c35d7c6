/*
 * Bundles three values and a caseId into one no-argument callback whose invoke casts them per
 * case. Case 0 reports a storage selection only when it changes, and case 1 launches loading the
 * next gallery page. Case 2 finds which date section holds the first visible grid item. Any other
 * caseId turns on a loading flag.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.camera3.PhoneGalleryManager

class ScreenCallbackLambda(
    private val slotC: Any?,
    private val slotD: Any?,
    private val slotE: Any?,
    private val caseId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                val storageInfo = slotC as MtpStorageInfo
                val d = slotD as Int?
                val callback = slotE as (Int) -> Unit
                val newStatus = storageInfo.id
                // A null current id always counts as a change, so the first selection is always
                // reported.
                if (d == null || newStatus != d) {
                    callback.invoke(storageInfo.id)
                }
                return Unit
            }
            1 -> {
                val scope = slotC as CoroutineScope
                val galleryManager = slotD as PhoneGalleryManager
                val callback = slotE as () -> Any?
                // The footer loads the next page, then reports back.
                scope.launch { galleryManager.loadMore(); callback() }
                return Unit
            }
            2 -> {
                val stageMap = slotC as Map<Long, List<*>>
                val excludedKeys = slotD as Set<Long>
                val gridState = slotE as LazyGridState
                // Stages keep the map's iteration order, and the offsets below assume that order
                // matches the section order in the grid.
                val stages = ArrayList<Pair<Long, Int>>(stageMap.size)
                for ((epochDay, photos) in stageMap) {
                    stages.add(Pair(epochDay.toLong(), photos.size))
                }
                val firstVisible = gridState.firstVisibleItemIndex
                if (firstVisible >= 0) {
                    var offset = 0
                    for (stage in stages) {
                        val epochDay = stage.first
                        val stageSize = stage.second
                        // Each section takes a header slot, plus its items unless collapsed
                        val headerSlot = 1
                        val slotCount = if (excludedKeys.contains(epochDay)) headerSlot else headerSlot + stageSize
                        // Example: section 10 with 3 photos collapsed and section 11 with 5 photos
                        // take 1 and 6 slots. firstVisible 3 misses [0,1), lands in [1,7), and
                        // returns section 11 with size 5 and offset 1. An index past all sections
                        // returns null.
                        if (offset <= firstVisible && firstVisible < offset + slotCount) {
                            return VisibleHourSection(epochDay, stageSize, offset)
                        }
                        offset += slotCount
                    }
                }
                return null
            }
            else -> {
                val isThumbLoading = slotC as State<Boolean>
                val hasLoadedThumb = slotD as MutableState<Boolean>
                val showThumbLoading = slotE as MutableState<Boolean>
                // Only sets the flag while loading is in progress and no thumbnail has loaded yet;
                // otherwise the click changes nothing.
                if (isThumbLoading.value && !hasLoadedThumb.value) {
                    FileLogger.i("SettingsScreen", "用户点击清空绑定按钮")
                    showThumbLoading.value = true
                }
                return Unit
            }
        }
    }
}
