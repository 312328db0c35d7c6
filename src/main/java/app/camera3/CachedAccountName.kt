package app.camera3

data class CachedAccountName(val phoneTail6: String, val accountName: String)
