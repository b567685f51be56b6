/*
 * Tests the simulated engine against its own event stream. For every command, the patches
 * published on events, applied to the snapshot taken before, must give the snapshot taken after,
 * with recording and streaming clocks ignored. Other tests cover the password, engine-switch and
 * scene simulations, the language switch, which renames but keeps ids, the thumbnails for every
 * scene, and the meters.
 */
package br.com.cyveza.noar.engine.fake

import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Each test builds its own FakeEngine, so no state passes from one test to the next.
 */
class FakeEngineTest {

    /** Runs [cmd], waits for [batches] published batches and checks they lead to the engine's state. */
    private suspend fun FakeEngine.run(cmd: Command, batches: Int): List<StatePatch> = coroutineScope {
        val before = snapshot()
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // collecting before execute runs and cannot miss a batch that execute publishes.
        val got = async(start = CoroutineStart.UNDISPATCHED) { events.take(batches).toList().flatten() }
        assertEquals(CommandResult.Ok, execute(cmd))
        // A batch that never arrives fails the test after five seconds instead of hanging it.
        val patches = withTimeout(5_000) { got.await() }
        // elapsedMs moves on its own and is not carried by patches, so both clocks are zeroed
        // before comparing.
        assertEquals(before.apply(patches).noClock(), snapshot().noClock())
        patches
    }

    private fun StudioState.noClock() = copy(stream = stream.copy(elapsedMs = 0), record = record.copy(elapsedMs = 0))

    private fun ref(s: StudioState, id: String): EngineRef = s.scenes.first { it.ref.id == id }.ref

