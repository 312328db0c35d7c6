/*
 * Holds one upload job: the photo bytes, naming and template fields, and status fields that
 * callers change as the upload proceeds. Derived getters work out display names and template
 * usability from those fields. toTaskSnapshot copies the persisted fields into an
 * UploadTaskRecord. equals checks id plus the status fields, while hashCode uses id alone.
 */
package app.camera3

import app.transfer2.TemplateChoice
import kotlinx.coroutines.Job
import java.util.Arrays
import java.util.UUID

class UploadTask(
    val id: String = UUID.randomUUID().toString(),
    var photoData: ByteArray,
    val filename: String,
    val markNumber: String,
    val originalName: String,
    val compressionLevel: Int,
    val createdTime: Long = System.currentTimeMillis(),
    var status: UploadStatus = UploadStatus.PENDING,
    var retryCount: Int = 0,
    var errorMessage: String? = null,
    var uploadJob: Job? = null,
    val photoId: String?,
    val contentVersion: Long,
    var automaticOperationId: String?,
    val recordKey: String?,
    var payloadSha256: String? = null,
    var destinationKey: String?,
    val templateId: String?,
    val templateRevision: String?,
    val templateName: String?,
    val templateFrameCount: Int?,
    var failureCode: String? = null,
    var dispatchState: String? = null,
    var reassignedTo: String? = null
) {
    var transferSession: PhotoUploadResult? = null
    /**
     * Volatile, so a write from one thread is visible to readers on another without locking.
     */
    @Volatile
    var progress: Float? = null
    var lastUpdated: Long = 0L

    /**
     * Falls back from recordKey to "photo:" plus photoId, then to originalName; for example,
     * recordKey null and photoId "p1" give "photo:p1".
     */
    val displayName: String 
        get() = recordKey ?: photoId?.let { "photo:$it" } ?: originalName

    val displayNames: List<String> 
        get() {
            // Only an automaticOperationId that starts with "lumix-content:" gives a second name;
            // "lumix-content:p1" becomes "photo:p1".
            val legacyAutomationName = automaticOperationId
                ?.takeIf { it.startsWith("lumix-content:") }
                ?.removePrefix("lumix-content:")
                ?.let { "photo:$it" }
            // distinct drops the legacy name when it equals displayName, so photoId "p1" with
            // operation id "lumix-content:p1" gives one entry.
            return listOfNotNull(displayName, legacyAutomationName)
                .distinct()
        }
    /**
     * && binds tighter than ||, so the task counts as unusable only when it is not reassigned and
     * either FAILED with a template failure code, or UPLOADED with a templateId and a template or
     * DISCARDED dispatch state.
     */
    val isTemplateUnusable: Boolean
        get() = reassignedTo == null &&
            (status == UploadStatus.FAILED &&
                (failureCode == "TEMPLATE_CHANGED" || failureCode == "TEMPLATE_UNAVAILABLE") ||
                status == UploadStatus.UPLOADED && templateId != null &&
                    (dispatchState == "TEMPLATE_CHANGED" || dispatchState == "TEMPLATE_UNAVAILABLE" ||
                        dispatchState == "DISCARDED"))

    /**
     * Returns null only when both template id and revision are null; if just one is null,
     * requireNotNull throws IllegalArgumentException. A missing frame count becomes 1 and a
     * missing name becomes templateId.
     */
    fun buildTemplateInfo(): TemplateChoice? =
        if (templateId == null && templateRevision == null) null
        else TemplateChoice(
            frameCount = templateFrameCount ?: 1,
            templateId = requireNotNull(templateId),
            revision = requireNotNull(templateRevision),
            name = templateName ?: templateId
        )

    /**
     * Compares id and the status fields but ignores photoData, names and template fields, so two
     * objects with the same id stop being equal after one changes status.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadTask) return false
        return id == other.id &&
            status == other.status &&
            retryCount == other.retryCount &&
            errorMessage == other.errorMessage &&
            progress == other.progress &&
            failureCode == other.failureCode &&
            dispatchState == other.dispatchState &&
            reassignedTo == other.reassignedTo
    }

    /**
     * Copies every constructor field except photoData and uploadJob; transferSession, progress and
     * lastUpdated are not carried over.
     */
    fun toTaskSnapshot(): UploadTaskRecord  = UploadTaskRecord(
        id = id,
        filename = filename,
        markNumber = markNumber,
        originalName = originalName,
        createdTime = createdTime,
        status = status,
        retryCount = retryCount,
        errorMessage = errorMessage,
        photoId = photoId,
        contentVersion = contentVersion,
        automaticOperationId = automaticOperationId,
        recordKey = recordKey,
        compressionLevel = compressionLevel,
        payloadSha256 = payloadSha256,
        destinationKey = destinationKey,
        templateId = templateId,
        templateRevision = templateRevision,
        templateName = templateName,
        templateFrameCount = templateFrameCount,
        failureCode = failureCode,
        dispatchState = dispatchState,
        reassignedTo = reassignedTo
    )

    /**
     * Uses id alone, which stays consistent with equals because equal tasks always share an id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Arrays.toString prints every byte of photoData, so the string grows with the payload size.
     */
    override fun toString(): String =
        "UploadTask(id=$id, photoData=${Arrays.toString(photoData)}, filename=$filename, " +
            "markNumber=$markNumber, originalName=$originalName, compressionLevel=$compressionLevel, " +
            "createdTime=$createdTime, status=$status, retryCount=$retryCount, errorMessage=$errorMessage, " +
            "uploadJob=$uploadJob, photoId=$photoId, contentVersion=$contentVersion, " +
            "automaticOperationId=$automaticOperationId, recordKey=$recordKey, payloadSha256=$payloadSha256, " +
            "destinationKey=$destinationKey, templateId=$templateId, templateRevision=$templateRevision, " +
            "templateName=$templateName, templateFrameCount=$templateFrameCount, failureCode=$failureCode, " +
            "dispatchState=$dispatchState, reassignedTo=$reassignedTo)"
}
