package size

/** One side of a requested image size: a pixel count (ui.dimension.Px) or undefined (ui.dimension.Undefined). */
abstract class Dimension
