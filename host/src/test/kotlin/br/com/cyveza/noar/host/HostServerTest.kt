/*
 * End-to-end tests of the host server over real HTTP and WebSocket on a free loopback port, with a
 * FakeEngine behind a StudioStore. The fields build everything in order: the chosen port is saved
 * into settings, then the store is started, then the server. After each test, close stops the
 * server and cancels the shared scope. Helpers cover pairing through POST /pair and reading the
 * page state. A Tablet class answers the connection challenge and queues every frame it receives,
 * so a test can wait for the next frame of a given type.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.fake.FakeEngine
import br.com.cyveza.noar.protocol.Codes
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.HostInfo
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.PairError
import br.com.cyveza.noar.protocol.PairRequest
import br.com.cyveza.noar.protocol.PairResponse
import br.com.cyveza.noar.protocol.PairingCrypto
import br.com.cyveza.noar.protocol.RejectReason
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.noArJson
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.test.fail

class HostServerTest {
    private val dir = Files.createTempDirectory("noar-host")
    /**
     * A free port is found by binding port 0 and releasing it; the next line saves it into the
     * settings so the server listens there.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val storage = Storage(dir).also { it.saveSettings(it.loadSettings().copy(port = port)) }
    /**
     * Mutable clock that Pairing reads, so a test can move time past a code's expiry without
     * waiting.
     */
    private var clock = System.currentTimeMillis()
    private val pairing = Pairing(now = { clock })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val fake = FakeEngine(EngineKind.OBS, language = "en")
    private val store = StudioStore(fake, storage, scope)
    private val server = HostServer(store, pairing, storage, fake, scope, HostRuntime(startedKind = EngineKind.OBS))
    /**
     * The store is started, blocking, before the server starts; http keeps the running server so
     * that close can stop it.
     */
    private val http = run {
        runBlocking { store.start() }
        server.start()
    }
    private val client = OkHttpClient()
    private val base = "http://127.0.0.1:$port"

    @AfterTest
    fun close() {
        // Stops the server with no grace period, then cancels the scope the store and server run
        // in.
        http.stop(0, 500)
        scope.cancel()
    }

    private fun post(path: String, body: String): Response =
        client.newCall(Request.Builder().url(base + path).post(body.toRequestBody("application/json".toMediaType())).build()).execute()

    private fun get(path: String): String = client.newCall(Request.Builder().url(base + path).build()).execute().body.string()

    /**
     * Decodes GET /api/state into the server's own PageState type.
     */
    private fun state() = noArJson.decodeFromString(HostServer.PageState.serializer(), get("/api/state"))

    private fun pair(code: String, device: String = "tab-1"): Response =
        post("/pair", noArJson.encodeToString(PairRequest.serializer(), PairRequest(code, device, "Tablet $device")))

    /**
     * Makes a fresh code, pairs the device with it and returns the token from the response; a
     * later hello proves it holds this token.
     */
    private fun pairedToken(device: String = "tab-1"): String {
        pairing.newCode()
        val r = pair(pairing.code.value!!.value, device)
        return noArJson.decodeFromString(PairResponse.serializer(), r.body.string()).token
    }

    /** A tablet socket: text frames decoded as messages, binary frames kept as bytes. */
    private inner class Tablet {
        /**
         * Every frame lands here in arrival order: decoded Messages, raw ByteArrays, and the
         * string "closed" once the server begins closing.
         */
        val frames = LinkedBlockingQueue<Any>()
        val ws: WebSocket = client.newWebSocket(Request.Builder().url("ws://127.0.0.1:$port/ws").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(noArJson.decodeFromString(Message.serializer(), text)) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { frames.add("closed") }
        })

        fun send(msg: Message) = ws.send(noArJson.encodeToString(Message.serializer(), msg))

        /**
         * Takes frames until one is a T that matches, dropping the rest, and fails once 5 s have
         * passed in total; T is reified so the is-check works at run time.
         */
        inline fun <reified T> next(match: (T) -> Boolean = { true }): T {
            val end = System.currentTimeMillis() + 5_000
            while (true) {
                val f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: fail("no ${T::class.simpleName}")
                if (f is T && match(f)) return f
            }
        }

        /**
         * Waits for the server's Challenge and answers with a proof built from the token's key and
         * that nonce. A null token is replaced by "wrong", which gives a proof the server must
         * refuse.
         */
        fun hello(token: String?, device: String = "tab-1", version: Int = 1) {
            val nonce = next<Message.Challenge>().nonce
            val proof = PairingCrypto.proof(PairingCrypto.tokenKey(token ?: "wrong"), nonce)
            send(Message.Hello(version, device, "Tablet", proof, "en"))
        }
    }

    @Test
    fun `info answers with the host identity`() {
        val info = noArJson.decodeFromString(HostInfo.serializer(), client.newCall(Request.Builder().url("$base/info").build()).execute().body.string())
        assertEquals(HostInfo(server.settings.hostId, server.settings.hostName, EngineKind.OBS, 1), info)
    }

    @Test
    fun `a pairing code is used once, unknown and expired codes are refused`() {
        pairing.newCode()
        val code = pairing.code.value!!.value
        // A successful pair stores the key derived from the returned token, not the token itself,
        // and clears the current code.
        val ok = pair(code)
        assertEquals(200, ok.code)
        val token = noArJson.decodeFromString(PairResponse.serializer(), ok.body.string()).token
        val stored = storage.loadSettings().tablets.single()
        assertEquals(PairingCrypto.encodeKey(PairingCrypto.tokenKey(token)), stored.key)
        assertEquals(null, pairing.code.value)

        // Reusing the consumed code is refused as invalid, not as expired.
        val again = pair(code)
        assertTrue(again.code in 400..499)
        assertEquals(PairError(Codes.PAIR_CODE_INVALID), noArJson.decodeFromString(PairError.serializer(), again.body.string()))

        pairing.newCode()
        // Moving the clock 121 s ahead makes the fresh code expired, so the refusal names expiry.
        clock += 121_000
        val late = pair(pairing.code.value!!.value)
        assertTrue(late.code in 400..499)
        assertEquals(PairError(Codes.PAIR_CODE_EXPIRED), noArJson.decodeFromString(PairError.serializer(), late.body.string()))
    }

    @Test
    fun `only a paired tablet with protocol 1 gets in`() {
        val token = pairedToken()
        // Three refusals: a proof made from the wrong token, the right token under another device
        // id, and the right token with protocol version 2. The first two both report NOT_PAIRED.
        Tablet().apply { hello(null) }.next<Message.Rejected>().let { assertEquals(RejectReason.NOT_PAIRED, it.reason) }
        Tablet().apply { hello(token, device = "stranger") }.next<Message.Rejected>().let { assertEquals(RejectReason.NOT_PAIRED, it.reason) }
        Tablet().apply { hello(token, version = 2) }.next<Message.Rejected>().let { assertEquals(RejectReason.VERSION, it.reason) }

        // The accepted hello gets a Welcome with the host id, the current scenes and the curated
        // config, and lastSeen is recorded for the tablet.
        val welcome = Tablet().apply { hello(token) }.next<Message.Welcome>()
        assertEquals(server.settings.hostId, welcome.hostId)
        assertTrue(welcome.state.scenes.isNotEmpty() && welcome.config.mesa.isNotEmpty())
        assertTrue(storage.loadSettings().tablets.single().lastSeen > 0)
    }

    @Test
    fun `a connected tablet drives the engine and gets what it subscribes to`() {
        val tablet = Tablet().apply { hello(pairedToken()) }
        val welcome = tablet.next<Message.Welcome>()
        val ana = welcome.state.scenes.first { it.ref.name == "Close Ana" }.ref

        // The Ack echoes the command's id, and the state change arrives on its own as a Patch. A
        // scene that does not exist gets an Error with SCENE_NOT_FOUND instead.
        tablet.send(Message.CommandMsg(1, Command.SetProgramScene(ana)))
        assertEquals(1, tablet.next<Message.Ack>().id)
        tablet.next<Message.Patch> { StatePatch.Program(ana) in it.patches }
        tablet.send(Message.CommandMsg(2, Command.SetProgramScene(EngineRef("x", "Nowhere"))))
        assertEquals(Codes.SCENE_NOT_FOUND, tablet.next<Message.Error>().code)

        // Hiding every MESA entry comes back as ConfigChanged, and the new config is saved under
        // OBS with simulated=true.
        val hidden = welcome.config.copy(mesa = welcome.config.mesa.map { it.copy(visible = false) })
        tablet.send(Message.UpdateConfig(hidden))
        assertEquals(hidden.mesa, tablet.next<Message.ConfigChanged>().config.mesa)
        assertEquals(hidden.mesa, storage.loadConfig(EngineKind.OBS, true)!!.mesa)

        // Subscribing turns on meters and thumbnails at 2 fps; thumbnails arrive as binary frames
        // whose first byte is 1.
        tablet.send(Message.Subscribe(meters = true, thumbnailsFps = 2))
        assertTrue(tablet.next<Message.Meters>().levels.isNotEmpty())
        assertEquals(1.toByte(), tablet.next<ByteArray>()[0])

        // A new scene simulated in the engine reaches the tablet as a Notice.
        runBlocking { fake.simulate(FakeEngine.Simulation.NEW_SCENE) }
        assertEquals(Codes.NOTICE_NEW_SCENE, tablet.next<Message.Notice>().code)

        // The Ping value comes back unchanged in the Pong.
        tablet.send(Message.Ping(42))
        assertEquals(42, tablet.next<Message.Pong>().t)
    }

    @Test
    fun `the page pairs, revokes, saves the preference and drives the simulation`() {
        // The page and its icon are served at / and /favicon.svg.
        assertTrue("<html" in get("/") && "<svg" in get("/favicon.svg"))
        // POST /api/pair-code makes a code that the page state exposes, so the whole pairing runs
        // through the page API.
        assertEquals(204, post("/api/pair-code", "").code)
        val code = state().pairCode!!
        val token = noArJson.decodeFromString(PairResponse.serializer(), pair(code).body.string()).token
        val tablet = Tablet().apply { hello(token) }
        tablet.next<Message.Welcome>()
        assertEquals(listOf("tab-1"), state().tablets.map { it.deviceId })

        // Revoking a connected tablet rejects it as NOT_PAIRED, closes its socket and removes it
        // from the settings.
        assertEquals(204, post("/api/revoke", """{"deviceId":"tab-1"}""").code)
        assertEquals(RejectReason.NOT_PAIRED, tablet.next<Message.Rejected>().reason)
        tablet.next<String> { it == "closed" }
        assertEquals(emptyList(), storage.loadSettings().tablets)

        assertFalse(state().restartNeeded)
        // Saving a preference other than the running kind flags a restart; an unknown engine name
        // is answered with 400.
        assertEquals(204, post("/api/engine", """{"engine":"STREAMLABS"}""").code)
        assertEquals(PreferredEngine.STREAMLABS, storage.loadSettings().preferredEngine)
        assertTrue(state().restartNeeded)
        assertEquals(400, post("/api/engine", """{"engine":"VMIX"}""").code)

        // Autostart answers 409 here. SWITCH_ENGINE changes the running kind to STREAMLABS, and an
        // unknown action gets 400.
        assertEquals(409, post("/api/autostart", """{"enabled":true}""").code)
        assertEquals(204, post("/api/simulate", """{"action":"SWITCH_ENGINE"}""").code)
        assertEquals(EngineKind.STREAMLABS, state().engine.kind)
        assertEquals(400, post("/api/simulate", """{"action":"EXPLODE"}""").code)
    }
}
