/*
 * Unit tests for the host's standalone pieces: argument parsing, engine choice and detection, the
 * single-instance lock, settings and config storage, logging, autostart backends, firewall
 * verdicts and the tray text. Each piece is built directly, with fakes passed in where it would
 * otherwise ask the system: a fixed detector, lambdas for the OS name, environment, files and
 * processes, and a scripted command runner for the registry. The lock, storage, log and autostart
 * tests all write under one temporary directory that is created with the test instance.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineKind.OBS
import br.com.cyveza.noar.protocol.EngineKind.STREAMLABS
import br.com.cyveza.noar.protocol.EngineRef
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import org.slf4j.LoggerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostPartsTest {
    /**
     * Temporary directory made when the instance is created; the lock, storage, log and autostart
     * tests all write under it.
     */
    private val dir = Files.createTempDirectory("noar-parts")

    /**
     * Fixed EngineDetector that reports the sets it is given, so EngineChooser.resolve can be
     * checked without probing the machine.
     */
    private class Detector(val installed: Set<EngineKind>, val running: Set<EngineKind>) : EngineDetector {
        override fun running() = running
        override fun installed() = installed
    }

    @Test
    fun `args keep options and refuse an unknown engine`() {
        // The data path holds an '=' of its own, so each option must be split at its first '='
        // only. The engine name comes back lowercased, and an unrecognised --name=value pair lands
        // in opts.
        val a = HostArgs.parse(arrayOf("--engine=Fake-OBS", "--data=/tmp/a=b", "--no-tray", "--obs-url=h:1"))
        assertEquals("fake-obs", a.engine)
        assertEquals(Path.of("/tmp/a=b"), a.dataDir)
        assertTrue(a.noTray)
        assertEquals("h:1", a.opts["obs-url"])
        // 'auto' means no forced engine, so engine is null; an engine name outside the known ones
        // makes parse throw instead.
        assertNull(HostArgs.parse(arrayOf("--engine=auto")).engine)
        assertFailsWith<IllegalArgumentException> { HostArgs.parse(arrayOf("--engine=vmix")) }
    }

    @Test
    fun `engine chooser picks, resolves and tells when a restart is needed`() {
        // The four cases pin the choice: a kind in the second set beats a different kind in the
        // first set, and when both kinds sit in the same set OBS is picked.
        assertEquals(STREAMLABS, EngineChooser.auto(setOf(OBS), setOf(STREAMLABS)))
        assertEquals(OBS, EngineChooser.auto(emptySet(), setOf(OBS, STREAMLABS)))
        assertEquals(STREAMLABS, EngineChooser.auto(setOf(STREAMLABS), emptySet()))
        assertEquals(OBS, EngineChooser.auto(setOf(OBS, STREAMLABS), emptySet()))

        val d = Detector(setOf(STREAMLABS), emptySet())
        // A fake-<kind> name forces that kind over the saved OBS preference and marks the
        // selection as fake. With no name and AUTO, the result comes from the detector, here the
        // one installed kind, STREAMLABS.
        assertEquals(EngineSelection(STREAMLABS, fake = true, forced = true), EngineChooser.resolve("fake-streamlabs", PreferredEngine.OBS, d))
        assertEquals(EngineSelection(STREAMLABS, fake = false, forced = false), EngineChooser.resolve(null, PreferredEngine.AUTO, d))

        // In the first case the lambda throws if called, so a first preference naming a kind other
        // than the running one answers true without detection. Two AUTO preferences answer false
        // even though detection would pick another kind. AUTO against OBS answers true when
        // detection differs from the running kind.
        assertTrue(EngineChooser.restartNeeded(PreferredEngine.OBS, PreferredEngine.AUTO, STREAMLABS) { error("not asked") })
        assertFalse(EngineChooser.restartNeeded(PreferredEngine.AUTO, PreferredEngine.AUTO, OBS) { STREAMLABS })
        assertTrue(EngineChooser.restartNeeded(PreferredEngine.AUTO, PreferredEngine.OBS, OBS) { STREAMLABS })
    }

    @Test
    fun `system detector reads the paths and processes of each os`() {
        // The OS name, environment lookup, file check and process list are all lambdas, so the
        // Windows rules run on any machine. Installation is found under the ProgramFiles
        // directory, and a running engine is found by process name; each kind lands only in the
        // set it matches.
        val win = SystemEngineDetector(
            os = "windows 11",
            env = { if (it == "ProgramFiles") "C:/PF" else null },
            exists = { it == Path.of("C:/PF/obs-studio/bin/64bit/obs64.exe") },
            processNames = { sequenceOf("explorer.exe", "Streamlabs Desktop.exe") },
        )
        assertEquals(setOf(OBS), win.installed())
        assertEquals(setOf(STREAMLABS), win.running())
        // No env lambda is passed for Linux, yet both sets still come out as OBS, from the binary
        // path and the bare process name.
        val linux = SystemEngineDetector(os = "linux", exists = { it == Path.of("/usr/bin/obs") }, processNames = { sequenceOf("obs") })
        assertEquals(setOf(OBS), linux.installed())
        assertEquals(setOf(OBS), linux.running())
    }

    @Test
    fun `single instance refuses a second lock and publishes its port`() {
        // While the first lock is held, a second tryAcquire on the same directory gets null. The
        // published port can be read only until close, after which the lock can be taken again.
        val first = SingleInstance.tryAcquire(dir)!!
        assertNull(SingleInstance.tryAcquire(dir))
        first.publishPort(4461)
        assertEquals(4461, SingleInstance.runningPort(dir))
        first.close()
        assertNull(SingleInstance.runningPort(dir))
        SingleInstance.tryAcquire(dir)!!.close()
    }

    @Test
    fun `storage keeps settings and one config per engine kind`() {
        // A second Storage over the same directory must see the same hostId, so the id is created
        // once and persisted by the first load.
        val storage = Storage(dir)
        val first = storage.loadSettings()
        assertEquals(first.hostId, Storage(dir).loadSettings().hostId)
        val config = EngineConfig(quick = listOf(EngineRef("m", "Mic")), quickSetupDone = true)
        // Configs are keyed by both the engine kind and the simulated flag: the same kind with
        // simulated=false has nothing saved, and neither does another kind.
        storage.saveConfig(OBS, simulated = true, config)
        assertEquals(config, storage.loadConfig(OBS, simulated = true))
        assertNull(storage.loadConfig(OBS, simulated = false))
        assertNull(storage.loadConfig(STREAMLABS, simulated = true))
    }

    @Test
    fun `log setup writes noar log`() {
        // install returns the file it logs to, and the line logged through SLF4J must already be
        // in that file when it is read right after.
        val file = LogSetup.install(dir.resolve("logs"))!!
        LoggerFactory.getLogger("test").info("hello log")
        assertTrue(Files.readString(file).contains("hello log"))
    }

    @Test
    fun `autostart applies each backend`() {
        // The path contains a space, so each backend must keep the whole executable path intact in
        // what it writes.
        val exe = "/opt/No Ar/bin/NoAr"
        // Both backends write under the directories given here, so the same off, on, off round
        // trip runs against each without touching the real user setup.
        for (backend in listOf(LinuxXdgBackend(dir.resolve("xdg")), MacLaunchAgentBackend(dir.resolve("mac")))) {
            val a = Autostart(exe, backend)
            assertFalse(a.isEnabled())
            assertTrue(a.set(true))
            assertTrue(a.isEnabled())
            assertTrue(a.set(false))
            assertFalse(a.isEnabled())
        }

        // value plays the stored Run entry, and the lambda plays the registry command. cmd[1] is
        // the verb, and the pair returned is the exit code and the output. add stores the /d
        // argument with its escaped quotes undone, delete of a missing entry exits 1 with a
        // not-found message, and any other verb prints the entry.
        var value: String? = null
        val win = Autostart("C:\\NoAr\\NoAr.exe", WindowsRunBackend { cmd ->
            when (cmd[1]) {
                "add" -> { value = cmd[cmd.indexOf("/d") + 1].replace("\\\"", "\""); 0 to "" }
                "delete" -> if (value == null) 1 to "ERROR: Unable to find the specified registry key" else { value = null; 0 to "" }
                else -> if (value == null) 1 to "" else 0 to "    NoAr    REG_SZ    $value"
            }
        })
        assertTrue(win.set(true))
        assertTrue(win.isEnabled())
        assertTrue(win.set(false))
        assertFalse(win.isEnabled())
        // Disabling again still reports success, even though the scripted delete now exits 1 with
        // the not-found message.
        assertTrue(win.set(false))
        // With a null executable path there is nothing to register, so enabling fails.
        assertFalse(Autostart(null, LinuxXdgBackend(dir)).set(true))
    }

    @Test
    fun `firewall rules decide from the query output`() {
        val profiles = "P,Domain,True,Block\nP,Private,True,Block\nP,Public,True,Block\n"
        // Empty output gives UNKNOWN. With every profile blocking, Public needs an allow rule that
        // covers it: Any does, Private does not. A block rule next to an allow still gives
        // BLOCKED, and a Public profile marked False passes with no rules at all.
        assertEquals(FirewallState.UNKNOWN, FirewallRules.evaluate(""))
        assertEquals(FirewallState.BLOCKED, FirewallRules.evaluate(profiles + "N,Public\n"))
        assertEquals(FirewallState.OK, FirewallRules.evaluate(profiles + "N,Public\nR,True,Inbound,Allow,Any\n"))
        assertEquals(FirewallState.BLOCKED, FirewallRules.evaluate(profiles + "N,Public\nR,True,Inbound,Allow,Private\n"))
        assertEquals(FirewallState.BLOCKED, FirewallRules.evaluate(profiles + "R,True,Inbound,Allow,Any\nR,True,Inbound,Block,Any\n"))
        assertEquals(FirewallState.OK, FirewallRules.evaluate("P,Public,False,Block\nN,Public\n"))
    }

    @Test
    fun `tray model speaks the system language`() {
        // Counts pairTablet calls, to check that the second menu entry is wired to it.
        var paired = 0
        val pt = TrayModel(Locale.forLanguageTag("pt-BR"), object : TrayActions {
            override fun openSettings() {}
            override fun pairTablet() { paired++ }
            override fun exit() {}
        })
        assertEquals(listOf("Abrir ajustes", "Parear tablet", "Sair"), pt.menu().map { it.label })
        pt.menu()[1].action()
        assertEquals(1, paired)
        // The state name is turned into a localized word, and the tablet count is pluralized.
        assertEquals("NoAr · Pronto · 2 tablets", pt.tooltip("READY", 2))
        assertEquals("NoAr: código de pareamento" to "Digite 123456 no tablet. Vale por 2 minutos.", pt.pairNotification("123456"))
        val fr = TrayModel(Locale.FRENCH, object : TrayActions {
            override fun openSettings() {}
            override fun pairTablet() {}
            override fun exit() {}
        })
        // The expected French tooltip pairs a French name with the English state label, and uses
        // the singular for one tablet.
        assertEquals("À l'antenne · Program closed · 1 tablet", fr.tooltip("OFFLINE", 1))
        // A 300-character state is cut so that the whole tooltip is 127 characters long.
        assertEquals(127, fr.tooltip("X".repeat(300), 0).length)
    }
}
