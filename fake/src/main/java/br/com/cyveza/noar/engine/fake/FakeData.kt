/*
 * Fixed bilingual demo content for a fake engine: scenes, sources, audio channels, thumbnail
 * captions and a deck of buttons. Each scene or source is a Named value pairing a stable id with a
 * Tx holding both languages. The builder functions scenes, audio, state and config produce
 * protocol objects in one DemoLang. The localize overloads take an existing state or config and
 * rewrite only the names they recognise by id or exact label text, so switching language keeps ids
 * and any names or labels the engine did not take from here.
 */
package br.com.cyveza.noar.engine.fake

import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.DECK_SIZE
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.DeckColor
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.ItemMode
import br.com.cyveza.noar.protocol.ListEntry
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.TransitionInfo

import java.util.Locale

/**
 * Fixed demo data for the fake engine: scenes, sources, audio channels and
 * deck buttons, each available in every [DemoLang].
 */
object FakeData {

    // ── Baseline: the show the demo opens on ─────────────────────────────

    val OPENING = scn("Abertura", "Opening")
    /**
     * scn and src take the Portuguese name first but pass English first to Tx, the same order the
     * Tx literals below use.
     */
    val WIDE = scn("Câmera geral", "Wide shot")
    val CLOSE_ANA = scn("Close Ana", "Close Ana")
    val CLOSE_BRUNO = scn("Close Bruno", "Close Bruno")
    val SCREEN = scn("Tela compartilhada", "Screen share")
    val BREAK = scn("Intervalo", "Break")
    val CLOSING = scn("Encerramento", "Closing")
    val OVERLAYS = scn("Overlays", "Overlays")

    /** Not among the starting [scenes]; only reachable through the deck. */
    val BACKSTAGE = scn("Bastidores", "Backstage")

    /**
     * Sources get the "src" prefix, so the Overlays scene and the Overlays source share a name but
     * not an id: "scene-overlays" versus "src-overlays".
     */
    private val OPENING_JINGLE = src("Vinheta de abertura", "Opening jingle")
    private val CAM1 = src("Câmera 1", "Camera 1")
    private val CAM2 = src("Câmera 2", "Camera 2")
    private val CAM3 = src("Câmera 3", "Camera 3")

    /** One "Overlays" source shared by most shots: same id, same instance. */
    private val OVERLAYS_SRC = src("Overlays", "Overlays")
    private val WINDOW_CAPTURE = src("Captura de janela", "Window capture")
    private val BREAK_CARD = src("Cartela do intervalo", "Break card")
    private val END_CARD = src("Cartela final", "End card")

    /**
     * These six are the items of the OVERLAYS scene and the targets of the deck's item buttons,
     * which all point at that scene.
     */
    private val LOGO = src("Logo", "Logo")
    private val LOWER_ANA = src("Lower third Ana", "Lower third Ana")
    private val LOWER_BRUNO = src("Lower third Bruno", "Lower third Bruno")
    private val SPONSOR_QR = src("QR patrocinador", "Sponsor QR")
    private val CHAT = src("Chat na tela", "On-screen chat")
    private val COUNTDOWN = src("Contador do intervalo", "Break countdown")

    /**
     * Audio-only sources: no scene lists them, and they reach the state only through audio().
     */
    private val MIC_ANA = src("Mic Ana", "Mic Ana")
    private val MIC_BRUNO = src("Mic Bruno", "Mic Bruno")
    private val SOUNDTRACK = src("Trilha", "Soundtrack")
    private val REMOTE_GUEST = src("Convidado remoto", "Remote guest")
    private val DESKTOP_AUDIO = src("Áudio do PC", "Desktop audio")
    private val JINGLE = src("Vinheta", "Jingle")
    private val SPARE_MIC = src("Mic reserva", "Spare mic")

    /** Thumbnail look per scene id. */
    val looks: Map<String, Look> = mapOf(
        OPENING.id to Look.TITLE,
        WIDE.id to Look.WIDE,
        CLOSE_ANA.id to Look.CLOSE_LEFT,
        CLOSE_BRUNO.id to Look.CLOSE_RIGHT,
        SCREEN.id to Look.SCREEN,
        BREAK.id to Look.BREAK,
        CLOSING.id to Look.END,
    )

    /**
     * Shares its name with the newSceneName function below; `newSceneName[lang]` here reads this
     * Tx, and the %d is filled with String.format.
     */
    private val newSceneName = Tx("New scene %d", "Cena nova %d") // %d: scene number

