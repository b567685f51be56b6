package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.Message
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope

/** Reads the first frame of a tablet session and returns it when it is a [Message.Hello]. */
internal class HostServerTabletHelloHandler(
    private val ws: DefaultWebSocketServerSession,
    private val server: HostServer,
) : suspend (CoroutineScope) -> Message.Hello? {
    override suspend fun invoke(scope: CoroutineScope): Message.Hello? {
        // Suspends until the first frame arrives; a binary or control frame yields null, and a
        // closed channel throws instead.
        val first = ws.incoming.receive() as? Frame.Text ?: return null
        // Any decoded message other than Hello also yields null.
        return server.decode(first.readText()) as? Message.Hello
    }
}
