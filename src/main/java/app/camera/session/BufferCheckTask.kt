package app.camera.session

/** One Sony buffer check; [tag] names it in the log. */
class BufferCheckTask(val tag: String)
