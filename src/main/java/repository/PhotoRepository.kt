package repository

import app.model.gallery.DevicePredicate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.takeWhile

/** The photos read from a camera, as [photos] delivers them. */
class PhotoRepository(private val photos: Flow<Any?>) {
    /** Emits each photo into [collector] while [binding] still holds, calling [onEmitted] after each. */
    suspend fun collectTo(collector: FlowCollector<Any?>, binding: DevicePredicate, onEmitted: () -> Unit) {
        photos.takeWhile { binding.test() }.collect {
            collector.emit(it)
            onEmitted()
        }
    }
}
