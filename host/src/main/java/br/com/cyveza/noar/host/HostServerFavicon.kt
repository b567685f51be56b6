/*
 * Answers a request with the bundled SVG icon, read from the classpath.
 */
package br.com.cyveza.noar.host

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Serve o ícone (/web/favicon.svg) como SVG. */
internal suspend fun ApplicationCall.hostServerFavicon() {
	// The resource is read on every request, and a missing file throws here.
	val svg = HostServer::class.java.getResource("/web/favicon.svg")!!.readBytes().decodeToString()
	respondText(svg, ContentType.Image.SVG)
}
