package com.evteto.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evteto.mobile.logic.TradingEngine

// O login volta do navegador como evteto://login?acct1=...&token1=...
@Composable
fun LoginScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val conta by engine.conta.collectAsState()
    val saldo by engine.saldo.collectAsState()
    val retorno by RetornoLogin.uri.collectAsState()
    // Clearing the URI reruns the effect once with null, so the same token is applied only once.
    LaunchedEffect(retorno) {
        retorno?.getQueryParameter("token1")?.let { engine.entrar(it) }
        RetornoLogin.uri.value = null
    }

    Column(Modifier.padding(16.dp)) {
        // A local copy allows the smart cast, which the delegated state does not.
        val id = conta
        if (id == null) {
            Text("Entre para usar o robô.")
            // Opens the OAuth page in a browser; the redirect comes back through RetornoLogin.
            Button(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://oauth.deriv.com/oauth2/authorize?app_id=1089")))
            }) { Text("Entrar") }
        } else {
            Text("Conta: $id", fontWeight = FontWeight.Bold)
            Text(String.format("Saldo: %.2f %s", saldo, engine.moeda))
            Button(onClick = { engine.sair() }) { Text("Sair") }
        }
    }
}

@Composable
fun ConfigScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val botRodando by engine.botRodando.collectAsState()
    // The local state drives the checkboxes, and each change is also written through
    // engine.mercados into preferences.
    var mercados by remember { mutableStateOf(engine.mercados) }
    var sons by remember { mutableStateOf(TradingEngine.sonsLigados) }

    Column(Modifier.padding(16.dp)) {
        TradingEngine.MERCADOS.forEach { (simbolo, nome) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while running, because iniciar reads the market set only at start.
                Checkbox(checked = simbolo in mercados, enabled = !botRodando, onCheckedChange = {
                    mercados = if (it) mercados + simbolo else mercados - simbolo
                    engine.mercados = mercados
                })
                Text(nome)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sets the shared flag and the same SONS_LIGADOS key that a new engine reads at
            // construction.
            Switch(checked = sons, enabled = !botRodando, onCheckedChange = {
                sons = it
                TradingEngine.sonsLigados = it
                context.getSharedPreferences("EvteToPrefs", Context.MODE_PRIVATE).edit().putBoolean("SONS_LIGADOS", it).apply()
            })
            Text("Sons dos resultados")
        }
    }
}

@Composable
fun OperationsScreen(engine: TradingEngine) {
    val simbolos by engine.simbolos.collectAsState()
    val historico by engine.historico.collectAsState()

    Column(Modifier.padding(8.dp)) {
        // Summed over the current card snapshots, so the totals restart whenever iniciar rebuilds
        // the markets.
        Text(String.format("Lucro: %.2f   Vitórias: %d   Derrotas: %d", simbolos.sumOf { it.totalProfit },
            simbolos.sumOf { it.totalWins }, simbolos.sumOf { it.totalLosses }), fontWeight = FontWeight.Bold)
        simbolos.forEach {
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(8.dp)) {
                    Text(it.displayName, fontWeight = FontWeight.Bold)
                    // Before the first tick the digit is null and shows as "-".
                    Text(String.format("Tick: %s   Dígito: %s   Stake: %.2f", it.lastTick, it.lastDigit ?: "-", it.currentStake))
                    Text(it.statusCard)
                }
            }
        }
        LazyColumn {
            // Each row receives the whole history list and its own index.
            items(historico.size) { OperationsItemContent(historico, it, engine) }
        }
    }
}

@Composable
fun ControlButtons(engine: TradingEngine) {
    val botRodando by engine.botRodando.collectAsState()
    Button(onClick = { if (botRodando) engine.parar() else engine.iniciar() }, Modifier.fillMaxWidth().padding(16.dp)) {
        Text(if (botRodando) "Parar robô" else "Iniciar robô")
    }
}
