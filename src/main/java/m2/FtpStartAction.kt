/*
 * Holds a lazily started coroutine that turns the site into a unified camera and appends every
 * value from browsing its images to the list, on the main dispatcher.
 */
package m2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FtpStartAction(

    cs: CoroutineScope,
    site: GalleryCacheReference

) {
    val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate

    val items = ArrayList<Int>()
    val state = MutableStateFlow<FtpState?>(null)

    // Started lazily; runs on the main dispatcher once started.
    val loader = cs.launch(dispatcher, CoroutineStart.LAZY) {
        // A null camera ends the job with the list left unchanged.
        site.toUnifiedCamera()?.let { camera ->
            browseImages(camera).collect { items += it }
        }
    }
}
