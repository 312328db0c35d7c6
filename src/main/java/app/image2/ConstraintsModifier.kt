/*
 * Lays out its child unchanged at the origin while recording each incoming Constraints in a state
 * flow, so suspending code can wait on measured constraints; until a measure pass runs, the flow
 * holds only its initial value.
 */
package app.image2

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import app.flow.s_2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import ui.dimension.h

class ConstraintsModifier : h, LayoutModifier {
        val constraints = MutableStateFlow(InitialConstraints)
        override suspend fun b() = s_2(constraints, 4).first()

        override fun MeasureScope.measure(
            measurable: Measurable,
            constraints: Constraints
        ): MeasureResult {
            // Published before the child is measured, so the flow reflects the newest pass in the
            // order measure calls arrive.
            this@ConstraintsModifier.constraints.value = constraints
            val placeable = measurable.measure(constraints)
            // Sizes itself to the child exactly, so this modifier adds no space of its own.
            return layout(placeable.width, placeable.height) {
                placeable.place(0, 0)
            }
        }
    }
