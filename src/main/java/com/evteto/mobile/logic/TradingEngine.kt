/*
 * Runs a digit-trading robot over one WebSocket connection. entrar opens the socket and
 * authorizes, iniciar subscribes to ticks for each chosen market, and every incoming message goes
 * through tratar under the object lock. Each market has a SymbolState in estados, and aoTick
 * updates its digit counters, settles an open trade once a later tick arrives, and may open the
 * next one. Trades start out simulated; after two simulated losses in a row they become real buys,
 * which double the stake after each real loss. History, token, markets and sound setting are kept
 * in SharedPreferences under EvteToPrefs.
 */
package com.evteto.mobile.logic

import android.content.Context
import com.evteto.mobile.tocarSom
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.round
import kotlin.math.sign

class TradingEngine(context: Context) {
    companion object {
        /**
         * Shared by every engine and by ConfigScreen; loaded from SONS_LIGADOS when an engine is
         * constructed.
         */
        var sonsLigados = true
        /**
         * Maps R_10 to R_100 onto their display names; this order also sets the checkbox order in
         * ConfigScreen.
         */
        val MERCADOS = listOf(10, 25, 50, 75, 100).associate { "R_$it" to "Volatility $it Index" }
    }

    private val prefs = context.getSharedPreferences("EvteToPrefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val client = OkHttpClient()
    /**
     * The evteto.api system property points tests at a local server; otherwise the public endpoint
     * is used.
     */
    private val url = System.getProperty("evteto.api") ?: "wss://ws.derivws.com/websockets/v3?app_id=1089"
    private var ws: WebSocket? = null
    /**
     * Keyed by symbol and changed only inside the synchronized iniciar and tratar; observers get
     * copies through simbolos.
     */
    private val estados = LinkedHashMap<String, SymbolState>()

    val stopMessage = MutableStateFlow<String?>(null)
    val botRodando = MutableStateFlow(false)
    val conta = MutableStateFlow<String?>(null)
    val saldo = MutableStateFlow(0.0)
    var moeda = "USD"
        private set
    val simbolos = MutableStateFlow<List<SymbolState>>(emptyList())
    /**
     * Newest first; restored from the HISTORICO JSON, or empty when that key is absent.
     */
    val historico = MutableStateFlow<List<TradeResult>>(
        prefs.getString("HISTORICO", null)?.let { gson.fromJson(it, TradeResultListType().type) } ?: emptyList()
    )

    /**
     * Read from preferences on each access, so a second engine sees what another stored; with no
     * stored key, the set is empty.
     */
    var mercados: Set<String>
        get() = prefs.getStringSet("MERCADOS_SELECIONADOS", emptySet())!!
        set(value) = prefs.edit().putStringSet("MERCADOS_SELECIONADOS", value).apply()

    /**
     * These callbacks run on OkHttp threads; tratar and perdida are synchronized with iniciar.
     */
    private val ouvinte = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = tratar(text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = perdida(webSocket, "código $code")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = perdida(webSocket, t.message)
    }

    init {
        sonsLigados = prefs.getBoolean("SONS_LIGADOS", true)
        // A stored token reconnects at once, so a restart resumes the session without the browser.
        prefs.getString("USER_TOKEN", null)?.let { entrar(it) }
    }

    fun getDisplayName(symbol: String) = MERCADOS[symbol] ?: symbol

    fun entrar(token: String) {
        prefs.edit().putString("USER_TOKEN", token).apply()
        // Late onClosing or onFailure from the old socket is ignored by the identity check in
        // perdida.
        ws?.close(1000, null)
        ws = client.newWebSocket(Request.Builder().url(url).build(), ouvinte)
        // OkHttp queues this send until the handshake completes.
        enviar(mapOf("authorize" to token))
    }

    fun sair() {
        parar()
        prefs.edit().remove("USER_TOKEN").apply()
        ws?.close(1000, null)
        ws = null
        conta.value = null
    }

    @Synchronized
    fun iniciar() {
        // A non-null message is the warning shown to the user and cancels the start before
        // anything is sent.
        stopMessage.value = when {
            conta.value == null -> "Entre na sua conta antes de iniciar o robô."
            mercados.isEmpty() -> "Escolha ao menos um mercado na Configuração."
            else -> null
        }
        if (stopMessage.value != null) return
        // Each start rebuilds every market from a new SymbolState, dropping the previous stakes,
        // counters and modes.
        estados.clear()
        // Sorted so that estados and the cards keep a stable symbol order.
        for (simbolo in mercados.sorted()) {
            estados[simbolo] = SymbolState(simbolo, getDisplayName(simbolo))
            enviar(TicksRequest(simbolo))
        }
        simbolos.value = estados.values.map { it.copy() }
        botRodando.value = true
    }

    fun parar() {
        // Ticks that still arrive after this are dropped by the botRodando check in tratar.
        enviar(mapOf("forget_all" to "ticks"))
        botRodando.value = false
    }

    fun limparAviso() { stopMessage.value = null }

    /**
     * Sends nothing and returns null when there is no socket.
     */
    private fun enviar(mensagem: Any) = ws?.send(gson.toJson(mensagem))

    @Synchronized
    private fun perdida(webSocket: WebSocket, motivo: String?) {
        // Ignores callbacks from a socket already replaced by entrar or cleared by sair.
        if (webSocket !== ws) return
        ws = null
        conta.value = null
        botRodando.value = false
        stopMessage.value = "Conexão perdida ($motivo)."
    }

    @Synchronized
    private fun tratar(text: String) {
        val json = JsonParser.parseString(text).asJsonObject
        val tipo = json["msg_type"]?.asString
        // Any error ends handling of that message: a refused authorize also forgets the stored
        // token, and a running robot stops.
        json.getAsJsonObject("error")?.let {
            if (tipo == "authorize") prefs.edit().remove("USER_TOKEN").apply()
            if (botRodando.value) parar()
            stopMessage.value = it["message"].asString
            return
        }
        when (tipo) {
            "authorize" -> json.getAsJsonObject("authorize").let {
                moeda = it["currency"].asString
                saldo.value = it["balance"].asDouble
                conta.value = it["loginid"].asString
            }
            "tick" -> gson.fromJson(text, TickResponse::class.java).tick.let { estados[it.symbol]?.takeIf { botRodando.value }?.aoTick(it) }
            "buy" -> gson.fromJson(text, BuyResponse::class.java).let { r ->
                val buy = r.buy ?: return
                // Matched to its market by the echoed symbol; start_time becomes
                // pendingPurchaseEpoch, so settlement waits for a tick after it.
                estados[r.echo_req?.parameters?.symbol]?.apply {
                    contractId = buy.contract_id
                    activeTradeId = buy.contract_id.toString()
                    potentialPayout = buy.payout
                    currentStake = buy.buy_price
                    pendingPurchaseEpoch = buy.start_time
                }
            }
        }
    }

    private fun SymbolState.aoTick(tick: TickData) {
        // Formatting with pip_size decimals (2 when absent) keeps trailing zeros: quote 1234.5
        // with pip_size 2 gives 1234.50, digit 0.
        lastTick = String.format(Locale.US, "%.${tick.pip_size?.toInt() ?: 2}f", tick.quote)
        val digito = lastTick.last().digitToInt()
        lastDigit = digito
        // Gives -1, 0 or 1 against the previous quote, and 0 on the first tick.
        tickDirection = previousQuote?.let { sign(tick.quote - it).toInt() } ?: 0
        previousQuote = tick.quote
        // Counts runs of low (0–4) and high (5–9) digits; a digit from one group resets the other
        // run.
        if (digito <= 4) currentRepetitionUnder++ else currentRepetitionUnder = 0
        if (digito >= 5) currentRepetitionOver++ else currentRepetitionOver = 0

        // Settles on the first tick strictly after the purchase epoch. An epoch of 0 means a real
        // buy still awaits its response and never settles. A simulated entry stores its own tick
        // epoch, so the next tick settles it, and a new entry can open on that same tick.
        if (isTradeInProgress && pendingPurchaseEpoch in 1 until tick.epoch) liquidar(digito)

        // In recovery the last contract repeats. Otherwise three low digits in a row give
        // DIGITOVER 4, and three high digits give DIGITUNDER 5; for example, digits 1, 3, 0 enter
        // on the third tick.
        val entrada = when {
            isTradeInProgress -> null
            inContinuousMode -> continuousContract!! to continuousBarrier!!
            currentRepetitionUnder >= 3 -> "DIGITOVER" to "4"
            currentRepetitionOver >= 3 -> "DIGITUNDER" to "5"
            else -> null
        }
        if (entrada != null) {
            // Both runs restart at zero, so the next signal needs three fresh digits.
            currentRepetitionUnder = 0
            currentRepetitionOver = 0
            isTradeInProgress = true
            activeTradeType = entrada.first
            activeTradeBarrier = entrada.second
            lastTickEntrada = lastTick
            // A provisional id, which the buy response replaces with the contract id.
            activeTradeId = "$symbol-${tick.epoch}"
            pendingPurchaseEpoch = if (inSimulationMode) tick.epoch else 0
            if (!inSimulationMode) enviar(mapOf("buy" to 1, "price" to currentStake,
                "parameters" to BuyParameters(currentStake, entrada.first, moeda, symbol, entrada.second)))
        }

        statusCard = when {
            isTradeInProgress -> "Em operação $activeTradeType $activeTradeBarrier"
            inContinuousMode -> "Recuperação"
            inSimulationMode -> "Simulando"
            else -> "Real: aguardando sinal"
        }
        simbolos.value = estados.values.map { it.copy() }
    }

    private fun SymbolState.liquidar(digito: Int) {
        val barreira = activeTradeBarrier.toInt()
        val ganhou = if (activeTradeType == "DIGITOVER") digito > barreira else digito < barreira
        val virtual = inSimulationMode
        val stake = currentStake
        // Simulated trades record 0; a real win earns payout minus stake, e.g. stake 0.35 and
        // payout 0.67 give 0.32.
        val resultado = if (virtual) 0.0 else if (ganhou) potentialPayout - stake else -stake
        if (virtual) {
            virtualLossCount = if (ganhou) 0 else virtualLossCount + 1
            // Two simulated losses in a row switch the market to real trading; a simulated win
            // resets the count.
            if (virtualLossCount >= 2) inSimulationMode = false
        } else {
            if (ganhou) totalWins++ else totalLosses++
            totalProfit += resultado
            saldo.value += resultado
            tocarSom(ganhou)
            if (ganhou) {
                // A real win returns to the base stake 0.35 and to simulating.
                currentStake = 0.35
                totalLossesInSequence = 0.0
                consecutiveLossCount = 0
                inContinuousMode = false
                inSimulationMode = true
                virtualLossCount = 0
            } else {
                maxConsecutiveLosses = maxOf(maxConsecutiveLosses, ++consecutiveLossCount)
                totalLossesInSequence += stake
                // Doubles the stake, rounded to cents (0.35 → 0.70 → 1.40); recovery then repeats
                // the same contract and barrier.
                currentStake = round(stake * 200) / 100
                inContinuousMode = true
                continuousContract = activeTradeType
                continuousBarrier = activeTradeBarrier
            }
        }
        // Prepended to keep newest first; stake holds the value used in this trade, taken before
        // the change above.
        historico.value = listOf(TradeResult(activeTradeId, SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()), symbol,
            "$activeTradeType $activeTradeBarrier", lastTickEntrada, lastTick, stake, resultado, ganhou, virtual)) + historico.value
        prefs.edit().putString("HISTORICO", gson.toJson(historico.value)).apply()
        isTradeInProgress = false
    }
}
