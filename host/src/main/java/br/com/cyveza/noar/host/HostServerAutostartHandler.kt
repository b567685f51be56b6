/*
 * Runs the autostart toggle for one request: it reads an AutostartReq body, then checks in order
 * for an unreadable body (400), autostart not available (409) and a failed switch (500). Only when
 * all pass does it save startWithComputer, log the new state and answer 204.
 */
package br.com.cyveza.noar.host

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route

/** Toggles start-with-the-computer; answers 409 when autostart is not available on this host. */
internal class HostServerAutostartHandler(
    private val route: Route,
    private val server: HostServer,
) : suspend (ApplicationCall) -> Unit {
    override suspend fun invoke(call: ApplicationCall) {
        // Any failure to read or parse the body becomes null here, so a malformed or missing body
        // gets 400 rather than an exception.
        val req = runCatching { call.receive<HostServer.AutostartReq>() }.getOrNull()
        when {
            req == null -> call.respond(HttpStatusCode.BadRequest)
            !server.runtime.autostart.available -> call.respond(HttpStatusCode.Conflict)
            !server.runtime.autostart.set(req.enabled) -> call.respond(HttpStatusCode.InternalServerError)
            else -> {
                // The setting is saved only after set returned true, so the stored preference
                // never claims a state the switch refused.
                server.updateSettings { it.copy(startWithComputer = req.enabled) }
                server.log.info("Iniciar com o computador: " + (if (req.enabled) "ligado" else "desligado"))
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}
