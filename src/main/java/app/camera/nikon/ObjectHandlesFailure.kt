/*
 * Failure variant of an object-handles result; decodedStorageIds is empty unless the creator
 * supplies it.
 */
package app.camera.nikon

data class ObjectHandlesFailure(
    val kind: FailureKind,
    val responseCode: Int,
    val detail: String? = null,
    val decodedStorageIds: List<Int> = emptyList()
) : ObjectHandlesResult {
    override fun toString(): String {
        return "Failure(kind=$kind, responseCode=$responseCode, detail=$detail, decodedStorageIds=$decodedStorageIds)"
    }
}
