package app.booth

/** One print option the booth offers. */
class BoothOption(val id: String)
