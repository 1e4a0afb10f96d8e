package com.evteto.mobile.logic

// Estrutura da resposta de Compra (Operação Aceita)
data class BuyResponse(
    val buy: BuyTransactionData?,
    val msg_type: String,
    val echo_req: EchoReqBuy? = null
)