    /** The starting scenes and their items: 8 scenes, 14 distinct sources. */
    private val sceneItems: LinkedHashMap<Named, List<Named>> = linkedMapOf(
        OPENING to listOf(OPENING_JINGLE),
        WIDE to listOf(CAM1, OVERLAYS_SRC),
        CLOSE_ANA to listOf(CAM2, OVERLAYS_SRC),
        CLOSE_BRUNO to listOf(CAM3, OVERLAYS_SRC),
        SCREEN to listOf(WINDOW_CAPTURE, CAM2, OVERLAYS_SRC),
        BREAK to listOf(BREAK_CARD, OVERLAYS_SRC),
        CLOSING to listOf(END_CARD),
        OVERLAYS to listOf(LOGO, LOWER_ANA, LOWER_BRUNO, SPONSOR_QR, CHAT, COUNTDOWN),
    )

    /** Items that start hidden. */
    private val hiddenAtStart = setOf(
        LOWER_ANA.id, LOWER_BRUNO.id, SPONSOR_QR.id, COUNTDOWN.id,
    )

    /**
     * Keyed by audio source id; JINGLE and SPARE_MIC have no entry, so lookups for them return
     * null.
     */
    val signal: Map<String, Float> = mapOf(
        MIC_ANA.id to 0.30f,
        MIC_BRUNO.id to 0.24f,
        SOUNDTRACK.id to 0.50f,
        REMOTE_GUEST.id to 0.20f,
        DESKTOP_AUDIO.id to 0.12f,
    )

    /** Name of [BREAK] once the catalog has renamed it. */
    private val breakRenamed = Tx("Break (pause)", "Intervalo (pausa)")

    // ── Deck labels ──────────────────────────────────────────────────────

    private val L_OPENING = Tx("Opening", "Abertura")
    /**
     * Deck label texts are kept apart from the scene names: "Screen"/"Tela" is shorter than the
     * scene's own name.
     */
    private val L_WIDE = Tx("Wide shot", "Câmera geral")
    private val L_CLOSE_ANA = Tx("Close Ana", "Close Ana")
    private val L_CLOSE_BRUNO = Tx("Close Bruno", "Close Bruno")
    private val L_SCREEN = Tx("Screen", "Tela")
    private val L_BREAK = Tx("Break", "Intervalo")
    private val L_NAME_ANA = Tx("Name Ana", "Nome Ana")
    private val L_NAME_BRUNO = Tx("Name Bruno", "Nome Bruno")
    private val L_LOGO = Tx("Logo", "Logo")
    private val L_CHAT = Tx("Chat", "Chat")
    private val L_QR = Tx("Sponsor QR", "QR patrocinador")
    private val L_COUNTDOWN = Tx("Countdown", "Contador")
    private val L_PVW_ANA = Tx("Preview Ana", "Prévia Ana")
    private val L_PVW_BRUNO = Tx("Preview Bruno", "Prévia Bruno")
    private val L_HIDE_ANA = Tx("Hide name Ana", "Tirar nome Ana")
    private val L_BACKSTAGE = Tx("Backstage", "Bastidores")
    private val L_CLOSING = Tx("Closing", "Encerramento")

    /** Deck labels; [labelIndex] maps each of their texts, in any language, back to the label. */
    private val labels: List<Tx> = listOf(
        L_OPENING, L_WIDE, L_CLOSE_ANA, L_CLOSE_BRUNO, L_SCREEN, L_BREAK, L_NAME_ANA, L_NAME_BRUNO, L_LOGO,
        L_CHAT, L_QR, L_COUNTDOWN, L_PVW_ANA, L_PVW_BRUNO, L_HIDE_ANA, L_BACKSTAGE, L_CLOSING,
    )
    /**
     * Every label is indexed under its text in each DemoLang, so "Nome Ana" and "Name Ana" both
     * lead to L_NAME_ANA. Labels with equal text in both languages, such as "Logo", yield the same
     * key twice for the same Tx. If two different labels shared a text, toMap would keep the later
     * one.
     */
    private val labelIndex: Map<String, Tx> = labels.flatMap { t -> DemoLang.entries.map { t.get(it) to t } }.toMap()

    // ── State → views ────────────────────────────────────────────────────

