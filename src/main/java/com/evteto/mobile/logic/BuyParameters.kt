package com.evteto.mobile.logic

// Parâmetros da compra, devolvidos em EchoReqBuy
data class BuyParameters(
    val amount: Double,
    val contract_type: String,
    val currency: String,
    val symbol: String,
    val barrier: String,
    val basis: String = "stake",
    val duration: Int = 1,
    val duration_unit: String = "t"
)
