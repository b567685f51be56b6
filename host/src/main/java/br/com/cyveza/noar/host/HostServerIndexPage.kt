/*
 * Answers a request with the bundled HTML page, read from the classpath and decoded as UTF-8.
 */
package br.com.cyveza.noar.host

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Serve a página principal (/web/index.html) como HTML. */
internal suspend fun ApplicationCall.hostServerIndexPage() {
	// The !! throws if the page is absent from the resources.
	val html = HostServer::class.java.getResource("/web/index.html")!!.readBytes().decodeToString()
	respondText(html, ContentType.Text.Html)
}