    /** Thumbnail captions in one language. */
    class ThumbText(
        val show: String,
        val episode: String,
        val anaRole: String,
        val brunoRole: String,
        val backSoon: String,
        val showBreak: String,
        val thanks: String,
        val schedule: String,
    )

    /**
     * Captions drawn on the thumbnails, one instance per language.
     */
    private val thumbEn = ThumbText(
        show = "Open Floor",
        episode = "Episode 48 · live",
        anaRole = "Host",
        brunoRole = "Guest",
        backSoon = "Be right back",
        showBreak = "Open Floor · break",
        thanks = "Thanks for watching",
        schedule = "Open Floor, every Thursday at 9 pm",
    )

    private val thumbPt = ThumbText(
        show = "Pauta Aberta",
        episode = "Episódio 48 · ao vivo",
        anaRole = "Apresentadora",
        brunoRole = "Convidado",
        backSoon = "Voltamos já",
        showBreak = "Pauta Aberta · intervalo",
        thanks = "Obrigado por assistir",
        schedule = "Pauta Aberta, toda quinta às 21h",
    )

    /**
     * Any language other than PT falls back to the English captions.
     */
    fun thumbText(lang: DemoLang): ThumbText = if (lang == DemoLang.PT) thumbPt else thumbEn

    /**
     * The name is lowercased with Locale.ROOT so the result does not depend on the device locale,
     * then each run of characters outside a–z and 0–9 becomes one hyphen. Example: "Câmera geral"
     * becomes "câmera geral", and "â" and the space are separate runs, giving
     * "scene-c-mera-geral".
     */
    private fun id(prefix: String, ptName: String): String =
        "$prefix-" + ptName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-")

    /** Id derived from the PT name: stable across languages. */
    private fun scn(pt: String, en: String) = Named(id("scene", pt), Tx(en, pt))

    /**
     * Same derivation as scn with the "src" prefix; because ids come from the Portuguese name,
     * they do not change with the display language.
     */
    private fun src(pt: String, en: String) = Named(id("src", pt), Tx(en, pt))

    /** Id of a scene added at runtime: the id carries the number (see [nameOf]). */
    fun newSceneId(n: Int) = NEW_SCENE_PREFIX + n

    /**
     * Display name of [id] in [lang], or null when the id is unknown.
     * [breakWasRenamed]: the break scene was renamed in the current catalog.
     */
    fun nameOf(id: String?, lang: DemoLang, breakWasRenamed: Boolean = false): String? = when {
        // A null id short-circuits to null, so callers such as localize keep the ref as it was.
        id == null -> null
        // Checked before the general lookup so the renamed text takes priority over BREAK's
        // baseline name in `all`.
        id == BREAK.id && breakWasRenamed -> breakRenamed[lang]
        // The number after the prefix is parsed back: "scene-cena-nova-3" gives "New scene 3" or
        // "Cena nova 3". A suffix that is not an integer yields null. None of the baseline scene
        // ids starts with this prefix.
        id.startsWith(NEW_SCENE_PREFIX) ->
            id.removePrefix(NEW_SCENE_PREFIX).toIntOrNull()?.let { newSceneName[lang].format(it) }
        else -> all[id]?.tx?.get(lang)
    }

    /** Default name of a scene added at runtime. */
    fun newSceneName(n: Int, lang: DemoLang): String = newSceneName[lang].format(n)

    /**
     * When nameOf returns null (unknown id or malformed new-scene id), the same ref is returned,
     * so names for ids not known here pass through untouched.
     */
    fun localize(ref: EngineRef, lang: DemoLang, breakWasRenamed: Boolean = false): EngineRef =
        nameOf(ref.id, lang, breakWasRenamed)?.let { ref.copy(name = it) } ?: ref

    /**
     * Builds a ref from the stable id and the text for lang.
     */
    private fun ref(n: Named, lang: DemoLang) = EngineRef(n.id, n.tx[lang])

    /** Ref of camera 1. */
    fun cameraRef(lang: DemoLang): EngineRef = ref(CAM1, lang)

