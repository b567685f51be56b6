package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StatePatch.Preview
import br.com.cyveza.noar.protocol.StatePatch.Program
import br.com.cyveza.noar.protocol.StatePatch.Transitioning
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.TransitionInfo
import br.com.cyveza.noar.protocol.apply
import br.com.cyveza.noar.stubs.ObsStandIn
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ObsEngineTest {

    /** Runs [block] against an engine joined to a fresh stand-in on a free loopback port. */
    private fun obs(
        password: String? = null,
        accepted: (String) -> Unit = {},
        block: suspend (ObsStandIn, ObsEngine, Int) -> Unit,
    ) = runBlocking {
        val obs = ObsStandIn(password)
        val port = obs.start()
        val e = ObsEngine({ ObsSettings(port = port) }, onPasswordAccepted = accepted, backoffMs = listOf(100))
        try {
            // start runs inside the timeout too, so a hang while connecting fails the test instead
            // of blocking it.
            withTimeout(20_000) { e.start(); block(obs, e, port) }
        } finally {
            e.stop()
            obs.stop()
        }
    }

    /**
     * Suspends until the status flow shows the wanted state, for at most 5 s.
     */
    private suspend fun ObsEngine.awaitState(state: EngineState) = withTimeout(5_000) { status.first { it.state == state } }

    /** Runs [cmd], gathers the patches until [until] holds for them and checks they lead to the snapshot. */
    private suspend fun ObsEngine.patches(cmd: Command, until: (List<StatePatch>) -> Boolean): List<StatePatch> = coroutineScope {
        val before = snapshot()
        val got = mutableListOf<StatePatch>()
        // Started undispatched, so the collector is already subscribed to events before execute
        // runs; otherwise the first patches could be emitted before anyone is listening.
        val done = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { events.first { got += it; until(got) } } }
        assertEquals(CommandResult.Ok, execute(cmd))
        done.await()
        // Elapsed times are zeroed on both sides, since the output clocks move between the two
        // snapshots.
        assertEquals(before.apply(got).noClock(), snapshot().noClock())
        got
    }

    private fun StudioState.noClock() = copy(stream = stream.copy(elapsedMs = 0), record = record.copy(elapsedMs = 0))

    private fun List<StatePatch>.outputs() = map {
        when (it) {
            is StatePatch.Stream -> it.output.phase to it.output.paused
            is StatePatch.Record -> it.output.phase to it.output.paused
            else -> error("not an output patch: $it")
        }
    }

    @Test
    fun `connects, reaches READY and reads the studio as OBS holds it`() = obs { obs, e, _ ->
        e.awaitState(EngineState.READY)
        val s = e.snapshot()
        // The stand-in lists scenes bottom first, as OBS does; the engine shows them top first.
        assertEquals(obs.scenes.map { EngineRef(it.uuid, it.name) }, s.scenes.map { it.ref })
        // Only the third scene is marked as nested.
        assertEquals(listOf(false, false, true), s.scenes.map { it.nested })
        assertEquals(
            obs.scenes.map { sc -> sc.items.map { Triple(it.id.toString(), it.source, it.enabled) } },
            s.scenes.map { sc -> sc.items.map { Triple(it.itemId, it.source.name, it.visible) } },
        )
        assertEquals(obs.inputs.map { EngineRef(it.uuid, it.name) }, s.audio.map { it.ref })
        assertEquals(listOf(AudioKind.MIC, AudioKind.DESKTOP, AudioKind.MEDIA), s.audio.map { it.kind })
        // Multipliers 1, 0.512 and 0.216 sit at the cube roots 1, 0.8 and 0.6.
        listOf(1f, 0.8f, 0.6f).zip(s.audio) { want, ch -> assertEquals(want, ch.position, 1e-4f) }
        // Program is the first scene and preview the second, with studio mode on.
        assertEquals(s.scenes[0].ref, s.program)
        assertTrue(s.studioMode)
        assertEquals(s.scenes[1].ref, s.preview)
        assertEquals(TransitionInfo("Fade", 300), s.transition)
        assertEquals(OutputState() to OutputState(), s.stream to s.record)
        assertEquals("stand-in", e.info.value.version)
        assertTrue(e.capabilities.value.previewBus)
    }

    @Test
    fun `each command comes back as its patches`() = obs { obs, e, _ ->
        e.awaitState(EngineState.READY)
        val s = e.snapshot()
        // The three scenes in the order shown: main, screen and overlay.
        val (main, screen, overlay) = s.scenes.map { it.ref }
        assertEquals(screen, s.preview)

        // A program change in studio mode is framed by Transitioning(true) and
        // Transitioning(false).
        assertEquals(listOf(Transitioning(true), Program(overlay), Transitioning(false)),
            e.patches(Command.SetProgramScene(overlay)) { Program(overlay) in it })
        assertEquals(listOf(Preview(main)), e.patches(Command.SetPreviewScene(main)) { it.isNotEmpty() })
        // Transition swaps the two scenes: the preview main goes to program, and the old program
        // overlay becomes the preview.
        assertEquals(listOf(Transitioning(true), Program(main), Transitioning(false), Preview(overlay)),
            e.patches(Command.Transition()) { Preview(overlay) in it })
        // The cut swaps the scenes too, and leaves the fade in place, on OBS and in the engine.
        assertEquals(listOf(Transitioning(true), Program(overlay), Transitioning(false), Preview(main)),
            e.patches(Command.Transition(cut = true)) { Preview(main) in it })
        assertEquals("Fade", obs.transition.name)
        assertEquals(TransitionInfo("Fade", 300), e.snapshot().transition)

        // Leaving studio mode drops the preview and reports the program again. SetPreviewScene
        // fails with NO_PREVIEW until studio mode is back, and then the preview returns as
        // overlay.
        assertEquals(listOf(StatePatch.StudioMode(false), Program(overlay)), e.patches(Command.SetStudioMode(false)) { it.isNotEmpty() })
        assertNull(e.snapshot().preview)
        assertEquals(CommandResult.Failed("NO_PREVIEW"), e.execute(Command.SetPreviewScene(main)))
        assertEquals(listOf(StatePatch.StudioMode(true), Preview(overlay)), e.patches(Command.SetStudioMode(true)) { it.isNotEmpty() })

        val mic = s.audio[0]
        // A position of 0.5 is stored in OBS as the multiplier 0.5³ = 0.125.
        assertEquals(listOf(StatePatch.Audio(mic.copy(position = 0.5f))), e.patches(Command.SetVolume(mic.ref, 0.5f)) { it.isNotEmpty() })
        assertEquals(0.125, obs.inputs[0].volumeMul, 1e-6)
        // The mute patch carries the whole channel, keeping the 0.5 position set just before.
        assertEquals(listOf(StatePatch.Audio(mic.copy(position = 0.5f, muted = true))),
            e.patches(Command.SetMute(mic.ref, true)) { it.isNotEmpty() })

        // The command names the item's source, while the patch reports the item by its id within
        // scene main.
        val item = s.scenes[0].items[1]
        assertEquals(listOf(StatePatch.ItemVisible(main, item.itemId, false)),
            e.patches(Command.SetItemVisible(main, item.source, false)) { it.isNotEmpty() })
        assertEquals(false, obs.scenes[0].items[1].enabled)

        // Start and stop each give two output patches, a transitional phase and then the final
        // one. Pause and resume change only the paused flag, and the phase stays ON.
        val on = OutputPhase.ON to false
        assertEquals(listOf(OutputPhase.STARTING to false, on), e.patches(Command.StartStream) { it.size == 2 }.outputs())
        assertEquals(listOf(OutputPhase.STOPPING to false, OutputPhase.OFF to false), e.patches(Command.StopStream) { it.size == 2 }.outputs())
        assertEquals(listOf(OutputPhase.STARTING to false, on), e.patches(Command.StartRecord) { it.size == 2 }.outputs())
        assertEquals(listOf(OutputPhase.ON to true), e.patches(Command.PauseRecord) { it.isNotEmpty() }.outputs())
        assertEquals(listOf(on), e.patches(Command.ResumeRecord) { it.isNotEmpty() }.outputs())
        assertEquals(listOf(OutputPhase.STOPPING to false, OutputPhase.OFF to false), e.patches(Command.StopRecord) { it.size == 2 }.outputs())

        // An unknown scene fails with SCENE_NOT_FOUND and carries the name it was given.
        assertEquals(CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to "Nope")),
            e.execute(Command.SetProgramScene(EngineRef("no-such-uuid", "Nope"))))
    }

    @Test
    fun `a password is asked for, refused when wrong and handed on when right`() {
        // Holds the first password passed to onPasswordAccepted; any later complete call leaves it
        // unchanged.
        val accepted = CompletableDeferred<String>()
        obs(password = "s3cret", accepted = { accepted.complete(it) }) { _, e, _ ->
            e.awaitState(EngineState.NEEDS_CREDENTIALS)
            // A wrong password fails and leaves the engine waiting for credentials. The right one
            // brings it to READY before execute returns.
            assertEquals(CommandResult.Failed("WRONG_PASSWORD"), e.execute(Command.SetEnginePassword("wrong")))
            assertEquals(EngineState.NEEDS_CREDENTIALS, e.status.value.state)
            assertEquals(CommandResult.Ok, e.execute(Command.SetEnginePassword("s3cret")))
            assertEquals(EngineState.READY, e.status.value.state)
            // The first password handed on is the right one; it comes right after READY.
            assertEquals("s3cret", withTimeout(5_000) { accepted.await() })
        }
    }

    @Test
    fun `the engine goes OFFLINE when OBS stops and reconnects when it is back`() = obs { obs, e, port ->
        e.awaitState(EngineState.READY)
        obs.stop()
        e.awaitState(EngineState.OFFLINE)
        obs.start(port)
        e.awaitState(EngineState.READY)
        assertEquals(CommandResult.Ok, e.execute(Command.SetStudioMode(false)))
    }

    @Test
    fun `meters arrive while collected and follow the mute`() = obs { obs, e, _ ->
        e.awaitState(EngineState.READY)
        val desktop = e.snapshot().audio[1]
        // Mutes the second input first, so that its levels can be checked as all zero.
        assertEquals(CommandResult.Ok, e.execute(Command.SetMute(desktop.ref, true)))
        val levels = withTimeout(5_000) { e.meters.first() }
        assertEquals(obs.inputs.map { it.uuid }, levels.map { it.key })
        assertEquals(2, levels[0].rms.size)
        assertTrue(levels[0].rms.all { it > 0f } && levels[0].peak.all { it > 0f })
        assertTrue(levels[1].rms.all { it == 0f } && levels[1].peak.all { it == 0f })
    }

    @Test
    fun `screenshot returns the scene as a JPEG of the asked size`() = obs { _, e, _ ->
        e.awaitState(EngineState.READY)
        // Asks for a 64×36 image; the bytes must begin with the JPEG start-of-image marker and
        // decode to that size.
        val jpeg = e.screenshot(e.snapshot().scenes[0].ref, 64, 36)!!
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val img = ImageIO.read(ByteArrayInputStream(jpeg))
        assertEquals(64 to 36, img.width to img.height)
    }

    @Test
    fun `telemetry emits stats, with congestion only while streaming`() = obs { _, e, _ ->
        e.awaitState(EngineState.READY)
        // While idle the stats show 30 fps and no congestion; once the stream has started,
        // congestion is reported as 0.0.
        val idle = withTimeout(5_000) { e.telemetry.first() }
        assertEquals(30.0, idle.fps)
        assertTrue(idle.renderTotal >= 0 && idle.memory > 0)
        assertNull(idle.congestion)
        assertEquals(CommandResult.Ok, e.execute(Command.StartStream))
        assertEquals(0.0, withTimeout(5_000) { e.telemetry.first() }.congestion)
    }
}
