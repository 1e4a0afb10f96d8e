package com.evteto.mobile.logic

// Estrutura do registro de uma operação
data class TradeResult(
    val id: String, val hora: String, val simbolo: String, val tipo: String,
    val tickEntrada: String, val tickSaida: String, val stake: Double,
    val resultado: Double, val isWin: Boolean, val isVirtual: Boolean
)
