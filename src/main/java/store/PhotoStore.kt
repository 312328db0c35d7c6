package store

import model.GalleryPhoto

/** Holds the gallery's photo list. */
class PhotoStore {
    var photos: List<GalleryPhoto> = emptyList()
}
