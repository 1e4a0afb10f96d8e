/* The host's part of the start: stand-ins up, MainActivity run for -Dsegundos, its screen to target/tela.png. */
package com.evteto.mobile

import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        System.setProperty("evteto.api", ServidorApi().abrir().url)
        System.setProperty("evteto.atualizacao", SiteAtualizacao.url)
        val tela = Tela(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val fim = System.currentTimeMillis() + Integer.getInteger("segundos", 10) * 1000
        while (System.currentTimeMillis() < fim) tela.quadro()
        File("target/tela.png").writeBytes(tela.activity.scene!!.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
}
