/*
 * Adapts a plain call handler into a routing handler that runs only for callers that
 * server.isLocal accepts; everyone else gets 403.
 */
package br.com.cyveza.noar.host

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Localhost-only guard: non-local callers get 403, local ones reach the wrapped body. */
internal class HostServerLocalOnlyHandler(
    private val server: HostServer,
    private val body: suspend (ApplicationCall) -> Unit,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        if (!server.isLocal(context.call)) {
            // The return stops body from running after the 403 has been sent.
            context.call.respond(HttpStatusCode.Forbidden); return
        }
        body(context.call)
    }
}
