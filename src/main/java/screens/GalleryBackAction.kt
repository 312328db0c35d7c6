/*
 * Packages a call to GalleryActivity.pop as a no-argument function that passes on its captured
 * activity, state holder and screen state.
 */
package screens

import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.example.paimalink.GalleryActivity

private class GalleryBackAction(
    private val activity: GalleryActivity,
    private val stateHolder: SaveableStateHolder,
    private val screenState: State<*>
) : () -> Unit {
    override fun invoke() = GalleryActivity.pop(activity, stateHolder, screenState)
}
