package app.camera.nikon

/** The Nikon command sequence a session follows; logged with its bootstrap and receive settings. */
enum class ProtocolProfile { COMPETITOR_BASE }
