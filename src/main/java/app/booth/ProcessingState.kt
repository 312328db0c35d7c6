/*
 * Booth state that carries the template being processed.
 */
package app.booth

data class ProcessingState(val template: BoothTemplate) : BoothState
