/*
 * Runs the host's local server. Plain HTTP serves /info and /pair, a WebSocket at /ws carries each
 * tablet session, and page routes are answered only when the caller is on this machine. Pairing
 * exchanges a one-time code for a token and keeps only a key derived from it. A tablet session
 * then proves possession of the token by answering a fresh nonce, is welcomed, and is attached to
 * the StudioStore, which receives the tablet's commands and pushes state back. Outgoing frames go
 * through each WsTablet's queues and are drained by a writer coroutine. Settings are shared by
 * every route and changed only through updateSettings, which also saves them.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.engine.fake.FakeEngine
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.PairError
import br.com.cyveza.noar.protocol.PairRequest
import br.com.cyveza.noar.protocol.PairResponse
import br.com.cyveza.noar.protocol.PairingCrypto
import br.com.cyveza.noar.protocol.RejectReason
import br.com.cyveza.noar.protocol.Codes
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.noArJson
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory

/**
 * O servidor local do host: `/info` e `/pair` por HTTP e a sessão dos tablets por WebSocket em `/ws`.
 * As configurações vêm de [storage]; [engine] é o motor simulado, quando é ele que roda.
 */
class HostServer(
    val store: StudioStore,
    private val pairing: Pairing,
    private val storage: Storage,
    val engine: FakeEngine?,
    private val scope: CoroutineScope,
    val runtime: HostRuntime,
) {
    val log = LoggerFactory.getLogger("HostServer")

    @Volatile
    var settings: HostSettings = storage.loadSettings()
        private set

    /** Muda e salva as configurações. */
    @Synchronized
    fun updateSettings(change: (HostSettings) -> HostSettings) {
        // The read, change and save happen under the lock, so updates from pairing, revoking and
        // lastSeen running at the same time never overwrite one another, and the file is saved in
        // the same order.
        settings = change(settings)
        storage.saveSettings(settings)
    }

    /**
     * JSON request bodies for the page's API routes.
     */
    @Serializable data class SimReq(val action: String)
    @Serializable data class EngineReq(val engine: PreferredEngine?)
    @Serializable data class AutostartReq(val enabled: Boolean)

    /** Estado do host para a página local. */
    @Serializable
    data class PageState(
        val hostId: String,
        val hostName: String,
        val version: String,
        val port: Int,
        val engine: EngineInfo,
        val status: EngineStatus,
        val preferredEngine: PreferredEngine,
        val restartNeeded: Boolean,
        val engineForced: Boolean,
        val tablets: List<PageTablet>,
        val connected: List<String>,
        val pairCode: String?,
        val pairCodeExpiresAt: Long?,
        val autostartAvailable: Boolean,
        val autostartEnabled: Boolean,
        val firewall: FirewallState,
        val firewallCommand: String?,
        val dataDir: String?,
        val logDir: String?,
    )

    /** Um tablet pareado como a página o mostra (sem a chave). */
    @Serializable data class PageTablet(val deviceId: String, val deviceName: String, val pairedAt: Long, val lastSeen: Long)
    @Serializable data class RevokeReq(val deviceId: String)

    /** Abre a porta [HostSettings.port] em todas as interfaces. */
    fun start(): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = settings.port, host = "0.0.0.0") { routes(this) }.start(wait = false)

    /** Os plugins e as rotas: as do tablet e, só para esta máquina, as da página. */
    internal fun routes(app: Application) {
        // WebSockets and JSON negotiation with noArJson are installed before routing, so REST
        // bodies use the same format as the socket messages.
        app.install(WebSockets)
        app.install(ContentNegotiation) { json(noArJson) }
        // The first three routes are open to any address. Everything wrapped in local is refused
        // for callers on other machines.
        app.routing {
            get("/info", HostServerInfoHandler(this@HostServer))
            post("/pair", HostServerPairHandler(this@HostServer))
            webSocket("/ws", handler = HostServerTabletSocketHandler(this@HostServer))

            get("/", local { it.hostServerIndexPage() })
            get("/favicon.svg", local { it.hostServerFavicon() })
            get("/api/state", local { it.respond(pageState()) })
            // A new code replaces any previous one, and the page reads it back through /api/state.
            post("/api/pair-code", local {
                pairing.newCode()
                it.respond(HttpStatusCode.NoContent)
            })
            post("/api/revoke", local { revoke(it) })
            post("/api/engine", local { it.hostServerPreferredEngine(this@HostServer) })
            post("/api/autostart", local(HostServerAutostartHandler(this, this@HostServer)))
            post("/api/simulate", local { it.hostServerSimulate(this@HostServer) })
        }
    }

    /**
     * Wraps a route body in HostServerLocalOnlyHandler, which is what makes a route answer only
     * callers on this machine.
     */
    private fun local(body: suspend (ApplicationCall) -> Unit) = HostServerLocalOnlyHandler(this, body)

    /**
     * Settings are read once, so every field of the page state comes from the same version.
     */
    private fun pageState(): PageState {
        val s = settings
        val code = pairing.code.value
        return PageState(
            hostId = s.hostId,
            hostName = s.hostName,
            version = HOST_VERSION,
            port = s.port,
            engine = store.info.value,
            status = store.status.value,
            preferredEngine = s.preferredEngine,
            restartNeeded = runtime.startedKind?.let { started ->
                EngineChooser.restartNeeded(s.preferredEngine, runtime.startedPreference, started) {
                    // The lambda gives what AUTO would choose now: the detector's pick, or the
                    // started kind when no detector exists. With no engine started, restartNeeded
                    // is false.
                    runtime.detector?.let { EngineChooser.fromPreference(PreferredEngine.AUTO, it) } ?: started
                }
            } ?: false,
            engineForced = runtime.engineForced,
            tablets = s.tablets.map { PageTablet(it.deviceId, it.deviceName, it.pairedAt, it.lastSeen) },
            connected = store.connected.value,
            pairCode = code?.value,
            pairCodeExpiresAt = code?.expiresAt,
            autostartAvailable = runtime.autostart.available,
            autostartEnabled = runtime.autostart.isEnabled(),
            firewall = runtime.firewall.state,
            firewallCommand = runtime.firewall.command,
            dataDir = runtime.dataDir?.toString(),
            logDir = runtime.logDir?.toString(),
        )
    }

    /** Tira o tablet das configurações e fecha as sessões abertas dele. */
    private suspend fun revoke(call: ApplicationCall) {
        // A body that is missing or malformed answers 400 and changes nothing.
        val id = runCatching { call.receive<RevokeReq>().deviceId }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest)
        // Once removed, the device is no longer in tablets, so a later hello fails the proof check
        // and is rejected as NOT_PAIRED.
        updateSettings { s -> s.copy(tablets = s.tablets.filter { it.deviceId != id }) }
        // Only WsTablet sessions can be closed here. Closing suspends, so each close is launched
        // on scope.
        store.disconnectDevice(id) { session -> (session as? WsTablet)?.let { scope.launch(block = HostServerRevokedCloser(it.ws)) } }
        log.info("Pareamento revogado: $id")
        call.respond(HttpStatusCode.NoContent)
    }

    /** Se quem chama está nesta máquina. */
    fun isLocal(call: ApplicationCall): Boolean =
        runCatching { InetAddress.getByName(call.request.origin.remoteAddress).isLoopbackAddress }.getOrDefault(false)

    /**
     * Text that is not a valid Message becomes null, and the session loop ignores it.
     */
    fun decode(text: String): Message? =
        runCatching { noArJson.decodeFromString(Message.serializer(), text) }.getOrNull()

    /** Troca um código de pareamento por um token do dispositivo. */
    suspend fun pair(call: ApplicationCall) {
        // A body that cannot be read answers 400 before any code is used up.
        val req = runCatching { call.receive<PairRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest)
        // Only OK consumes the code, so each code pairs at most one device.
        when (pairing.redeem(req.code)) {
            Pairing.Redeem.INVALID -> return call.respond(HttpStatusCode.Forbidden, PairError(Codes.PAIR_CODE_INVALID))
            Pairing.Redeem.EXPIRED -> return call.respond(HttpStatusCode.Gone, PairError(Codes.PAIR_CODE_EXPIRED))
            Pairing.Redeem.OK -> {}
        }
        // The token is sent back only in this response. Settings keep just the key that tokenKey
        // derives from it.
        val token = PairingCrypto.newToken()
        val tablet = PairedTablet(
            deviceId = req.deviceId,
            deviceName = req.deviceName,
            key = PairingCrypto.encodeKey(PairingCrypto.tokenKey(token)),
            pairedAt = System.currentTimeMillis(),
        )
        // Pairing the same deviceId again replaces its entry, so the old key stops verifying.
        updateSettings { s -> s.copy(tablets = s.tablets.filter { it.deviceId != req.deviceId } + tablet) }
        log.info("Tablet pareado: ${req.deviceName}")
        // Reads settings after the update, so the reply carries the current host id and name.
        call.respond(PairResponse(settings.hostId, settings.hostName, token))
    }

    /** Uma sessão de tablet: desafio, hello com a prova, welcome e então as mensagens até o socket fechar. */
    suspend fun tabletSession(ws: DefaultWebSocketServerSession) {
        // The proof in the hello is checked against this nonce, which is new for each session.
        val nonce = PairingCrypto.newNonce()
        ws.send(Frame.Text(encode(Message.Challenge(nonce))))
        // If no usable hello arrives, the socket is closed without a Rejected message.
        val hello = HostServerTabletHelloHandler(ws, this)(ws) ?: return ws.close()
        // Only protocol version 1 is accepted.
        if (hello.protocolVersion != 1) return reject(ws, RejectReason.VERSION)
        val paired = settings.tablets.firstOrNull { it.deviceId == hello.deviceId }
        // An unknown device, a key that cannot be decoded or a verify that throws all count as not
        // proven.
        val proven = paired != null &&
            runCatching { PairingCrypto.verify(PairingCrypto.decodeKey(paired.key), nonce, hello.proof) }.getOrDefault(false)
        if (!proven) return reject(ws, RejectReason.NOT_PAIRED)

        val now = System.currentTimeMillis()
        updateSettings { s -> s.copy(tablets = s.tablets.map { if (it.deviceId == hello.deviceId) it.copy(lastSeen = now) else it }) }
        // The hello's locale sets the simulated engine's language, and SetLocale can change it
        // later.
        store.setSimulatedLanguage(hello.locale)
        val tablet = WsTablet(ws, hello.deviceId, hello.deviceName)
        // The writer runs in the socket's own scope and starts before anything is queued, so it
        // drains out and meters for the life of the connection.
        val writer = ws.launch { HostServerTabletWriter(ws, tablet)(this) }
        // The welcome is queued before attach, so it is the first frame in out before the store
        // can reach this session.
        tablet.send(store.welcome(settings.hostId, settings.hostName, HOST_VERSION))
        store.attach(tablet)
        log.info("Tablet conectado: ${hello.deviceName}")
        try {
            // The loop ends when the socket closes. Binary frames and text that cannot be decoded
            // give null and fall through to the else branch.
            for (frame in ws.incoming) {
                when (val msg = (frame as? Frame.Text)?.let { decode(it.readText()) }) {
                    is Message.CommandMsg -> when (val r = store.execute(msg.command)) {
                        // Every command gets a reply with its id: an Ack, or an Error with the
                        // code and params.
                        CommandResult.Ok -> tablet.send(Message.Ack(msg.id))
                        is CommandResult.Failed -> tablet.send(Message.Error(msg.id, r.code, r.params))
                    }
                    is Message.UpdateConfig -> store.updateConfig(msg.config)
                    is Message.Subscribe -> store.subscribe(tablet, Subscription(msg.meters, msg.thumbnailsFps))
                    is Message.Ping -> tablet.send(Message.Pong(msg.t))
                    is Message.SetLocale -> store.setSimulatedLanguage(msg.locale)
                    else -> {}
                }
            }
        } finally {
            // This runs on a normal close, on an error and on cancellation alike. Detaching first
            // stops the store from queuing frames that the cancelled writer would never send.
            store.detach(tablet)
            writer.cancel()
            log.info("Tablet desconectado: ${hello.deviceName}")
        }
    }

    /**
     * The reason is sent as a Rejected message first, then repeated in the close frame with the
     * VIOLATED_POLICY code.
     */
    private suspend fun reject(ws: DefaultWebSocketServerSession, reason: RejectReason) {
        ws.send(Frame.Text(encode(Message.Rejected(reason))))
        ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, reason.name))
    }

    /**
     * Uses the same noArJson and Message serializer as decode.
     */
    private fun encode(msg: Message): String = noArJson.encodeToString(Message.serializer(), msg)

    /**
     * A [TabletSession] de um socket: os quadros esperam em [out] e os medidores em [meters] (só o
     * último conta) até [HostServerTabletWriter] enviá-los. Uma fila [out] cheia é fechada, e o
     * escritor fecha o socket como lento.
     */
    inner class WsTablet(
        val ws: DefaultWebSocketServerSession,
        override val deviceId: String,
        override val deviceName: String,
    ) : TabletSession {
        // Holds up to OUT_QUEUE frames. A tablet that falls that far behind has its queue closed
        // by offer.
        val out = Channel<Frame>(OUT_QUEUE)
        // CONFLATED keeps only the newest reading, so meters never fill a queue and a stale
        // reading is replaced instead of sent.
        val meters = Channel<Message.Meters>(Channel.CONFLATED)

        override fun send(msg: Message) = offer(Frame.Text(encode(msg)))

        override fun sendBinary(bytes: ByteArray) = offer(Frame.Binary(true, bytes))

        // A meter reading never closes out, unlike send and sendBinary.
        override fun sendMeters(msg: Message.Meters) {
            meters.trySend(msg)
        }

        private fun offer(frame: Frame) {
            // trySend fails when the queue is full or already closed. Closing it on the first
            // failure drops that frame and every later one, which ends the session through the
            // writer.
            if (out.trySend(frame).isFailure) out.close()
        }
    }

    companion object {
        /**
         * The capacity of each session's out queue, counted in frames.
         */
        private const val OUT_QUEUE = 256

        /** Os endereços IPv4 desta máquina na rede (sem loopback). */
        fun lanAddresses(): List<String> =
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .filter { it is Inet4Address && !it.isLoopbackAddress }
                .map { it.hostAddress }
    }
}
