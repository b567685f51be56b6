/*
 * Checks StudioState.apply: one list holding every patch kind must set each field. The follow-up
 * patches show a side effect and whole-list replacement.
 */
package br.com.cyveza.noar.protocol

import kotlin.test.Test
import kotlin.test.assertEquals

class PatchTest {
    private val a = EngineRef("a", "A")
    private val b = EngineRef("b", "B")
    /**
     * Two channels, so the Audio patch can be seen to replace only the matching one.
     */
    private val mic = AudioChannel(EngineRef("m", "Mic"), AudioKind.MIC, 0.5f, false)
    private val other = AudioChannel(EngineRef("o", "Other"), AudioKind.DESKTOP, 0.2f, false)
    private val base = StudioState(
        scenes = listOf(Scene(a, items = listOf(SceneItem(b, "1", true), SceneItem(b, "2", true))), Scene(b)),
        audio = listOf(mic, other),
    )

    @Test
    fun `each patch kind changes its field`() {
        val on = OutputState(OutputPhase.ON, 1000)
        val info = TransitionInfo("Fade", 300)
        val s = base.apply(
            listOf(
                StatePatch.Program(a),
                StatePatch.StudioMode(true),
                StatePatch.Preview(b),
                StatePatch.Transition(info),
                StatePatch.Transitioning(true),
                StatePatch.Audio(mic.copy(ref = EngineRef("m", "Renamed"), muted = true)),
                StatePatch.ItemVisible(a, "2", false),
                StatePatch.Stream(on),
                StatePatch.Record(on.copy(paused = true)),
            ),
        )
        assertEquals(a, s.program)
        assertEquals(b, s.preview)
        assertEquals(true, s.studioMode)
        assertEquals(info, s.transition)
        assertEquals(true, s.transitioning)
        // The renamed mic took the old one's place while other stayed, so an Audio patch finds its
        // channel by id rather than by name.
        assertEquals(listOf(mic.copy(ref = EngineRef("m", "Renamed"), muted = true), other), s.audio)
        // Only item "2" of scene a was hidden.
        assertEquals(listOf(true, false), s.scenes[0].items.map { it.visible })
        assertEquals(on, s.stream)
        assertEquals(true, s.record.paused)

        // Turning studio mode off also clears the preview.
        val off = s.apply(StatePatch.StudioMode(false))
        assertEquals(null, off.preview)
        // AudioList and Scenes each replace their whole list.
        assertEquals(listOf(other), off.apply(StatePatch.AudioList(listOf(other))).audio)
        assertEquals(listOf(Scene(b)), off.apply(StatePatch.Scenes(listOf(Scene(b)))).scenes)
    }
}
