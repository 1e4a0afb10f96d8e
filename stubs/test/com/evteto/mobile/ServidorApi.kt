/* Stand-in for the trading WebSocket API on 127.0.0.1: accounts, seeded random-walk ticks, priced buys, errors. */
package com.evteto.mobile

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.Random
import java.util.concurrent.*
import kotlin.math.round

class ServidorApi(private val intervaloMs: Long = 500) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private class Sessao(var saldo: Double = 0.0, val ticks: MutableList<Future<*>> = mutableListOf(), val epocas: MutableMap<String, Long> = mutableMapOf())

    private val mercados = listOf(10, 25, 50, 75, 100).map { "R_$it" }
    private val aleatorio = Random(1)
    private val relogio = Executors.newSingleThreadScheduledExecutor()
    private val pronto = CountDownLatch(1)
    private var contratos = 1000L
    val url get() = "ws://127.0.0.1:$port"

    fun abrir() = apply { start(); pronto.await() }

    override fun onStart() = pronto.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(Sessao())
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = conn.getAttachment<Sessao>().ticks.forEach { it.cancel(false) }
    override fun onError(conn: WebSocket?, ex: Exception) {}

    @Synchronized
    override fun onMessage(conn: WebSocket, message: String) {
        val pedido = JsonParser.parseString(message).asJsonObject
        val sessao = conn.getAttachment<Sessao>()
        fun responder(tipo: String, corpo: Any, chave: String = tipo) =
            conn.send(Gson().toJson(mapOf("msg_type" to tipo, "echo_req" to pedido, chave to corpo)))
        fun erro(tipo: String, codigo: String, texto: String) = responder(tipo, mapOf("code" to codigo, "message" to texto), "error")
        val parametros = pedido.getAsJsonObject("parameters")
        val simbolo = pedido["ticks"]?.asString ?: parametros?.get("symbol")?.asString
        if (simbolo != null && simbolo !in mercados) return erro(if (pedido.has("buy")) "buy" else "tick", "InvalidSymbol", "Unknown symbol $simbolo.")
        when {
            pedido.has("authorize") -> {
                val token = pedido["authorize"].asString
                if (!token.matches(Regex("a1-[A-Za-z0-9]+"))) return erro("authorize", "InvalidToken", "The token is invalid.")
                sessao.saldo = 10000.0
                responder("authorize", mapOf("loginid" to "VRTC" + (token.hashCode() and 0xFFFFFF), "balance" to sessao.saldo, "currency" to "USD"))
            }
            pedido.has("ticks") -> {
                var preco = 1000.0 + aleatorio.nextInt(9000)
                var epoca = System.currentTimeMillis() / 1000
                sessao.ticks += relogio.scheduleAtFixedRate({
                    preco = round((preco + aleatorio.nextGaussian()) * 100) / 100
                    sessao.epocas[simbolo!!] = ++epoca
                    responder("tick", mapOf("epoch" to epoca, "quote" to preco, "symbol" to simbolo, "pip_size" to 2))
                }, intervaloMs, intervaloMs, TimeUnit.MILLISECONDS)
            }
            // Cancels the tick timers and sends no reply in this stub, whereas the Deriv API
            // answers forget_all with a message listing the stopped streams.
            pedido.has("forget_all") -> sessao.ticks.forEach { it.cancel(false) }
            pedido.has("buy") -> {
                val stake = pedido["price"].asDouble
                val tipo = parametros["contract_type"].asString
                val barreira = parametros["barrier"].asInt
                if (stake > sessao.saldo) return erro("buy", "InsufficientBalance", "Insufficient balance.")
                // The balance only falls by each stake here; this stub never settles contracts or
                // credits payouts, unlike the Deriv API.
                sessao.saldo -= stake
                val chance = if (tipo == "DIGITOVER") (9 - barreira) / 10.0 else barreira / 10.0
                responder("buy", mapOf("contract_id" to ++contratos, "longcode" to "$tipo $barreira $simbolo", "payout" to round(stake * 95 / chance) / 100,
                    "start_time" to (sessao.epocas[simbolo] ?: System.currentTimeMillis() / 1000), "buy_price" to stake))
            }
        }
    }
}
