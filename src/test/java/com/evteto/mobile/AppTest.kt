/*
 * Robolectric tests that drive MainActivity and TradingEngine against a local WebSocket server and
 * update site. Each test instance starts a ServidorApi with 5 ms ticks and sets evteto.api and
 * evteto.atualizacao before any engine or update check reads them; @After stops the server.
 * SessaoGravada replaces the install-session shadow, so the bytes written during an install can be
 * compared with target/app.apk.
 */
package com.evteto.mobile

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import com.evteto.mobile.logic.TradingEngine
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.*

// Keeps what is written into an install session; Robolectric's drops it.
@Implements(PackageInstaller.Session::class)
class SessaoGravada : ShadowPackageInstaller.ShadowSession() {
    // The shadow stream is still created, but writes go to the shared gravado buffer; closing the
    // wrapper closes the shadow stream.
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = super.openWrite(name, offsetBytes, lengthBytes)
        .let { object : FilterOutputStream(gravado) { override fun close() = it.close() } }

    // The 404 case throws before any session opens, so only the first download lands here.
    companion object { val gravado = ByteArrayOutputStream() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessaoGravada::class])
class AppTest {
    private val api = ServidorApi(intervaloMs = 5).abrir()
    private val contexto = RuntimeEnvironment.getApplication()

    init {
        System.setProperty("evteto.api", api.url)
        System.setProperty("evteto.atualizacao", SiteAtualizacao.url)
    }

    @After
    fun fechar() = api.stop()

    /**
     * A retorno string becomes the launch intent's data, imitating the browser redirect.
     */
    private fun abrir(retorno: String? = null) = Tela(Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, retorno?.let(Uri::parse))).setup().get())

    @Test
    fun startsWithTabsAndWarnsWhenStartedWithoutLogin() {
        val tela = abrir()
        listOf("Usuário", "Configuração", "Operações", "Entrar").forEach { tela.no(it) }
        tela.tocar("Iniciar robô")
        tela.no("Entre na sua conta antes de iniciar o robô.")
        tela.tocar("OK")
        // The warning dialog title has to disappear after OK.
        tela.esperar { tela.textos().keys.none { "Aviso do Robô" in it } }
    }

    @Test
    fun logsInChoosesAMarketRunsTheRobotAndLogsOut() {
        val tela = abrir("evteto://login?acct1=VRTC1&token1=a1-teste")
        tela.no("Saldo: 10000.00 USD")
        tela.tocar("Configuração")
        // Taps 24 pixels left of the label, where the row's checkbox is.
        tela.tocar(tela.no("Volatility 25 Index").boundsInRoot.centerLeft - Offset(24f, 0f))
        // A new engine reads the stored market set back from preferences.
        assertEquals(setOf("R_25"), TradingEngine(tela.activity).mercados)
        tela.tocar("Iniciar robô")
        tela.tocar("Operações")
        tela.no("Dígito:")
        tela.no("VIRTUAL")
        tela.tocar("Parar robô")
        tela.no("Iniciar robô")
        tela.tocar("Usuário")
        tela.tocar("Sair")
        tela.no("Entrar")
    }

    @Test
    fun releaseNotesShowOnceAfterAnUpdate() {
        // An older seen version makes the notes appear on the first launch; the second launch must
        // show none.
        contexto.getSharedPreferences("EvteToPrefs", 0).edit().putString("VERSAO_VISTA", "0.9").commit()
        abrir().no("Novidades da versão 1.0")
        assertEquals(listOf<String>(), abrir().apply { no("Usuário") }.textos().keys.filter { "Novidades" in it })
    }

    @Test
    fun findsTheNewVersionAndInstallsItsApkOrSaysWhyNot() = runBlocking {
        val info = Atualizacao.procurar(contexto)!!
        assertEquals("1.1", info.versao)
        var progresso = 0
        Atualizacao.baixarEInstalar(contexto, info) { progresso = it }
        assertEquals(100, progresso)
        assertArrayEquals(File("target/app.apk").readBytes(), SessaoGravada.gravado.toByteArray())
        val erro = runCatching { Atualizacao.baixarEInstalar(contexto, info.copy(url = "falta.apk")) {} }.exceptionOrNull()
        assertEquals("o site respondeu 404", erro?.message)
    }

    @Test
    fun refusesBadTokenStartWithoutMarketAndStopsOnApiError() {
        val engine = TradingEngine(contexto)
        engine.entrar("senha")
        esperar { engine.stopMessage.value == "The token is invalid." }
        assertNull(contexto.getSharedPreferences("EvteToPrefs", 0).getString("USER_TOKEN", null))
        engine.entrar("a1-teste")
        esperar { engine.conta.value != null }
        engine.iniciar()
        assertEquals("Escolha ao menos um mercado na Configuração.", engine.stopMessage.value)
        // R_1 passes the non-empty check, but the server answers its tick request with an error,
        // which stops the robot.
        engine.mercados = setOf("R_1")
        engine.iniciar()
        esperar { !engine.botRodando.value }
        assertEquals("Unknown symbol R_1.", engine.stopMessage.value)
    }

    @Test
    fun simulatesThenTradesForRealByTheRulesAndKeepsTheHistory() {
        val engine = TradingEngine(contexto)
        engine.mercados = setOf("R_10")
        engine.entrar("a1-teste")
        esperar { engine.conta.value != null }
        engine.iniciar()
        esperar { engine.historico.value.count { !it.isVirtual } >= 4 }
        // Stopping the server has to surface as a lost connection and halt the robot.
        api.stop()
        esperar { engine.stopMessage.value?.startsWith("Conexão perdida") == true }
        assertFalse(engine.botRodando.value)

        val h = engine.historico.value.reversed()
        for (t in h) {
            // Each outcome has to match the last digit of its exit quote.
            assertEquals(t.toString(), t.tickSaida.last() in if (t.tipo == "DIGITOVER 4") "56789" else "01234", t.isWin)
            if (t.isVirtual || !t.isWin) assertEquals(if (t.isVirtual) 0.0 else -t.stake, t.resultado, 0.0)
        }
        // Real after two virtual losses; a real loss doubles and repeats, a real win goes back.
        h.windowed(3).forEach { (a, b, c) -> assertEquals(a.isVirtual && b.isVirtual && !a.isWin && !b.isWin, b.isVirtual && !c.isVirtual) }
        // After simulation the first real stake is 0.35; after a real win comes simulation, and
        // after a real loss the same contract at double the stake.
        h.zipWithNext { a, b ->
            if (a.isVirtual && !b.isVirtual) assertEquals(0.35, b.stake, 0.0)
            if (!a.isVirtual) assertTrue(if (a.isWin) b.isVirtual else !b.isVirtual && b.tipo == a.tipo && b.stake == Math.round(a.stake * 200) / 100.0)
        }
        // Balance equals the initial 10000 plus every result, and simulated trades add 0.
        assertEquals(10000 + h.sumOf { it.resultado }, engine.saldo.value, 1e-9)
        // A fresh engine reloads the same history from preferences.
        assertEquals(engine.historico.value, TradingEngine(contexto).historico.value)
    }
}
