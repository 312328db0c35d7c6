package com.example.paimalink.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GridDragSelectTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aTapTogglesItsCellAndASidewaysDragTogglesEachCellItCrosses() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val toggled = mutableListOf<Int>()
        val dragging = mutableStateOf(false)
        val gridState = LazyGridState()
        activity.setContent {
            // The photo grid's handler as MtpImportContent sets it up: three columns, no spacing, no click callback.
            Box(Modifier.size(300.dp).testTag("grid").pointerInput(Unit, GridPointerInputHandler(dragging, mutableStateOf(Offset.Zero), mutableStateOf(DragMode.NONE), gridState, 0, { i: Int -> toggled.add(i) }, null))) {
                LazyVerticalGrid(columns = GridCells.Fixed(3), state = gridState) {
                    items(9) { Box(Modifier.height(100.dp)) }
                }
            }
        }
        val grid = compose.onNodeWithTag("grid")
        grid.performTouchInput { click(center) }
        compose.waitForIdle()
        assertEquals(listOf(4), toggled)
        grid.performTouchInput { swipe(Offset(width * 0.05f, height / 6f), Offset(width * 0.95f, height / 6f)) }
        compose.waitForIdle()
        assertEquals(listOf(4, 0, 1, 2), toggled)
        assertEquals(false, dragging.value)
    }
}
