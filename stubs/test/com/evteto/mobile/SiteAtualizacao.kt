/* Stand-in for the update site on 127.0.0.1: serves stubs/atualizacao/versao.json and target/app.apk. */
package com.evteto.mobile

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object SiteAtualizacao {
    private val arquivos = mapOf("/versao.json" to "stubs/atualizacao/versao.json", "/app.apk" to "target/app.apk")

    val url by lazy { HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { troca ->
            val bytes = arquivos[troca.requestURI.path]?.let { File(it).readBytes() }
            troca.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let(troca.responseBody::write)
            troca.close()
        }
        start()
        "http://127.0.0.1:${address.port}/versao.json"
    } }
}
