// Stand-in for Firebase's Provider (com.google.firebase:firebase-components, which no registry here serves):
// a deferred value, handed out by ComponentContainer.
package com.google.firebase.inject

fun interface Provider<T> {
    fun get(): T
}
