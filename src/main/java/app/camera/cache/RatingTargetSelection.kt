/*
 * Pairs the matching grid items with a chosen target, possibly null.
 */
package app.camera.cache

data class RatingTargetSelection(
    val matchingItems: List<GridPhotoItem>,
    val target: GridPhotoItem?
)