    @Test
    fun `each command reaches the state as its patches say`() = runBlocking {
        val e = FakeEngine(EngineKind.OBS, language = "en")
        val s = e.snapshot()
        val ana = ref(s, FakeData.CLOSE_ANA.id)
        val bruno = ref(s, FakeData.CLOSE_BRUNO.id)

        // The first two commands each publish a single batch holding exactly one patch.
        assertEquals(listOf(StatePatch.Program(ana)), e.run(Command.SetProgramScene(ana), 1))
        assertEquals(listOf(StatePatch.Preview(bruno)), e.run(Command.SetPreviewScene(bruno), 1))
        // A transition publishes two batches. Afterwards program and preview have swapped, ana and
        // bruno trade places, and the engine is no longer transitioning.
        e.run(Command.Transition(), 2)
        assertEquals(bruno, e.snapshot().program)
        assertEquals(ana, e.snapshot().preview)
        assertFalse(e.snapshot().transitioning)
        // A cut takes one batch. ana was in preview, so it goes to program.
        e.run(Command.Transition(cut = true), 1)
        assertEquals(ana, e.snapshot().program)

        val mic = s.audio.first()
        // The requested volume of 1.5 comes back as position 1, so out-of-range volumes are
        // clamped.
        val vol = e.run(Command.SetVolume(mic.ref, 1.5f), 1).single() as StatePatch.Audio
        assertEquals(1f, vol.channel.position)
        e.run(Command.SetMute(mic.ref, true), 1)
        assertTrue(e.snapshot().channel(mic.ref)!!.muted)

        // The nested scene is used so that hiding an item is checked on a scene that holds items.
        val overlays = s.scenes.first { it.nested }
        val logo = overlays.items.first { it.visible }
        e.run(Command.SetItemVisible(overlays.ref, logo.source, false), 1)
        assertFalse(e.snapshot().scene(overlays.ref)!!.items.first { it.itemId == logo.itemId }.visible)

        // Starting publishes STARTING then ON, and stopping publishes STOPPING then OFF, each as
        // its own batch.
        val stream = e.run(Command.StartStream, 2).map { (it as StatePatch.Stream).output.phase }
        assertEquals(listOf(OutputPhase.STARTING, OutputPhase.ON), stream)
        assertEquals(listOf(OutputPhase.STOPPING, OutputPhase.OFF), e.run(Command.StopStream, 2).map { (it as StatePatch.Stream).output.phase })

        // Start and stop each take two batches, while pause and resume each take one.
        e.run(Command.StartRecord, 2)
        assertTrue(e.snapshot().record.active)
        e.run(Command.PauseRecord, 1)
        assertTrue(e.snapshot().record.paused)
        e.run(Command.ResumeRecord, 1)
        assertFalse(e.snapshot().record.paused)
        e.run(Command.StopRecord, 2)
        assertEquals(OutputPhase.OFF, e.snapshot().record.phase)

        // This is called directly, not through run, because a failed command publishes nothing to
        // wait for.
        val missing = e.execute(Command.SetProgramScene(EngineRef("nope", "Nope")))
        assertEquals(CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to "Nope")), missing)
    }

    @Test
    fun `password, engine switch and scene simulations`() = runBlocking {
        // The password given to the constructor is the one SetEnginePassword must match once the
        // simulation asks for credentials.
        val e = FakeEngine(EngineKind.OBS, password = "secret", language = "en")
        e.simulate(FakeEngine.Simulation.NEEDS_PASSWORD)
        assertEquals(EngineState.NEEDS_CREDENTIALS, e.status.value.state)
        // While credentials are needed, ordinary commands fail with ENGINE_NOT_READY.
        assertEquals(CommandResult.Failed("ENGINE_NOT_READY"), e.execute(Command.StartStream))
        assertEquals(CommandResult.Failed("WRONG_PASSWORD"), e.execute(Command.SetEnginePassword("guess")))
        assertEquals(CommandResult.Ok, e.execute(Command.SetEnginePassword("secret")))
        assertEquals(EngineState.READY, e.status.value.state)

        assertTrue(e.capabilities.value.thumbnails)
        // After the switch the engine reports Streamlabs, still simulated, with neither thumbnails
        // nor a preview bus, so Transition fails with NO_PREVIEW.
        e.simulate(FakeEngine.Simulation.SWITCH_ENGINE)
        assertEquals(EngineKind.STREAMLABS, e.info.value.kind)
        assertTrue(e.info.value.simulated)
        assertFalse(e.capabilities.value.thumbnails)
        assertFalse(e.capabilities.value.previewBus)
        assertEquals(CommandResult.Failed("NO_PREVIEW"), e.execute(Command.Transition()))

        val before = e.snapshot().scenes.size
        // The new scene is appended at the end, with numbered id 1 and its English name.
        e.simulate(FakeEngine.Simulation.NEW_SCENE)
        val added = e.snapshot().scenes.last()
        assertEquals(before + 1, e.snapshot().scenes.size)
        assertEquals(FakeData.newSceneId(1), added.ref.id)
        assertEquals("New scene 1", added.ref.name)

        e.simulate(FakeEngine.Simulation.RENAME_SCENE)
        assertEquals("Break (pause)", e.snapshot().scenes.first { it.ref.id == FakeData.BREAK.id }.ref.name)
    }

    @Test
    fun `setLanguage renames the snapshot and keeps its ids`() = runBlocking {
        val e = FakeEngine(EngineKind.OBS, language = "en")
        val en = e.snapshot()
        // "pt-BR" is cut down to pt and returns true because the language changed. Setting pt
        // again returns false, and so does the unsupported "xx".
        assertTrue(e.setLanguage("pt-BR"))
        assertFalse(e.setLanguage("pt"))
        assertFalse(e.setLanguage("xx"))
        val pt = e.snapshot()
        assertEquals("pt", e.language)
        // Ids stay the same across languages while names change, so references held by clients
        // still resolve.
        assertEquals(en.scenes.map { it.ref.id }, pt.scenes.map { it.ref.id })
        assertEquals("Câmera geral", pt.scene(en.program)!!.ref.name)
        assertNotEquals(en.audio.map { it.ref.name }, pt.audio.map { it.ref.name })
        assertEquals("Cena nova 1", FakeData.newSceneName(1, DemoLang.PT))
    }

    @Test
    fun `screenshot is a JPEG of the asked size and meters flow while ready`() = runBlocking {
        val e = FakeEngine(EngineKind.OBS, language = "en")
        for (scene in e.snapshot().scenes) {
            // Every scene, whatever its Look, must decode back to exactly 320×180.
            val jpeg = assertNotNull(e.screenshot(scene.ref, 320, 180))
            val img = ImageIO.read(ByteArrayInputStream(jpeg))
            assertEquals(320 to 180, img.width to img.height)
        }
        // An unknown scene gives null rather than an image.
        assertEquals(null, e.screenshot(EngineRef("nope", "Nope"), 320, 180))

        // The first meters reading has one entry per audio channel, in snapshot order, and at
        // least one positive RMS value.
        val levels = withTimeout(2_000) { e.meters.first() }
        assertEquals(e.snapshot().audio.map { it.ref.key }, levels.map { it.key })
        assertTrue(levels.any { l -> l.rms.any { it > 0f } })
    }
}
