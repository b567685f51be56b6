/*
 * Ends a WebSocket session by sending a Rejected message with reason NOT_PAIRED as a JSON text
 * frame, then closing with a policy-violation code.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.RejectReason
import br.com.cyveza.noar.protocol.noArJson
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope

internal class HostServerRevokedCloser(private val ws: DefaultWebSocketServerSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed send is swallowed, so close still runs.
        runCatching { ws.send(Frame.Text(noArJson.encodeToString(Message.serializer(), Message.Rejected(RejectReason.NOT_PAIRED)))) }
        ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "revoked"))
    }
}
