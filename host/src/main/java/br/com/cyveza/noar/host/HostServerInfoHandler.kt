/*
 * Builds the host description a client fetches, combining identity from the server's settings with
 * the engine kind currently held in its store.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.HostInfo
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET route handler of [HostServer.start]: answers with this host's [HostInfo]. */
internal class HostServerInfoHandler(private val server: HostServer) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // The engine kind is read from the store at each request, so every response reflects the
        // latest engine info.
        context.call.respond(
            HostInfo(
                id = server.settings.hostId,
                hostName = server.settings.hostName,
                engineKind = server.store.info.value.kind,
                protocolVersion = 1,
            ),
        )
    }
}
