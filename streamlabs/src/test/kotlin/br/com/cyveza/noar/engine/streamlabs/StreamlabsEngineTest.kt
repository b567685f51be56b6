package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import br.com.cyveza.noar.stubs.StreamlabsStandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StreamlabsEngineTest {

    private val main = EngineRef("main", "Main")
    private val intro = EngineRef("intro", "Intro")
    private val camera = EngineRef("cam", "Camera")

    /** Runs [block] on an engine started against [sl], then stops both. */
    private fun on(sl: StreamlabsStandIn, token: String? = null, pollMs: Long = 60_000, block: suspend (StreamlabsEngine) -> Unit) = runBlocking {
        // A single 50 ms backoff step keeps reconnects quick, and the 60 s default poll keeps
        // polling out of every test except the fader one, which passes 50 ms.
        val e = StreamlabsEngine(
            settings = { StreamlabsSettings(port = sl.port, token = token) },
            backoffMs = listOf(50), requestTimeoutMs = 2_000, pollMs = pollMs, connectTimeoutMs = 1_000,
        )
        try {
            withTimeout(15_000) { e.start(); block(e) }
        } finally {
            e.stop(); sl.close()
        }
    }

    /**
     * Waits for the first status in state s; status has a current value, so this returns at once
     * if the engine is already there.
     */
    private suspend fun StreamlabsEngine.await(s: EngineState) = withTimeout(5_000) { status.first { it.state == s } }

    /** Runs [cmd], waits for [batches] published batches and checks they lead to the engine's state. */
    private suspend fun StreamlabsEngine.run(cmd: Command, batches: Int): List<StatePatch> = coroutineScope {
        val before = snapshot()
        // UNDISPATCHED starts collecting before execute runs, so batches published during the
        // command are not missed; take counts batches, each a list of patches, which are then
        // flattened.
        val got = async(start = CoroutineStart.UNDISPATCHED) { events.take(batches).toList().flatten() }
        assertEquals(CommandResult.Ok, execute(cmd))
        val patches = withTimeout(5_000) { got.await() }
        // The comparison drops the elapsed clocks, which move between the two snapshots.
        assertEquals(before.apply(patches).noClock(), snapshot().noClock())
        patches
    }

    private fun StudioState.noClock() = copy(stream = stream.copy(elapsedMs = 0), record = record.copy(elapsedMs = 0))

    /**
     * Any patch that is neither a Stream patch nor a Record patch throws a cast error here.
     */
    private fun List<StatePatch>.phases() = map { (it as? StatePatch.Stream)?.output?.phase ?: (it as StatePatch.Record).output.phase }

    @Test
    fun `connects and reads scenes, nesting, items, audio and program`() = on(StreamlabsStandIn()) { e ->
        e.await(EngineState.READY)
        val s = e.snapshot()
        assertEquals(listOf(main, intro, EngineRef("brb", "BRB")), s.scenes.map { it.ref })
        // Only intro is nested; in the item list below it stands in Main as item 3.
        assertEquals(listOf(false, true, false), s.scenes.map { it.nested })
        // The vertical node (4) is left out.
        assertEquals(listOf("1" to camera, "2" to camera, "3" to intro), s.scenes[0].items.map { it.itemId to it.source })
        assertEquals(main, s.program)
        assertEquals(
            listOf(
                AudioChannel(EngineRef("mic", "Mic"), AudioKind.MIC, 1f, false),
                AudioChannel(EngineRef("desktop", "Desktop Audio"), AudioKind.DESKTOP, 0.8f, false),
                AudioChannel(EngineRef("music", "Music"), AudioKind.MEDIA, 0.5f, true),
            ),
            s.audio,
        )
        assertEquals(OutputPhase.OFF, s.stream.phase)
        // Outside studio mode the program scene can be read.
        assertTrue(e.capabilities.value.programObservable)
    }

    @Test
    fun `dualOutput follows the vertical item`() {
        val sl = StreamlabsStandIn()
        on(sl) { e ->
            e.await(EngineState.READY)
            // Item 4 in Main is the vertical node, so removing it must turn the capability off.
            assertTrue(e.capabilities.value.dualOutput)
            sl.removeItem("main", "4")
            withTimeout(5_000) { e.capabilities.first { !it.dualOutput } }
        }
    }

    @Test
    fun `each command comes back as its patches`() = on(StreamlabsStandIn()) { e ->
        e.await(EngineState.READY)
        // Each command yields exactly these patches; the number passed to run is how many batches
        // to wait for.
        assertEquals(listOf(StatePatch.Program(intro)), e.run(Command.SetProgramScene(intro), 1))

        val s = e.snapshot()
        val mic = s.audio.first { it.ref.id == "mic" }
        val music = s.audio.first { it.ref.id == "music" }
        // A volume change alters only the channel's position, and unmuting alters only its muted
        // flag.
        assertEquals(listOf(StatePatch.Audio(mic.copy(position = 0.25f))), e.run(Command.SetVolume(mic.ref, 0.25f), 1))
        assertEquals(listOf(StatePatch.Audio(music.copy(muted = false))), e.run(Command.SetMute(music.ref, false), 1))
        // Camera stands twice in Main (and once more on the vertical display): every node is hidden.
        assertEquals(
            listOf(StatePatch.ItemVisible(main, "1", false), StatePatch.ItemVisible(main, "2", false)),
            e.run(Command.SetItemVisible(main, camera, false), 2),
        )

        // Each start or stop publishes two batches: the transitional phase, then the settled one.
        assertEquals(listOf(OutputPhase.STARTING, OutputPhase.ON), e.run(Command.StartStream, 2).phases())
        assertEquals(listOf(OutputPhase.STOPPING, OutputPhase.OFF), e.run(Command.StopStream, 2).phases())
        assertEquals(listOf(OutputPhase.STARTING, OutputPhase.ON), e.run(Command.StartRecord, 2).phases())
        assertEquals(listOf(OutputPhase.STOPPING, OutputPhase.OFF), e.run(Command.StopRecord, 2).phases())
    }

    @Test
    fun `studio mode hides the program and refuses what Streamlabs can't do`() = on(StreamlabsStandIn(studioMode = true)) { e ->
        e.await(EngineState.READY)
        // In studio mode the program is unknown, so it reads null and can't be set.
        assertNull(e.snapshot().program)
        assertFalse(e.capabilities.value.programObservable)
        assertEquals(CommandResult.Failed("PROGRAM_UNKNOWN"), e.execute(Command.SetProgramScene(intro)))
        assertEquals(CommandResult.Failed("NO_PREVIEW"), e.execute(Command.SetPreviewScene(intro)))
        assertEquals(CommandResult.Failed("UNSUPPORTED"), e.execute(Command.PauseRecord))

        // Leaving studio mode makes the program scene, main, known again, and it arrives in the
        // same batch.
        assertEquals(listOf(StatePatch.StudioMode(false), StatePatch.Program(main)), e.run(Command.SetStudioMode(false), 1))
        withTimeout(5_000) { e.capabilities.first { it.programObservable } }
    }

    @Test
    fun `a token-protected program needs the right token`() = on(StreamlabsStandIn(token = "s3cret")) { e ->
        e.await(EngineState.NEEDS_CREDENTIALS)
        // A wrong password leaves the engine waiting for credentials; the right one brings it to
        // READY, with scenes read, before execute returns.
        assertEquals(CommandResult.Failed("WRONG_PASSWORD"), e.execute(Command.SetEnginePassword("nope")))
        assertEquals(EngineState.NEEDS_CREDENTIALS, e.status.value.state)
        assertEquals(CommandResult.Ok, e.execute(Command.SetEnginePassword("s3cret")))
        assertEquals(EngineState.READY, e.status.value.state)
        assertEquals(3, e.snapshot().scenes.size)
    }

    @Test
    fun `a fader moved in the program reaches the state through polling`() {
        val sl = StreamlabsStandIn()
        on(sl, pollMs = 50) { e ->
            e.await(EngineState.READY)
            sl.moveFader("desktop", 0.3)
            withTimeout(5_000) { while (e.snapshot().audio.first { it.ref.id == "desktop" }.position != 0.3f) delay(20) }
        }
    }

    @Test
    fun `a stopped engine started again reconnects`() = on(StreamlabsStandIn()) { e ->
        e.await(EngineState.READY)
        // Calling stop and then start on the same engine must connect again.
        e.stop()
        e.start()
        e.await(EngineState.READY)
    }

    @Test
    fun `the program stopping gives OFFLINE`() {
        val sl = StreamlabsStandIn()
        on(sl) { e ->
            e.await(EngineState.READY)
            sl.close()
            e.await(EngineState.OFFLINE)
        }
    }
}
