package com.evteto.mobile.logic

// Estrutura da resposta de Tick
data class TickResponse(
    val tick: TickData,
    val msg_type: String
)
