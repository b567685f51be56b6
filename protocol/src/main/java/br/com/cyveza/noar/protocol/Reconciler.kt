package br.com.cyveza.noar.protocol

/**
 * Keeps the user's curation across reconnects.
 *
 * Saved entries are matched against the live state (see [EngineRef.matches]) and updated
 * to the live ref. Saved entries with no live match are kept as they are, and anything
 * never seen before is appended at the end in discovery order.
 */
object Reconciler {

    fun reconcile(config: EngineConfig, state: StudioState): Reconciled {
        // First contact (nothing persisted): nothing gets flagged "new", because there was
        // no curation to disturb. Later contacts append unseen entries after the curated ones
        // and report the visible ones as new.
        val firstContact = config.mesa.isEmpty() && config.mixer.isEmpty()

        // Scenes marked nested start hidden and are never reported as new; top-level scenes start
        // visible.
        val (mesa, newScenes) = merge(
            saved = config.mesa,
            current = state.scenes.map { it.ref to !it.nested },
        )
        // Every audio channel starts visible, so each unseen channel is reported as new after
        // first contact.
        val (mixer, newChannels) = merge(
            saved = config.mixer,
            current = state.audio.map { it.ref to true },
        )

        // QUICK: on first contact, seed from up to three live mics. Otherwise keep the saved
        // picks, each re-resolved to its live ref when one matches.
        val quick: List<EngineRef> = if (firstContact) {
            state.audio.filter { it.kind in MIC_KINDS }.take(QUICK_MAX).map { it.ref }
        } else {
            // A saved pick with no live match is kept unchanged, so QUICK can hold refs that
            // resolve to nothing until they reappear.
            config.quick.map { saved -> state.audio.firstOrNull { it.ref.matches(saved) }?.ref ?: saved }
        }

        // DECK: re-resolve every Scene/Source reference against the live state so a renamed
        // scene/input keeps its binding. References to vanished scenes are not dropped; they
        // stay on the deck unchanged.
        val deck = config.deck.map { btn ->
            btn?.copy(action = renameAction(btn.action, state))
        }

        return Reconciled(
            config.copy(mesa = mesa, mixer = mixer, quick = quick, deck = deck),
            // First contact seeds everything — nothing there is "new" relative to anything.
            if (firstContact) emptyList() else newScenes,
            if (firstContact) emptyList() else newChannels,
        )
    }

    // Audio kinds used to seed QUICK on first contact.
    private val MIC_KINDS = setOf(AudioKind.MIC)

    private fun merge(
        saved: List<ListEntry>,
        current: List<Pair<EngineRef, Boolean>>,
    ): Pair<List<ListEntry>, List<EngineRef>> {
        // Order of saved entries is preserved exactly; live entries only replace the ref, never
        // the position or visibility.
        val out = saved.map { entry ->
            // Re-resolve a saved entry to its live ref; an unmatched entry is kept as-is.
            current.firstOrNull { it.first.matches(entry.ref) }
                ?.let { entry.copy(ref = it.first) } ?: entry
        }.toMutableList()
        val fresh = mutableListOf<EngineRef>()
        // Matching against out, which already includes entries appended in this loop, so duplicate
        // live refs add only one entry.
        current.forEach { (ref, defaultVisible) ->
            if (out.none { it.ref.matches(ref) }) {
                out.add(ListEntry(ref, defaultVisible))
                // Hidden newcomers are stored but not reported as new.
                if (defaultVisible) fresh.add(ref)
            }
        }
        return out to fresh
    }

    /**
     * Re-resolve a user deck binding's scene/source refs against the LIVE [s] (a saved
     * ref that no longer matches leaves that field untouched). Only renames; never drops
     * or rebinds to another object.
     */
    private fun renameAction(a: DeckAction, s: StudioState): DeckAction = when (a) {
        is DeckAction.SceneCut -> {
            val scene = s.scene(a.scene)
            a.copy(scene = scene?.ref ?: a.scene)
        }
        is DeckAction.Item -> {
            val scene = s.scene(a.scene)
            a.copy(
                scene = scene?.ref ?: a.scene,
                source = scene?.items?.firstOrNull { it.source.matches(a.source) }?.source ?: a.source,
            )
        }
    }

    // --- resolution of what to display ----------------

    fun mesaScenes(config: EngineConfig, state: StudioState): List<Scene> =
        config.mesa.filter { it.visible }.mapNotNull { state.scene(it.ref) }

    /**
     * Hidden or vanished channels are dropped here, while the saved config keeps them.
     */
    fun mixerChannels(config: EngineConfig, state: StudioState): List<AudioChannel> =
        config.mixer.filter { it.visible }.mapNotNull { state.channel(it.ref) }

    /**
     * The cap of three is applied after dropping unresolved refs, so a vanished pick frees its
     * place for the next.
     */
    fun quickChannels(config: EngineConfig, state: StudioState): List<AudioChannel> =
        config.quick.mapNotNull { state.channel(it) }.take(QUICK_MAX)

    /**
     * Fill free deck slots with the visible MESA scenes, in curation order, each cutting to
     * PROGRAM. Scenes that already have a PROGRAM cut anywhere on the deck are skipped.
     * Free slots are taken in list order. Existing buttons are never moved; a full deck
     * simply stops taking more.
     */
    fun fillDeckWithScenes(config: EngineConfig, state: StudioState): EngineConfig {
        val deck = config.deck.toMutableList()
        val missing = mesaScenes(config, state).filter { scene ->
            // A scene counts as present only when its binding targets PROGRAM.
            deck.none { btn ->
                val cut = btn?.action as? DeckAction.SceneCut
                // A cut of the same scene to another bus does not count, so the scene still gets a
                // PROGRAM button.
                cut != null && cut.scene.matches(scene.ref) && cut.target == Bus.PROGRAM
            }
        }
        // The slot index only moves forward across scenes, so each free slot is scanned once.
        var i = 0
        for (scene in missing) {
            // Advance to the next free slot — anything already on the deck is left untouched
            // and skipped over.
            while (i < deck.size && deck[i] != null) i++
            if (i >= deck.size) return config.copy(deck = deck) // deck full
            // After filling, the loop checks this slot again as occupied and moves on.
            deck[i] = DeckButton(action = DeckAction.SceneCut(scene.ref))
        }
        return config.copy(deck = deck)
    }
}
