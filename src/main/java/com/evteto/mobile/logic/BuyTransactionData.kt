/*
 * Details of an accepted purchase, held in BuyResponse's nullable buy field.
 */
package com.evteto.mobile.logic

data class BuyTransactionData(
    val contract_id: Long,
    val longcode: String,
    val start_time: Long,
    val payout: Double,
    val buy_price: Double
)
