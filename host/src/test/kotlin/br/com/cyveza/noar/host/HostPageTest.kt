/*
 * Calls HostServer.routes inside Ktor's test host. A Setup interceptor overwrites the caller's
 * address from a header, so one test can act both as this machine and as a remote caller. It
 * checks that local-only routes refuse remote callers. It also checks that the autostart route
 * writes through a LinuxXdgBackend into a temporary folder and saves startWithComputer in the
 * settings. Finally, simulate answers 400 when the server was given no simulated engine.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.fake.FakeEngine
import br.com.cyveza.noar.protocol.EngineKind
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.plugins.mutableOriginConnectionPoint
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Local routes through the server test host, where the caller's address can be faked. */
class HostPageTest {
    /**
     * One temporary folder holds both the settings files and the autostart entries.
     */
    private val dir = Files.createTempDirectory("noar-page")
    private val storage = Storage(dir)
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * The store always gets an engine, but HostServer's own engine is fake, which is null by
     * default. That null is why simulate fails at the end.
     */
    private fun server(runtime: HostRuntime, fake: FakeEngine? = null) =
        HostServer(StudioStore(fake ?: FakeEngine(EngineKind.OBS), storage, scope), Pairing(), storage, fake, scope, runtime)

    @Test
    fun `local routes refuse other machines and apply autostart through its backend`() = testApplication {
        val backend = LinuxXdgBackend(dir.resolve("autostart"))
        val host = server(HostRuntime(autostart = Autostart("/opt/noar/bin/NoAr", backend)))
        application {
            // The test host always reports "localhost"; this header stands for a caller elsewhere.
            intercept(ApplicationCallPipeline.Setup) {
                // Setup runs before routing, so the local-only check already sees the replaced
                // address. Without the header the test host's own address stays.
                call.request.headers["X-Test-Peer"]?.let { call.mutableOriginConnectionPoint.remoteAddress = it }
            }
            host.routes(this)
        }
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/state") { header("X-Test-Peer", "192.0.2.7") }.status)
        assertEquals(HttpStatusCode.Forbidden, client.post("/api/pair-code") { header("X-Test-Peer", "192.0.2.7") }.status)
        // The same route without the header comes from the test host itself and is served.
        assertEquals(HttpStatusCode.OK, client.get("/api/state").status)

        val on = client.post("/api/autostart") { contentType(ContentType.Application.Json); setBody("""{"enabled":true}""") }
        assertEquals(HttpStatusCode.NoContent, on.status)
        // Autostart is checked in two places: the backend for the executable path, and storage for
        // the saved setting.
        assertTrue(backend.isEnabled("/opt/noar/bin/NoAr"))
        assertTrue(storage.loadSettings().startWithComputer)
        val off = client.post("/api/autostart") { contentType(ContentType.Application.Json); setBody("""{"enabled":false}""") }
        assertEquals(HttpStatusCode.NoContent, off.status)
        assertEquals(false, storage.loadSettings().startWithComputer)

        val sim = client.post("/api/simulate") { contentType(ContentType.Application.Json); setBody("""{"action":"NEW_SCENE"}""") }
        // The store has an engine, but simulate depends on the server's own engine, which is null
        // here.
        assertEquals(HttpStatusCode.BadRequest, sim.status) // no simulated engine handed to this server
    }
}
