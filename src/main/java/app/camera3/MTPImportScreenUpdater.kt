package app.camera3

/** An outcome carried by FailOutcome; Rejected (a refusal with its code) is one. */
interface MTPImportScreenUpdater
