/*
 * Immutable snapshot of one cached task; updates replace it through copy.
 */
package app.transfer2

import java.io.File

data class Candidate(
    val taskId: String,
    val manifestSha: String,
    val deliveredAtMs: Long,
    val directory: File,
    val state: String?,
    val polledAt: Long,
)
