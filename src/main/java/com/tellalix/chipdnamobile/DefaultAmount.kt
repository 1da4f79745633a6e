/*
 * Holds one default amount: its unit type and integer value.
 */
package com.tellalix.chipdnamobile

data class DefaultAmount(var type: String, var value: Int)
