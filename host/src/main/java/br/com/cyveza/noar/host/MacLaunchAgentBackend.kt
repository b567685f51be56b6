/*
 * Turns autostart on or off by writing or deleting a launch agent plist in the given directory.
 */
package br.com.cyveza.noar.host

import java.nio.file.Files
import java.nio.file.Path

class MacLaunchAgentBackend(private val dir: Path) : AutostartBackend {
    private val file = dir.resolve("br.com.cyveza.noar.plist")
    /**
     * Counts as enabled when the plist exists and contains the exe string anywhere, so a substring
     * match also passes.
     */
    override fun isEnabled(exe: String) = Files.exists(file) && Files.readString(file).contains(exe)
    override fun enable(exe: String): Boolean {
        Files.createDirectories(dir); Files.writeString(file, Autostart.launchAgentPlist(exe)); return true
    }
    override fun disable(): Boolean { Files.deleteIfExists(file); return true }
}
