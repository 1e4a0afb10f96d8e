/*
 * Holds one symbol's live state as a single mutable record: latest tick and digit, repetition
 * counters, the open trade's contract details, stake and loss-sequence accounting, win and loss
 * totals, mode flags and a status label.
 */
package com.evteto.mobile.logic

/**
 * Only symbol and displayName are required; each new instance starts in simulation mode with a
 * stake of 0.35 and no trade in progress. The generated equals, hashCode and copy cover every
 * constructor property, including the mutable ones.
 */
data class SymbolState(
    val symbol: String,
    val displayName: String,
    var lastTick: String = "...",
    var lastDigit: Int? = null,
    var tickDirection: Int = 0,
    var previousQuote: Double? = null,
    var currentRepetition: Int = 0,
    var currentRepetitionOver: Int = 0,
    var currentRepetitionUnder: Int = 0,
    var isTradeInProgress: Boolean = false,
    var pendingPurchaseEpoch: Long = 0,
    var contractId: Long? = null,
    var potentialPayout: Double = 0.0,
    var activeTradeType: String = "",
    var activeTradeBarrier: String = "",
    var resultadoPeloContrato: Boolean = false,
    var lastTickEntrada: String = "",
    var activeTradeId: String = "",
    var currentStake: Double = 0.35,
    var totalLossesInSequence: Double = 0.0,
    var consecutiveLossCount: Int = 0,
    var totalWins: Int = 0,
    var totalLosses: Int = 0,
    var totalProfit: Double = 0.0,
    var maxConsecutiveLosses: Int = 0,
    var inSimulationMode: Boolean = true,
    var virtualLossCount: Int = 0,
    var inContinuousMode: Boolean = false,
    var continuousContract: String? = null,
    var continuousBarrier: String? = null,
    var statusCard: String = "Aguardando"
)
