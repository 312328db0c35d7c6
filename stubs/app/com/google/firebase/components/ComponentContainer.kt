// Stand-in for Firebase's ComponentContainer (com.google.firebase:firebase-components, which no registry here
// serves): the lookup interface app.helpers.CommonUtils implements. Only the four lookups it uses.
package com.google.firebase.components

import com.google.firebase.inject.Provider

interface ComponentContainer {
    fun get(type: Class<*>): Any?
    fun getProvider(type: Class<*>): Provider<*>?
    fun setOf(type: Class<*>): Set<*>
    fun setOfProvider(type: Class<*>): Provider<*>
}
