/*
 * Wraps the echoed BuyParameters, held in BuyResponse's optional echo_req field.
 */
package com.evteto.mobile.logic

data class EchoReqBuy(
    val parameters: BuyParameters
)
