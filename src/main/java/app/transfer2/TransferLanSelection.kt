/*
 * Result of one route choice: the route or null, the candidate count, and a conflict flag.
 */
package app.transfer2

data class TransferLanSelection(
    val route: NetworkConfig?,
    val candidateCount: Int,
    val conflict: Boolean,
)