    /**
     * Lookup table for nameOf over every scene and source, including BACKSTAGE and the audio-only
     * sources that appear in no starting scene.
     */
    private val all = listOf(
        OPENING, WIDE, CLOSE_ANA, CLOSE_BRUNO, SCREEN, BREAK, CLOSING, OVERLAYS, BACKSTAGE,
        OPENING_JINGLE, CAM1, CAM2, CAM3, OVERLAYS_SRC, WINDOW_CAPTURE, BREAK_CARD, END_CARD,
        LOGO, LOWER_ANA, LOWER_BRUNO, SPONSOR_QR, CHAT, COUNTDOWN,
        MIC_ANA, MIC_BRUNO, SOUNDTRACK, REMOTE_GUEST, DESKTOP_AUDIO, JINGLE, SPARE_MIC,
    ).associateBy { it.id }

    /**
     * Only the [OVERLAYS] scene is nested (it is embedded in the others). Items listed in [hiddenAtStart] start
     * hidden.
     */
    fun scenes(lang: DemoLang): List<Scene> {
        // The counter runs across all scenes rather than per scene, so every item gets a distinct
        // string: OPENING's jingle is "1", WIDE's items "2" and "3", CLOSE_ANA's "4" and "5", and
        // so on up to "19" for OVERLAYS' countdown. The shared OVERLAYS_SRC thus appears five
        // times under five different numbers. Each call starts again from 1, so repeated calls
        // produce the same numbering.
        var n = 0
        // sceneItems is a LinkedHashMap, so the scenes come out in declaration order, OPENING
        // first. `scene == OVERLAYS` compares references, because Named is not a data class.
        return sceneItems.map { (scene, items) ->
            Scene(
                ref = ref(scene, lang),
                nested = scene == OVERLAYS,
                items = items.map { item -> SceneItem(ref(item, lang), (++n).toString(), item.id !in hiddenAtStart) },
            )
        }
    }

    /**
     * A new list is built on every call; only the soundtrack has its final flag set to true.
     */
    fun audio(lang: DemoLang) = listOf(
        AudioChannel(ref(MIC_ANA, lang), AudioKind.MIC, 0.80f, false),
        AudioChannel(ref(MIC_BRUNO, lang), AudioKind.MIC, 0.80f, false),
        AudioChannel(ref(SOUNDTRACK, lang), AudioKind.MEDIA, 0.50f, true),
        AudioChannel(ref(REMOTE_GUEST, lang), AudioKind.BROWSER, 0.75f, false),
        AudioChannel(ref(DESKTOP_AUDIO, lang), AudioKind.DESKTOP, 0.60f, false),
        AudioChannel(ref(JINGLE, lang), AudioKind.MEDIA, 0.90f, false),
        AudioChannel(ref(SPARE_MIC, lang), AudioKind.MIC, 0.80f, false),
    )

    /**
     * Only EngineKind.OBS gets a preview scene, studio mode and a 300 "Fade" transition; every
     * other kind gets null for both preview and transition and has studio mode off.
     */
    fun state(kind: EngineKind, lang: DemoLang) = StudioState(
        scenes = scenes(lang),
        // program: wide shot; preview (OBS only): close on Ana
        program = ref(WIDE, lang),
        preview = if (kind == EngineKind.OBS) ref(CLOSE_ANA, lang) else null,
        studioMode = kind == EngineKind.OBS,
        transition = if (kind == EngineKind.OBS) TransitionInfo("Fade", 300) else null,
        audio = audio(lang),
    )

    /**
     * Names of scenes, items, program, preview and audio channels localized
     * through [nameOf].
     */
    fun localize(s: StudioState, lang: DemoLang, breakWasRenamed: Boolean): StudioState = s.copy(
        scenes = s.scenes.map { sc ->
            sc.copy(
                ref = localize(sc.ref, lang, breakWasRenamed),
                items = sc.items.map { it.copy(source = localize(it.source, lang, breakWasRenamed)) },
            )
        },
        program = s.program?.let { localize(it, lang, breakWasRenamed) },
        preview = s.preview?.let { localize(it, lang, breakWasRenamed) },
        audio = s.audio.map { it.copy(ref = localize(it.ref, lang, breakWasRenamed)) },
    )

    /**
     * Localizes [label] if it is the text of one of the deck labels in any
     * language (exact match); any other label is returned unchanged.
     */
    fun localizeLabel(label: String, lang: DemoLang): String = labelIndex[label]?.get(lang) ?: label

    // ── Deck config: 24 slots ────────────────────────────────────────────

