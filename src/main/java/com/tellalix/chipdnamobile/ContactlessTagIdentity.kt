/*
 * Maps each tag string to itself, typed as a Comparable value.
 */
package com.tellalix.chipdnamobile

internal object ContactlessTagIdentity : Function1<String, Comparable<*>> {
    override fun invoke(p1: String): Comparable<*> {
       return p1
    }
}
