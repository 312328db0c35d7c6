package app.filter

/** The current filter choice; [id] stays empty while nothing is chosen. */
class Selection(val id: String)