    fun config(kind: EngineKind, lang: DemoLang): EngineConfig {
        // Defaults to a graphite button that cuts on the program bus; the preview buttons override
        // only the bus.
        fun cut(label: Tx, scene: Named, color: DeckColor = DeckColor.GRAPHITE, bus: Bus = Bus.PROGRAM) =
            DeckButton(label[lang], color, DeckAction.SceneCut(ref(scene, lang), bus))

        // Item buttons always act on the OVERLAYS scene, since every source they target lives
        // there; the default mode toggles, and "Hide name Ana" passes HIDE instead.
        fun item(
            label: Tx,
            src: Named,
            color: DeckColor,
            mode: ItemMode = ItemMode.TOGGLE,
        ) = DeckButton(
            label = label[lang],
            color = color,
            action = DeckAction.Item(scene = ref(OVERLAYS, lang), source = ref(src, lang), mode = mode),
        )

        // Position in this list is the deck slot. For non-OBS kinds, slots 12 and 13 hold null
        // instead of being dropped, so Hide name Ana, Backstage and Closing stay in slots 14, 15
        // and 17 for every engine kind; slot 16 is deliberately empty.
        val ps: MutableList<DeckButton?> = mutableListOf(
            cut(L_OPENING, OPENING),
            cut(L_WIDE, WIDE),
            cut(L_CLOSE_ANA, CLOSE_ANA),
            cut(L_CLOSE_BRUNO, CLOSE_BRUNO),
            cut(L_SCREEN, SCREEN),
            cut(L_BREAK, BREAK, color = DeckColor.AMBER),
            item(L_NAME_ANA, LOWER_ANA, DeckColor.BLUE),
            item(L_NAME_BRUNO, LOWER_BRUNO, DeckColor.BLUE),
            item(L_LOGO, LOGO, DeckColor.BLUE),
            item(L_CHAT, CHAT, DeckColor.BLUE),
            item(L_QR, SPONSOR_QR, DeckColor.CYAN),
            item(L_COUNTDOWN, COUNTDOWN, DeckColor.AMBER),
            if (kind == EngineKind.OBS) cut(L_PVW_ANA, CLOSE_ANA, bus = Bus.PREVIEW) else null,
            if (kind == EngineKind.OBS) cut(L_PVW_BRUNO, CLOSE_BRUNO, bus = Bus.PREVIEW) else null,
            item(L_HIDE_ANA, LOWER_ANA, DeckColor.PINK, ItemMode.HIDE),
            cut(L_BACKSTAGE, BACKSTAGE),
            null, // empty slot
            cut(L_CLOSING, CLOSING, color = DeckColor.AMBER),
        )
        // Pads the 18 entries with nulls up to DECK_SIZE; the loop only appends and never trims.
        while (ps.size < DECK_SIZE) ps.add(null)

        // quickSetupDone is set to true, so the demo config is treated as already set up.
        return EngineConfig(deck = ps, quickSetupDone = true)
    }

    /** The baseline names of a config localized: labels and references replaced. */
    fun localize(c: EngineConfig, lang: DemoLang, breakWasRenamed: Boolean): EngineConfig {
        // Labels are localized only if they match a baseline label's text exactly, so a label the
        // user typed survives. Scene and source refs in both action kinds go through nameOf by id,
        // so runtime scenes and the renamed break follow the language too.
        fun ListEntry.loc() = copy(ref = localize(ref, lang, breakWasRenamed))
        return c.copy(
            mesa = c.mesa.map { it.loc() },
            mixer = c.mixer.map { it.loc() },
            quick = c.quick.map { localize(it, lang, breakWasRenamed) },
            deck = c.deck.map { b ->
                b?.copy(
                    label = localizeLabel(b.label, lang),
                    action = when (val a = b.action) {
                        is DeckAction.SceneCut -> a.copy(scene = localize(a.scene, lang, breakWasRenamed))
                        is DeckAction.Item -> a.copy(
                            scene = localize(a.scene, lang, breakWasRenamed),
                            source = localize(a.source, lang, breakWasRenamed),
                        )
                    },
                )
            },
        )
    }

    /**
     * Not a data class: equality is by reference, which the sceneItems keys and the OVERLAYS check
     * rely on.
     */
    class Named(val id: String, val tx: Tx)

    /** Thumbnail style of a scene. */
    enum class Look { TITLE, WIDE, CLOSE_LEFT, CLOSE_RIGHT, SCREEN, BREAK, END, PLAIN }

    /** Id prefix of scenes added at runtime. */
    const val NEW_SCENE_PREFIX = "scene-cena-nova-"
}
