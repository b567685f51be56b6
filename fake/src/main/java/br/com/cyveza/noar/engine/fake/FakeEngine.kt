/*
 * Simulates a broadcast engine in memory. It keeps a StudioState that changes only when publish
 * applies a list of StatePatch values; publish also sends that list on events and recomputes
 * capabilities from the engine kind and the mode flags. execute checks each command at once under
 * the mutex, and later applies most of the command's effects a few milliseconds afterwards under
 * the same mutex, so callers get Ok before the state changes. simulate applies its injected
 * changes synchronously. snapshot adds elapsed output times from wall-clock anchors, and meters
 * emits synthetic smoothed levels built from the current channels.
 */
package br.com.cyveza.noar.engine.fake

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.FaderScale
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local simulated engine.
 * Mimics command latency and side effects; failures can be injected via [simulate].
 */
class FakeEngine(
    kind: EngineKind,
    private val password: String = "noar",
    language: String? = null,
) : BroadcastEngine {
    /**
     * Each action is handled inside simulate under the lock; NEEDS_PASSWORD is ignored unless the
     * kind is OBS, and DUAL_OUTPUT is ignored unless the kind is STREAMLABS.
     */
    enum class Simulation {
        /** Forces an OFFLINE status. */
        ENGINE_CLOSED,
        /** Recover from OFFLINE back to READY. */
        ENGINE_OPEN,

        /** Require a password (OBS only): status drops to NEEDS_CREDENTIALS until the right password is sent. */
        NEEDS_PASSWORD,

        /** OBS studio mode toggle / Streamlabs protected-mode toggle. */
        STUDIO_MODE,
        /** Toggle the Streamlabs secondary output. */
        DUAL_OUTPUT,

        /** A new scene appears in the list. */
        NEW_SCENE,
        /** Toggles the name of the break scene. */
        RENAME_SCENE,

        /** Flip between OBS and Streamlabs (re-derives capabilities). */
        SWITCH_ENGINE,
    }

    /**
     * SupervisorJob keeps one failing delayed block from cancelling the other blocks scheduled by
     * later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Serializes state mutations. */
    private val lock = Mutex()

    /** Language of the demo strings. */
    @Volatile
    private var lang: DemoLang = DemoLang.of(language)
        ?: DemoLang.of(Locale.getDefault().language)
        ?: DemoLang.EN

    /** The engine kind. Mutates on [Simulation.SWITCH_ENGINE]. */
    private var fakeKind: EngineKind = kind

    /**
     * Every write to this field happens while the lock is held, either directly or through
     * publish.
     */
    private var state = FakeData.state(fakeKind, lang)
    /**
     * Passed to every localize and nameOf call, so a language switch keeps the break scene's
     * renamed or original name.
     */
    private var breakRenamed = false // toggles on each RENAME_SCENE
    private var slStudio = false // Streamlabs protected mode
    private var dual = false // Streamlabs secondary output
    /**
     * Set by ENGINE_CLOSED and cleared only by ENGINE_OPEN; while set, execute refuses every
     * command except SetEnginePassword.
     */
    private var offline = false
    private var needsPassword = false

    // Timer anchors: elapsed is derived from (now - start - pausedTotal) so it keeps ticking
    // locally and freezes while paused.
    private var streamStart = 0L
    private var recordStart = 0L
    /**
     * Time of the current pause, read by recordElapsed while the record state is paused.
     */
    private var recordPausedAt = 0L
    /**
     * Sum of all finished pauses since the recording went ON; it is reset each time a recording
     * starts.
     */
    private var recordPausedTotal = 0L
    /**
     * Starts at 1, so the first NEW_SCENE uses number 1 and gives its single camera item the id
     * "n2".
     */
    private var nextSceneNumber = 1

    /**
     * These initializers call info() and caps(), which read fakeKind, state, slStudio and dual, so
     * they must stay below those fields.
     */
    private val _info = MutableStateFlow(info())
    private val _status = MutableStateFlow(EngineStatus(EngineState.READY))
    private val _caps = MutableStateFlow(caps())
    /**
     * tryEmit never suspends; if the 64-slot buffer is full because of slow subscribers, that
     * patch list is dropped from events, but the state has already been updated.
     */
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 64)

    override val info: StateFlow<EngineInfo> = _info.asStateFlow()
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()
    override val capabilities: StateFlow<Capabilities> = _caps.asStateFlow()
    override val events: SharedFlow<List<StatePatch>> = _events.asSharedFlow()

    /**
     * A cold flow, so each collector gets its own loop and its own smoothing map, ticking every 50
     * ms.
     */
    override val meters: Flow<List<MeterLevel>> = flow {
        val rms = HashMap<Any, FloatArray>()
        while (true) {
            // When meters are off or the status is not READY, the loop emits nothing but keeps
            // polling every 50 ms.
            if (_caps.value.meters && _status.value.state == EngineState.READY) {
                emit(
                    state.audio.map { ch ->
                        val base = FakeData.signal[ch.ref.id] ?: 0f
                        val mul = FaderCurve.obsMul(ch.position)
                        // Two smoothed values per channel, one for each side, kept across ticks by
                        // the channel key.
                        val r = rms.getOrPut(ch.ref.key) { FloatArray(2) }
                        val peaks = (0..1).map { i ->
                            val target = base * (0.5f + Random.nextFloat() * 0.7f) * mul *
                                (if (i == 1) 0.92f else 1f)
                            // Exponential smoothing: starting at 0 with a target of 0.5, r becomes
                            // 0.225 after one tick and 0.349 after two.
                            r[i] = r[i] * 0.55f + target * 0.45f // smooth, non-flickering RMS
                            // The peak is the smoothed value times a random 1.4 to 1.9, capped at
                            // 1.
                            val inst = r[i] * (1.4f + Random.nextFloat() * 0.5f)
                            inst.coerceAtMost(1f)
                        }
                        // r.toList() is taken after both sides are updated, so it holds this
                        // tick's smoothed values next to the peaks.
                        MeterLevel(ch.ref.key, r.toList(), peaks)
                    },
                )
            }
            delay(50)
        }
    }

    /**
     * Returns null if thumbnails are off, if the status is not READY, or if the scene is not in
     * the current state.
     */
    override suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray? =
        if (_caps.value.thumbnails && _status.value.state == EngineState.READY) {
            state.scene(scene)?.let { Thumbnails.render(it, width, height, lang) }
        } else {
            null
        }

    /**
     * Nothing needs connecting: the status is READY from construction, and simulate alone changes
     * it.
     */
    override suspend fun start() {}

    override suspend fun stop() {}

    /** A sample config for the current engine kind and language. */
    fun sampleConfig(): EngineConfig = FakeData.config(fakeKind, lang)

    /** The ISO tag of the language the demo strings are currently rendered in. */
    val language: String get() = lang.tag

    /**
     * Switches the demo language at runtime: the next [snapshot] carries the new strings.
     *
     * @param tag an ISO language code; unsupported tags are rejected and the state is left untouched.
     * @return whether the language changed.
     */
    suspend fun setLanguage(tag: String?): Boolean = lock.withLock {
        // An unsupported tag maps to null and is rejected.
        val next = DemoLang.of(tag)
        // Asking for the current language returns false and skips localizing again.
        if (next == null || next == lang) {
            false
        } else {
            lang = next
            // Every scene keeps its id, only the displayed strings change.
            state = FakeData.localize(state, next, breakRenamed)
            // The program hidden by protected mode is localized too, so restoring it brings back a
            // name in the new language.
            hiddenProgram = hiddenProgram?.let { FakeData.localize(it, next, breakRenamed) }
            true
        }
    }

    /** Localizes [config] to the engine's current language. */
    fun localizeConfig(config: EngineConfig): EngineConfig =
        FakeData.localize(config, lang, breakRenamed)

    /**
     * Elapsed times are computed at the moment of the call, so two snapshots of a live output
     * differ.
     */
    override suspend fun snapshot(): StudioState = lock.withLock {
        state.withElapsed()
    }

    // --- injection points -------------------------------------------------------------

    suspend fun simulate(action: Simulation) {
        // Unlike execute, every change here is applied at once rather than through later.
        lock.withLock {
            when (action) {
                // needsPassword is left as it is, so after ENGINE_OPEN a password is no longer
                // required.
                Simulation.ENGINE_CLOSED -> {
                    offline = true
                    _status.value = EngineStatus(EngineState.OFFLINE)
                }

                Simulation.ENGINE_OPEN -> {
                    offline = false
                    needsPassword = false
                    _status.value = EngineStatus(EngineState.READY)
                }

                // Other kinds ignore this action.
                Simulation.NEEDS_PASSWORD -> if (fakeKind == EngineKind.OBS) {
                    needsPassword = true
                    _status.value = EngineStatus(EngineState.NEEDS_CREDENTIALS)
                }

                Simulation.STUDIO_MODE -> when (fakeKind) {
                    // Both patches are built before publish applies them, so state.studioMode and
                    // state.program are the old values: turning studio mode on sets the preview to
                    // the current program, and turning it off clears the preview.
                    EngineKind.OBS -> publish(
                        StatePatch.StudioMode(!state.studioMode),
                        StatePatch.Preview(if (!state.studioMode) state.program else null),
                    )
                    EngineKind.STREAMLABS -> setSlStudio(!slStudio)
                }

                // Only the capabilities change; no patch is emitted.
                Simulation.DUAL_OUTPUT -> if (fakeKind == EngineKind.STREAMLABS) {
                    dual = !dual
                    _caps.value = caps()
                }

                Simulation.NEW_SCENE -> {
                    val n = nextSceneNumber++
                    val ref = EngineRef(FakeData.newSceneId(n), FakeData.newSceneName(n, lang))
                    // The new scene holds one visible camera item and is appended after the
                    // existing scenes.
                    val scene = Scene(ref, items = listOf(SceneItem(FakeData.cameraRef(lang), "n${n + 1}", true)))
                    publish(StatePatch.Scenes(state.scenes + scene))
                }

                Simulation.RENAME_SCENE -> {
                    // The break scene is found by id.
                    val target = state.scenes.firstOrNull { it.ref.id == FakeData.BREAK.id }
                    if (target != null) {
                        // The flag flips even when no name is found, so the next rename asks for
                        // the other name.
                        breakRenamed = !breakRenamed
                        // Without a name for this scene in this language there is nothing to publish.
                        FakeData.nameOf(target.ref.id, lang, breakRenamed)?.let { name ->
                            publish(
                                StatePatch.Scenes(
                                    state.scenes.map {
                                        // Identity comparison changes only the matched scene and
                                        // leaves any equal copy alone.
                                        if (it === target) it.copy(ref = it.ref.copy(name = name)) else it
                                    },
                                ),
                            )
                        }
                    }
                }

                // offline, needsPassword and the timer anchors keep their values, so the status
                // does not change, and no patch is emitted: subscribers see the new scene list
                // only through snapshot.
                Simulation.SWITCH_ENGINE -> {
                    fakeKind = when (fakeKind) {
                        EngineKind.OBS -> EngineKind.STREAMLABS
                        EngineKind.STREAMLABS -> EngineKind.OBS
                    }
                    slStudio = false
                    dual = false
                    breakRenamed = false
                    // A fresh state replaces the old one, so scenes added by NEW_SCENE are gone.
                    state = FakeData.state(fakeKind, lang)
                    _info.value = info()
                    _caps.value = caps()
                }
            }
        }
    }

    // --- internals --------------------------------------------------------------------

    private fun info() = EngineInfo(fakeKind, if (fakeKind == EngineKind.OBS) "33.0.0" else "1.21.9", simulated = true)

    /**
     * Derived from the current flags and state, so every caller recomputes it after changing any
     * of them.
     */
    private fun caps(): Capabilities = when (fakeKind) {
        EngineKind.OBS -> Capabilities(
            programObservable = true,
            previewBus = state.studioMode,
            transitionInfo = true,
            thumbnails = true,
            meters = true,
            faderScale = FaderScale.CUBIC,
            studioModeToggle = true,
            recordPause = true,
        )
        EngineKind.STREAMLABS -> Capabilities(
            programObservable = !slStudio,
            previewBus = false,
            transitionInfo = false,
            thumbnails = false,
            meters = false,
            faderScale = FaderScale.IEC,
            studioModeToggle = false,
            recordPause = false,
            dualOutput = dual,
        )
    }

    private fun publish(vararg patches: StatePatch) {
        // The caller must hold the lock; every call site here runs inside simulate, execute or a
        // later block.
        state = state.apply(patches.toList())
        _events.tryEmit(patches.toList())
        // Recomputed after the state changes, so a StudioMode patch updates previewBus at once.
        _caps.value = caps() // preview bus and program availability follow the state
    }

    /** Wall clock in ms. */
    private fun now() = System.currentTimeMillis()

    /**
     * An active stream shows time since its start; an inactive one shows 0.
     */
    private fun StudioState.withElapsed() = copy(
        stream = stream.copy(elapsedMs = if (stream.active) now() - streamStart else 0),
        record = record.copy(elapsedMs = recordElapsed(record)),
    )

    private fun recordElapsed(r: OutputState): Long = when {
        !r.active -> 0L
        // A paused recording freezes its elapsed time: started at 1000, paused at 5000 with no
        // earlier pauses, it reports 4000 until resumed.
        r.paused -> (recordPausedAt - recordStart - recordPausedTotal)
        else -> now() - recordStart - recordPausedTotal
    }

    override suspend fun execute(cmd: Command): CommandResult = lock.withLock {
        // A stale password is checked even while offline, but the status stays OFFLINE until
        // ENGINE_OPEN.
        if (offline || _status.value.state != EngineState.READY) {
            return@withLock if (cmd is Command.SetEnginePassword) setPassword(cmd.password)
            else CommandResult.Failed("ENGINE_NOT_READY")
        }
        // The capabilities are read once, so every check in this command sees the same values.
        val c = _caps.value
        when (cmd) {
            is Command.SetProgramScene -> {
                // The scene and capability checks run now, so failures are returned at once, while
                // a valid change lands 15 ms later.
                val s = state.scene(cmd.scene) ?: return@withLock notFound(cmd.scene)
                if (!c.programObservable) return@withLock CommandResult.Failed("PROGRAM_UNKNOWN")
                later(15) { publish(StatePatch.Program(s.ref)) }
            }

            is Command.SetPreviewScene -> {
                val s = state.scene(cmd.scene) ?: return@withLock notFound(cmd.scene)
                // Without studio mode there is no preview bus, so the command is refused.
                if (!c.previewBus) return@withLock CommandResult.Failed("NO_PREVIEW")
                later(15) { publish(StatePatch.Preview(s.ref)) }
            }

            is Command.Transition -> {
                if (!c.previewBus) return@withLock CommandResult.Failed("NO_PREVIEW")
                // Program and preview are captured now; the delayed swap uses these values even if
                // the state changes before it runs.
                val pgm = state.program
                val pvw = state.preview
                if (cmd.cut) {
                    later(15) { publish(StatePatch.Program(pvw), StatePatch.Preview(pgm)) }
                } else {
                    // With no transition set, the default is 300 ms, so Transitioning(true) lands
                    // at 10 ms and the swap plus Transitioning(false) at 310 ms.
                    val ms = state.transition?.durationMs?.toLong() ?: 300L
                    later(10) { publish(StatePatch.Transitioning(true)) }
                    later(10 + ms) {
                        publish(
                            StatePatch.Program(pvw),
                            StatePatch.Preview(pgm),
                            StatePatch.Transitioning(false),
                        )
                    }
                }
            }

            is Command.SetStudioMode -> when (fakeKind) {
                // state.program is read when the block runs, not when the command was accepted.
                EngineKind.OBS -> later(20) {
                    publish(
                        StatePatch.StudioMode(cmd.enabled),
                        StatePatch.Preview(if (cmd.enabled) state.program else null),
                    )
                }

                EngineKind.STREAMLABS -> {
                    // Protected mode can only be turned off by command; only simulate turns it on.
                    if (cmd.enabled) return@withLock CommandResult.Failed("UNSUPPORTED")
                    later(20) { setSlStudio(false) }
                }
            }

            is Command.SetVolume -> {
                val ch = state.channel(cmd.source)
                    ?: return@withLock CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to cmd.source.name))
                // The channel is looked up again when the block runs, so values changed in the
                // meantime are kept, with the old copy used only if the channel has gone; a
                // position of 1.3 is clamped to 1 and -0.2 to 0.
                later(5) { publish(StatePatch.Audio((state.channel(cmd.source) ?: ch).copy(position = cmd.position.coerceIn(0f, 1f)))) }
            }

            is Command.SetMute -> {
                val ch = state.channel(cmd.source)
                    ?: return@withLock CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to cmd.source.name))
                later(5) { publish(StatePatch.Audio((state.channel(cmd.source) ?: ch).copy(muted = cmd.muted))) }
            }

            is Command.SetItemVisible -> {
                val scene = state.scene(cmd.scene) ?: return@withLock notFound(cmd.scene)
                // The item is matched by source within the given scene only.
                val item = scene.items.firstOrNull { it.source.matches(cmd.source) }
                    ?: return@withLock CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to cmd.source.name))
                later(5) { publish(StatePatch.ItemVisible(scene.ref, item.itemId, cmd.visible)) }
            }

            // These cases return output's result directly and never reach the Ok at the end.
            Command.StartStream -> return@withLock output(state.stream, true, false)
            Command.StopStream -> return@withLock output(state.stream, false, false)
            Command.StartRecord -> return@withLock output(state.record, true, true)
            Command.StopRecord -> return@withLock output(state.record, false, true)

            is Command.SetEnginePassword -> return@withLock setPassword(cmd.password)

            Command.PauseRecord, Command.ResumeRecord -> {
                if (!c.recordPause) return@withLock CommandResult.Failed("UNSUPPORTED")
                // Pausing or resuming with no active recording is refused as BUSY.
                if (!state.record.active) return@withLock CommandResult.Failed("BUSY")
                val pause = cmd == Command.PauseRecord
                // A repeated pause or resume succeeds without changing the anchors or publishing.
                if (pause == state.record.paused) return@withLock CommandResult.Ok
                // The pause anchors and the paused flag move together, so a resume sent right
                // after a pause already sees it paused.
                if (pause) recordPausedAt = now() else recordPausedTotal += now() - recordPausedAt
                // The elapsed time is computed with the new paused flag, so the published value
                // matches what snapshot reports.
                publish(StatePatch.Record(state.record.copy(paused = pause, elapsedMs = recordElapsed(state.record.copy(paused = pause)))))
            }
        }
        // Reached by every command whose effects were scheduled with later.
        CommandResult.Ok
    }

    private fun notFound(ref: EngineRef) = CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to ref.name))

    private fun output(current: OutputState, start: Boolean, record: Boolean): CommandResult {
        // Starting or stopping again during a transition is refused, and no second set of delayed
        // patches is scheduled: STARTING and STOPPING are published at once.
        if (current.phase == OutputPhase.STARTING || current.phase == OutputPhase.STOPPING) {
            // BUSY is returned only while a start or stop is still in progress.
            return CommandResult.Failed("BUSY")
        }
        // Starting an output that is already active, or stopping one that is not, succeeds with no
        // change.
        if (start == current.active) return CommandResult.Ok // idempotent
        if (start) {
            // STARTING is published at once with default values for the other fields, so a second
            // start is refused until ON lands.
            publish(outputPatch(record, OutputState(OutputPhase.STARTING)))
            // Recording goes live quickly; streaming takes longer.
            later(if (record) 110 else 900) {
                if (record) {
                    // The anchors are set when the output goes ON, so the elapsed time counts from
                    // ON, not from the request.
                    recordStart = now(); recordPausedTotal = 0
                } else {
                    streamStart = now()
                }
                publish(outputPatch(record, OutputState(OutputPhase.ON)))
            }
        } else {
            // The elapsed time is frozen at the moment of the stop request and carried through
            // STOPPING.
            publish(outputPatch(record, current.copy(phase = OutputPhase.STOPPING, elapsedMs = if (record) recordElapsed(current) else now() - streamStart)))
            // Stopping shows STOPPING at once and then OFF at 1100 ms for recording or 700 ms for
            // streaming.
            later(if (record) 1100 else 700) {
                // OFF replaces the whole output state, so the elapsed time and the paused flag
                // return to their defaults.
                publish(outputPatch(record, OutputState(OutputPhase.OFF)))
            }
        }
        return CommandResult.Ok
    }

    private fun setPassword(pw: String): CommandResult {
        // When no password is required, any password is accepted without being compared.
        if (!needsPassword) return CommandResult.Ok
        return if (pw == password) {
            needsPassword = false
            // A closed engine stays OFFLINE until it opens again.
            _status.value = EngineStatus(if (offline) EngineState.OFFLINE else EngineState.READY)
            CommandResult.Ok
        } else {
            // A wrong password leaves the status at NEEDS_CREDENTIALS.
            CommandResult.Failed("WRONG_PASSWORD")
        }
    }

    private fun outputPatch(record: Boolean, o: OutputState) =
        if (record) StatePatch.Record(o) else StatePatch.Stream(o)

    /** The program scene hidden while Streamlabs protected mode is on. */
    private var hiddenProgram: EngineRef? = null

    /**
     * Only called under the lock, from simulate or a later block.
     */
    private fun setSlStudio(on: Boolean) {
        slStudio = on
        if (on) {
            // The current program is stored so that turning protected mode off can restore it.
            hiddenProgram = state.program
            publish(StatePatch.Program(null)) // protected mode: program becomes unknowable
        } else {
            // Restore the hidden program, or the first scene if none was remembered.
            val hidden = hiddenProgram ?: state.scenes.first().ref
            publish(StatePatch.Program(hidden))
        }
    }

    /** Runs [block] under the lock after [ms] of simulated round-trip time. */
    private fun later(ms: Long, block: suspend () -> Unit) {
        // The block waits for the lock after the delay, so it runs in turn with execute and
        // simulate and sees the state as it is when it runs.
        scope.launch {
            delay(ms)
            lock.withLock { block() }
        }
    }
}
