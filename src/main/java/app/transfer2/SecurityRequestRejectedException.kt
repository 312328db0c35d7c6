/*
 * Defines the exception carrying a rejection code for secure transfer requests.
 */
package app.transfer2

class SecurityRequestRejectedException(val code: String) :
    IllegalStateException("安全传输请求被拒绝：$code")
