/*
 * Adapts the server's tablet session method to the suspend-function shape a WebSocket route
 * expects.
 */
package br.com.cyveza.noar.host

import io.ktor.server.websocket.DefaultWebSocketServerSession

/** WebSocket route handler of [HostServer.start]: runs [HostServer.tabletSession]. */
internal class HostServerTabletSocketHandler(private val server: HostServer) :
    suspend (DefaultWebSocketServerSession) -> Unit {
    /**
     * The route's session lasts as long as this call.
     */
    override suspend fun invoke(ws: DefaultWebSocketServerSession) = server.tabletSession(ws)
}
