/*
 * Checks a JSON version file on the update site and, when it names a higher version code than the
 * installed package, downloads the APK and hands it to the platform PackageInstaller. procurar
 * reads the file from endereco, which a system property can redirect. baixarEInstalar resolves
 * Info.url against that same address. It then streams the response body into one install session,
 * reports percent progress along the way, and finally commits the session.
 */
package com.evteto.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Atualizacao {
    data class Info(val versao: String, val codigo: Long, val novidades: List<String>, val obrigatoria: Boolean, val url: String)

    val disponivel = MutableStateFlow<Info?>(null)
    val NOVIDADES = mapOf("1.0" to listOf("Robô de dígitos com simulação."))
    val URL_SITE_ATUALIZACAO: Uri = Uri.parse("https://evteto.com/app/")
    /**
     * The evteto.api-style property evteto.atualizacao, set by the tests, replaces the default
     * versao.json under the site address.
     */
    private val endereco get() = System.getProperty("evteto.atualizacao") ?: "${URL_SITE_ATUALIZACAO}versao.json"

    fun versaoInstalada(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, 0).let { it.versionName.orEmpty() to it.longVersionCode }

    suspend fun procurar(context: Context): Info? = withContext(Dispatchers.IO) {
        // Returns null unless the published code is above the installed longVersionCode: codigo 6
        // against an installed 5 gives the Info, while 5 against 5 gives null.
        Gson().fromJson(URL(endereco).readText(), Info::class.java).takeIf { it.codigo > versaoInstalada(context).second }
    }

    suspend fun baixarEInstalar(context: Context, info: Info, progresso: (Int) -> Unit) = withContext(Dispatchers.IO) {
        // A relative url such as app.apk resolves against the versao.json address, so it loads
        // from the same folder; an absolute url replaces it entirely.
        val conexao = URL(URL(endereco), info.url).openConnection() as HttpURLConnection
        if (conexao.responseCode != 200) throw IOException("o site respondeu ${conexao.responseCode}")
        val instalador = context.packageManager.packageInstaller
        val sessao = instalador.openSession(
            instalador.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        )
        sessao.openWrite("app.apk", 0, conexao.contentLengthLong).use { saida ->
            val buffer = ByteArray(65536)
            var lidos = 0L
            conexao.inputStream.use { entrada ->
                generateSequence { entrada.read(buffer).takeIf { it >= 0 } }.forEach {
                    saida.write(buffer, 0, it)
                    lidos += it
                    // Percent is the bytes read so far over the declared length, so 32768 of 65536
                    // bytes reports 50 and the last chunk reports 100.
                    progresso((lidos * 100 / conexao.contentLengthLong).toInt())
                }
            }
            // Flushes the written bytes into the session before the stream closes and the session
            // is committed.
            sessao.fsync(saida)
        }
        // Commit starts the install, and the installer reports its status through this
        // PendingIntent aimed at MainActivity.
        sessao.commit(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_MUTABLE).intentSender)
        sessao.close()
    }
}
