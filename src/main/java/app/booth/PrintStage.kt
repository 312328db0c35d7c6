package app.booth

/** Stages of a cloud print job as the print panel shows them. */
enum class PrintStage { READY, QUEUED, UPLOADING, ACCEPTED, CLAIMED, PRINTED, FAILED }
