/*
 * Checks how Reconciler merges a saved EngineConfig with the live StudioState: the scene list
 * (mesa), the mixer and quick lists, deck button refs and the newcomer reports. It then checks the
 * filtered views built from a config, and how fillDeckWithScenes adds scene cuts to free deck
 * slots. One fixed state, with a nested scene and three audio channels, serves every test.
 */
package br.com.cyveza.noar.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReconcilerTest {
    private val opening = EngineRef("s1", "Opening")
    private val wide = EngineRef("s2", "Wide")
    private val overlays = EngineRef("s3", "Overlays")
    private val micA = EngineRef("a1", "Mic A")
    private val micB = EngineRef("a2", "Mic B")
    private val music = EngineRef("a3", "Music")
    private val cam = EngineRef("c1", "Cam")

    /**
     * Overlays is the only nested scene, and only the two mics are of kind MIC; the tests rely on
     * both facts and on this order of scenes and channels.
     */
    private val state = StudioState(
        scenes = listOf(
            Scene(opening),
            Scene(wide, items = listOf(SceneItem(cam, "7", true))),
            Scene(overlays, nested = true),
        ),
        audio = listOf(
            AudioChannel(music, AudioKind.MEDIA, 0.5f, false),
            AudioChannel(micA, AudioKind.MIC, 0.8f, false),
            AudioChannel(micB, AudioKind.MIC, 0.8f, false),
        ),
    )

    @Test
    fun `first contact seeds lists and quick from mics and flags nothing new`() {
        // An empty config stands for first contact: every list is built from the state in the
        // state's own order.
        val r = Reconciler.reconcile(EngineConfig(), state)
        // Nested scenes start hidden and the rest start visible.
        assertEquals(
            listOf(ListEntry(opening, true), ListEntry(wide, true), ListEntry(overlays, false)),
            r.config.mesa,
        )
        assertEquals(listOf(music, micA, micB), r.config.mixer.map { it.ref })
        // Quick is seeded with the MIC channels only, so music is left out.
        assertEquals(listOf(micA, micB), r.config.quick)
        // Nothing counts as new on first contact, even though every entry was just added.
        assertTrue(r.newScenes.isEmpty() && r.newSources.isEmpty())
    }

    @Test
    fun `later contact keeps saved order and visibility, renames by id and reports visible newcomers`() {
        // The saved refs carry stale names under the live ids, plus an id the state lacks, to show
        // that matching goes by id.
        val saved = EngineConfig(
            mesa = listOf(ListEntry(wide.copy(name = "Old wide"), false), ListEntry(opening, true)),
            mixer = listOf(ListEntry(micB, true)),
            quick = listOf(micB.copy(name = "Old B"), EngineRef("gone", "Gone")),
            deck = listOf(
                DeckButton(action = DeckAction.SceneCut(wide.copy(name = "Old wide"))),
                DeckButton(action = DeckAction.Item(wide.copy(name = "Old wide"), cam.copy(name = "Old cam"))),
            ) + List(22) { null },
        )
        val r = Reconciler.reconcile(saved, state)
        // Saved entries keep their order and visibility but take the live name; scenes not seen
        // before are appended after them.
        assertEquals(
            listOf(ListEntry(wide, false), ListEntry(opening, true), ListEntry(overlays, false)),
            r.config.mesa,
        )
        // A later run adds and reports a non-nested scene, as the end of this test shows.
        assertEquals(emptyList(), r.newScenes) // overlays is nested: stored hidden, not reported
        // Channels not yet in the mixer follow the saved ones in state order: music, then micA.
        assertEquals(listOf(micB, music, micA), r.config.mixer.map { it.ref })
        assertEquals(listOf(music, micA), r.newSources)
        // Quick is renamed by id but not pruned, so an id the state lacks stays stored.
        assertEquals(listOf(micB, EngineRef("gone", "Gone")), r.config.quick)
        // Deck actions are renamed too, both the scene ref and the item ref.
        assertEquals(DeckAction.SceneCut(wide), r.config.deck[0]!!.action)
        assertEquals(DeckAction.Item(wide, cam), r.config.deck[1]!!.action)

        // Reconciling the result again with one more top-level scene reports only that scene,
        // since everything else is now stored.
        val grown = state.copy(scenes = state.scenes + Scene(EngineRef("s4", "Extra")))
        assertEquals(listOf(EngineRef("s4", "Extra")), Reconciler.reconcile(r.config, grown).newScenes)
    }

    @Test
    fun `views show visible live entries only and quick is capped at three`() {
        // Opening is hidden, X is visible but missing from the state, music is hidden in the
        // mixer, and quick holds four refs, one of them missing.
        val config = EngineConfig(
            mesa = listOf(ListEntry(wide, true), ListEntry(opening, false), ListEntry(EngineRef("x", "X"), true)),
            mixer = listOf(ListEntry(micB, true), ListEntry(music, false)),
            quick = listOf(EngineRef("gone", "Gone"), micA, micB, music),
        )
        // Only entries that are both visible and present in the state are shown.
        assertEquals(listOf(wide), Reconciler.mesaScenes(config, state).map { it.ref })
        assertEquals(listOf(micB), Reconciler.mixerChannels(config, state).map { it.ref })
        // Missing refs are skipped before the cap, so the three shown are micA, micB and music; a
        // hidden mixer entry does not keep music out of quick.
        assertEquals(listOf(micA, micB, music), Reconciler.quickChannels(config, state).map { it.ref })
    }

    @Test
    fun `fillDeckWithScenes takes free slots, skips program cuts and stops when full`() {
        // Overlays is hidden, so only opening and wide are candidates.
        val mesa = listOf(ListEntry(opening, true), ListEntry(wide, true), ListEntry(overlays, false))
        val deck = MutableList<DeckButton?>(DECK_SIZE) { null }
        deck[0] = DeckButton(action = DeckAction.SceneCut(opening))
        // A preview-bus cut of wide does not count as having a cut for it; only a program cut
        // does.
        deck[2] = DeckButton(action = DeckAction.SceneCut(wide, Bus.PREVIEW))
        val filled = Reconciler.fillDeckWithScenes(EngineConfig(mesa = mesa, deck = deck), state).deck
        // Opening already has a cut in slot 0, so wide takes the first free slot, slot 1.
        assertEquals(DeckAction.SceneCut(wide), filled[1]!!.action)
        assertEquals(deck[2], filled[2])
        // The two existing buttons plus the one that was added.
        assertEquals(3, filled.count { it != null })

        val full = List(DECK_SIZE) { DeckButton(action = DeckAction.SceneCut(EngineRef(name = "k$it"))) }
        // With no free slot the deck comes back equal, even though opening and wide have no cuts
        // in it.
        assertEquals(full, Reconciler.fillDeckWithScenes(EngineConfig(mesa = mesa, deck = full), state).deck)
        // Slots after the added one stay empty.
        assertNull(filled[3])
    }
}
