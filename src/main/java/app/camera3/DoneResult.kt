/*
 * Holds the Retrofit response that a completed call ended with, success or error.
 */
package app.camera3

import retrofit2.Response

data class DoneResult(val response: Response<*>) : CloudPrintResult {
    override fun toString(): String = "Done(response=$response)"
}
