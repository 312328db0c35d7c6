package app.camera3

sealed class AccountNameResult {
    data class Found(val bindingId: String, val accountName: String) : AccountNameResult()
    object Unsupported : AccountNameResult()
    object Failed : AccountNameResult()
}
