package app.booth

/**
 * Holds the template in use; equality compares that template.
 */
data class Processing(val template: BoothTemplate) : BoothState
