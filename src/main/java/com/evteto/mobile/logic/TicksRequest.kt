package com.evteto.mobile.logic

// Estrutura da solicitação de Ticks (para "escutar" o preço)
data class TicksRequest(
    val ticks: String,
    val subscribe: Int = 1 // Por padrão, assina as atualizações de preço
)
