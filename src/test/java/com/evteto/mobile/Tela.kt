/*
 * Test helpers for a Compose scene under Robolectric: esperar polls a condition for up to 20
 * seconds, while Tela renders frames between polls and finds nodes and taps them by their
 * semantics text.
 */
package com.evteto.mobile

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.*
import org.robolectric.Shadows.shadowOf

fun esperar(passo: () -> Unit = { Thread.sleep(10) }, condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 20_000
    // check throws once 20 seconds pass; passo runs between polls.
    while (!condicao()) check(System.currentTimeMillis() < fim).also { passo() }
}

class Tela(val activity: MainActivity) {
    private val cena get() = activity.scene!!
    private fun SemanticsNode.todos(): List<SemanticsNode> = listOf(this) + children.flatMap { it.todos() }

    /**
     * Nodes keyed by their joined text; nodes with equal text collapse to the last one, and
     * textless nodes share the empty key.
     */
    fun textos() = cena.semanticsOwners.flatMap { it.rootSemanticsNode.todos() }
        .associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() }

    fun quadro() {
        // Runs pending main-looper tasks before drawing, so state changes are composed into the
        // frame.
        shadowOf(Looper.getMainLooper()).idle()
        cena.render(System.nanoTime())
        Thread.sleep(20)
    }

    fun esperar(condicao: () -> Boolean) = esperar(::quadro, condicao)

    fun no(texto: String): SemanticsNode {
        esperar { textos().keys.any { texto in it } }
        return textos().entries.first { texto in it.key }.value
    }

    fun tocar(ponto: Offset) {
        cena.sendPointerEvent(PointerEventType.Press, ponto)
        cena.sendPointerEvent(PointerEventType.Release, ponto)
    }

    // By semantics: once a tap has closed a dialog, the scene takes no more taps.
    fun tocar(texto: String) = no(texto).config[SemanticsActions.OnClick].action!!()
}
