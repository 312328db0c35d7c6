package viewmodel

import app.camera.cache.GridPhotoItem
import kotlinx.coroutines.flow.Flow

/** The camera screen's model: [photoEvents] gives each camera photo as it is delivered or read again. */
class CameraViewModel(val photoEvents: Flow<GridPhotoItem>)
