/*
 * Builds the app's top-level Compose UI around a TradingEngine: a short tone for trade results, a
 * three-tab main screen, and the app version dialogs. MainScreen collects the engine's stop
 * message and the login-return flow as state. It shows an alert while a stop message is set and
 * composes only the selected tab, with ControlButtons fixed at the bottom. AvisosDeVersao is
 * composed with MainScreen. It decides once whether to show release notes, polls for updates, and
 * tracks download progress and errors in local state, while the engine's running flag gates the
 * update button.
 */
package com.evteto.mobile

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evteto.mobile.logic.TradingEngine
import com.evteto.mobile.ui.ConfigScreen
import com.evteto.mobile.ui.ControlButtons
import com.evteto.mobile.ui.LoginScreen
import com.evteto.mobile.ui.OperationsScreen
import com.evteto.mobile.ui.RetornoLogin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays a tone on the notification stream at volume 80: a 250 ms acknowledge tone for a win and a
 * 400 ms error tone for a loss. It does nothing when TradingEngine.sonsLigados is false, and any
 * exception is swallowed.
 */
fun tocarSom(ganhou: Boolean) {
    if (!TradingEngine.sonsLigados) return
    try {
        val tom = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        val padrao = if (ganhou) ToneGenerator.TONE_PROP_ACK
                     else ToneGenerator.TONE_SUP_ERROR
        tom.startTone(padrao, if (ganhou) 250 else 400)
        // A separate thread releases the generator after 600 ms, which outlasts the 400 ms tone,
        // so playback is not cut short and the caller is never blocked by the sleep.
        Thread { Thread.sleep(600); tom.release() }.start()
    } catch (e: Exception) { }
}

@Composable
fun MainScreen(engine: TradingEngine) {
    // Indexes 0, 1 and 2 match both the tab titles below and the branches of the when that picks
    // the screen.
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabs = listOf("Usuário", "Configuração", "Operações")
    val stopMsg by engine.stopMessage.collectAsState()

    // Ao voltar do login, mostra a aba de usuário.
    val retornoLogin by RetornoLogin.uri.collectAsState()
    // Keyed on the login-return value, so each new non-null value switches back to tab 0. A null
    // value leaves the current tab unchanged.
    LaunchedEffect(retornoLogin) {
        if (retornoLogin != null) selectedTabIndex = 0
    }

    // The dialog stays composed while stopMsg is non-null. Both tapping outside and OK go through
    // engine.limparAviso.
    if (stopMsg != null) {
        AlertDialog(
            onDismissRequest = { engine.limparAviso() },
            confirmButton = { Button(onClick = { engine.limparAviso() }) { Text("OK") } },
            title = { Text("⚠️ Aviso do Robô") },
            text = { Text(stopMsg ?: "") }
        )
    }

    // Composed before the Scaffold, so its dialogs can appear over any tab.
    AvisosDeVersao(engine)

    Scaffold(
        topBar = {
            TabRow(selectedTabIndex = selectedTabIndex) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        text = { Text(title) },
                        selected = selectedTabIndex == index,
                        onClick = { selectedTabIndex = index }
                    )
                }
            }
        },
        bottomBar = {
            ControlButtons(engine)
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // Only the selected screen is composed, so leaving a tab removes its composition.
            when (selectedTabIndex) {
                0 -> LoginScreen(engine)
                1 -> ConfigScreen(engine)
                2 -> OperationsScreen(engine)
            }
        }
    }
}

