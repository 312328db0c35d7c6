package app.camera.sony

// Wraps the two-argument step that PrivarioLambda's case 22 is given; it keeps the step for whoever reads it.
class SliceContinuousLines(val step: Function2<Any, Any, Any>)
