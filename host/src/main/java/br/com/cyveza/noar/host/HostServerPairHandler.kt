package br.com.cyveza.noar.host

import io.ktor.server.routing.RoutingContext

/** POST route handler of [HostServer.start]: hands the call to [HostServer.pair]. */
internal class HostServerPairHandler(private val server: HostServer) :
    suspend (RoutingContext) -> Unit {
    /**
     * Only unwraps the RoutingContext; the pairing behaviour lives entirely in HostServer.pair.
     */
    override suspend fun invoke(context: RoutingContext) = server.pair(context.call)
}
