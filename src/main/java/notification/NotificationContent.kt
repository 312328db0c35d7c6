package notification

/** Title and text of the keep-alive notification; equal contents are not posted again. */
data class NotificationContent(val title: String, val text: String)
