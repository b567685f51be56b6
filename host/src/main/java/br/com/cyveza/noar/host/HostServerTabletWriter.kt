/*
 * Merges two per-tablet channels into one outgoing socket stream, passing queued frames through
 * and encoding meter messages as JSON text. The loop runs until either channel is closed, then
 * closes the socket with a retry-later code.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.noArJson
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.selects.select

/** Forwards a tablet's queued frames and meter updates to its socket; closes the socket once a queue is closed. */
internal class HostServerTabletWriter(
    private val ws: DefaultWebSocketServerSession,
    private val tablet: HostServer.WsTablet,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            while (true) {
                // When both channels have a value ready, select picks the clause listed first.
                val frame = select<Frame> {
                    tablet.out.onReceive { it }
                    tablet.meters.onReceive { Frame.Text(noArJson.encodeToString(Message.serializer(), it)) }
                }
                ws.outgoing.send(frame)
            }
        } catch (e: ClosedReceiveChannelException) {
            // A receive from a closed channel is the loop's only normal exit.
            ws.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "slow"))
        }
    }
}
