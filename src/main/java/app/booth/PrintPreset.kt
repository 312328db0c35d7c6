package app.booth

/** A cloud print preset (paper and layout set up on the print PC), as the presets endpoint lists it. */
data class PrintPreset(val id: String, val name: String)
