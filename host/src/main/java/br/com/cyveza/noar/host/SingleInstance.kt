/*
 * Keeps one host per directory by holding an exclusive lock on noar.lock, and tryAcquire returns
 * null if that lock is already held. The holder writes its port to noar.port for runningPort to
 * read, and close releases the lock and deletes that port file.
 */
package br.com.cyveza.noar.host

import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path

class SingleInstance private constructor(
    private val file: RandomAccessFile, private val lock: FileLock, private val portFile: Path
) : Closeable {
    /** Publica a porta em uso no arquivo de porta, ignorando falhas. */
    fun publishPort(port: Int) { runCatching { Files.writeString(portFile, port.toString()) } }
    /**
     * Each step is wrapped separately so that a failure in one still lets the others run.
     */
    override fun close() { runCatching { lock.release() }; runCatching { file.close() }; runCatching { Files.deleteIfExists(portFile) } }
    companion object {
        fun tryAcquire(dir: Path): SingleInstance? {
            Files.createDirectories(dir)
            val raf = RandomAccessFile(dir.resolve("noar.lock").toFile(), "rw")
            // OverlappingFileLockException means this JVM already holds the lock; it and I/O
            // errors both count as not acquired.
            val lock = try { raf.channel.tryLock() } catch (e: OverlappingFileLockException) { null } catch (e: IOException) { null }
            if (lock == null) { runCatching { raf.close() }; return null }
            return SingleInstance(raf, lock, dir.resolve("noar.port"))
        }
        /** Porta publicada pelo host em execução, ou null se ausente ou ilegível. */
        fun runningPort(dir: Path): Int? = runCatching { Files.readString(dir.resolve("noar.port")).trim().toInt() }.getOrNull()
    }
}