// Avisos sobre a versão do app: a mensagem "novidades" aparece SÓ na
// primeira abertura depois da atualização (e nunca para quem acabou de
// instalar), e a verificação de versão roda na entrada e a cada 6h.
// A atualização só pode ser iniciada com o robô PARADO. Erros na
// verificação automática são ignorados em silêncio.
@Composable
fun AvisosDeVersao(engine: TradingEngine) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("EvteToPrefs", Context.MODE_PRIVATE) }
    val versaoAtual = remember { Atualizacao.versaoInstalada(context).first }
    val botRodando by engine.botRodando.collectAsState()

    // Runs once per composition. It reads the last seen version, then overwrites it with the
    // current one, so release notes appear on at most one launch per version. A fresh install has
    // no seen version, no USER_TOKEN and no MERCADOS_SELECIONADOS, so it gets null. An upgrade
    // from a stored older version shows NOVIDADES for the current version, if there is an entry.
    val novidades = remember {
        val vistaAntes = prefs.getString("VERSAO_VISTA", null)
        val usuarioAntigo = vistaAntes != null ||
            prefs.contains("USER_TOKEN") || prefs.contains("MERCADOS_SELECIONADOS")
        prefs.edit().putString("VERSAO_VISTA", versaoAtual).apply()
        mutableStateOf(
            if (vistaAntes != versaoAtual && usuarioAntigo) Atualizacao.NOVIDADES[versaoAtual] else null
        )
    }

    LaunchedEffect(Unit) {
        delay(6_000) // espera 6 s antes da primeira verificação
        while (true) {
            try {
                // Only a non-null result replaces disponivel, so a check that finds nothing leaves
                // an already found update pending.
                Atualizacao.procurar(context)?.let { Atualizacao.disponivel.value = it }
            } catch (e: Exception) { /* sem aviso se a verificação automática falhar */ }
            // 6 × 60 × 60 × 1000 = 21,600,000 ms between checks.
            delay(6L * 60 * 60 * 1000)
        }
    }
    val nova by Atualizacao.disponivel.collectAsState()
    var baixando by remember { mutableStateOf<Int?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }

    novidades.value?.let { lista ->
        if (nova == null) {
            AlertDialog(
                onDismissRequest = { novidades.value = null },
                confirmButton = { Button(onClick = { novidades.value = null }) { Text("OK") } },
                title = { Text("📰 Novidades da versão $versaoAtual") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        lista.forEach {
                            Text("• $it", fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
                        }
                    }
                }
            )
        }
    }

    // Returns early when no update is pending, so the update dialog below is composed only with a
    // non-null info.
    val info = nova ?: return
    AlertDialog(
        onDismissRequest = { if (!info.obrigatoria && baixando == null) Atualizacao.disponivel.value = null },
        confirmButton = {
            Button(
                // Baixa e instala a nova versão; se falhar, guarda a mensagem de erro.
                onClick = {
                    erro = null
                    scope.launch {
                        try {
                            // The progress callback writes each percentage into baixando, which
                            // disables the button and hides Depois. On failure, baixando goes back
                            // to null so the button works again, and erro swaps the secondary
                            // button for the browser link.
                            Atualizacao.baixarEInstalar(context, info) { baixando = it }
                        } catch (e: Exception) {
                            baixando = null
                            erro = e.message
                        }
                    }
                },
                enabled = baixando == null && !botRodando
            ) { Text("Atualizar") }
        },
        dismissButton = {
            if (erro != null) {
                TextButton(onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Atualizacao.URL_SITE_ATUALIZACAO)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }) { Text("Baixar no navegador") }
            } else if (!info.obrigatoria && baixando == null) {
                // Clearing disponivel closes this dialog until the next periodic check finds an
                // update again.
                TextButton(onClick = { Atualizacao.disponivel.value = null }) { Text("Depois") }
            }
        },
        title = { Text("📲 Versão nova do EvteTo: ${info.versao}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (info.novidades.isNotEmpty()) {
                    Text("O que mudou:", fontWeight = FontWeight.Bold)
                    info.novidades.forEach {
                        Text("• $it", fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // Copied into a local val so the null check can smart-cast it. For example, 45
                // shows "Baixando... 45%" and a bar at 0.45.
                val pct = baixando
                // Branch order sets priority: download progress, then the error, then the
                // running-bot warning, then the default instructions.
                when {
                    pct != null -> {
                        Text("Baixando... $pct%")
                        LinearProgressIndicator(
                            progress = pct / 100f,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        )
                    }
                    erro != null -> Text("Não deu para atualizar: $erro.\nTente de novo ou baixe pelo site.")
                    botRodando -> Text("Pare o robô antes de atualizar.", fontWeight = FontWeight.Bold)
                    else -> Text("Suas configurações e o login continuam depois de atualizar. Quando abrir a tela do Android, toque em \"Atualizar\" (em alguns celulares, \"Instalar\").")
                }
            }
        }
    )
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = TradingEngine(applicationContext)
        RetornoLogin.uri.value = intent.data
        setContent { MaterialTheme(darkColorScheme()) { MainScreen(engine) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        RetornoLogin.uri.value = intent.data
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { startActivity(it) }
    }
}
