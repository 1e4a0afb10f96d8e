/*
 * One price quote, carried as TickResponse's tick; pip_size may be null.
 */
package com.evteto.mobile.logic

data class TickData(
    val epoch: Long,
    val quote: Double,
    val symbol: String,
    val pip_size: Double? = null
)
