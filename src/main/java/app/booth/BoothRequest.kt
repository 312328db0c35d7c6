package app.booth

/** A request to open one of the booth's capture sources ([boothItem]); PageLoadContinuation opens it. */
class BoothRequest(val boothItem: CameraSource)
