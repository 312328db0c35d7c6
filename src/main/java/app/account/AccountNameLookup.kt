package app.account

import app.camera3.AccountNameResult

/** Asks the cloud for the bound account's name. */
fun interface AccountNameLookup {
    suspend operator fun invoke(): AccountNameResult
}
