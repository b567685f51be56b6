/*
 * Turns autostart on or off by writing or deleting one desktop entry in dir.
 */
package br.com.cyveza.noar.host

import java.nio.file.Files
import java.nio.file.Path

/** XDG autostart entry: <dir>/noar.desktop. */
internal class LinuxXdgBackend(private val dir: Path) : AutostartBackend {
    private val file = dir.resolve("noar.desktop")
    /**
     * Counts as enabled only if the entry's text contains exe, so an entry for another executable
     * reads as disabled.
     */
    override fun isEnabled(exe: String): Boolean = Files.exists(file) && Files.readString(file).contains(exe)
    override fun enable(exe: String): Boolean { Files.createDirectories(dir); Files.writeString(file, Autostart.xdgDesktop(exe)); return true }
    override fun disable(): Boolean { Files.deleteIfExists(file); return true }
}
