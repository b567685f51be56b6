/*
 * Builds and starts a logback encoder, a fixed-window rolling policy and a size trigger, then
 * attaches the resulting appender to the root logger.
 */
package br.com.cyveza.noar.host

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

/**
 * Programmatically adds a RollingFileAppender to logback's root logger, keeping the
 * appenders already configured. Logs go to <dir>/noar.log; returns null on failure.
 */
object LogSetup {
    /**
     * runCatching turns any exception into null, such as a failed cast when SLF4J is not bound to
     * logback.
     */
    fun install(dir: Path, maxBytes: Long = 1_000_000L, keep: Int = 3): Path? = runCatching {
        Files.createDirectories(dir)
        val ctx = LoggerFactory.getILoggerFactory() as LoggerContext

        val encoder = PatternLayoutEncoder().apply {
            context = ctx
            pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger{20} - %msg%n"
            charset = Charsets.UTF_8
            start()
        }

        val appender = RollingFileAppender<ILoggingEvent>().apply appender@{
            context = ctx
            name = "NOAR_FILE"
            file = dir.resolve("noar.log").toString()
            this.encoder = encoder
            rollingPolicy = FixedWindowRollingPolicy().apply {
                context = ctx
                // The policy renames the parent appender's active file on rollover, so it must be
                // linked before start().
                setParent(this@appender)
                // Backslashes become slashes so Windows paths aren't read as pattern escapes; with
                // keep=3, archives run from noar.1.log to noar.3.log.
                fileNamePattern = dir.resolve("noar.%i.log").toString().replace('\\', '/')
                minIndex = 1
                maxIndex = keep
                start()
            }
            triggeringPolicy = SizeTrigger(maxBytes).apply { context = ctx; start() }
            // The appender is started last, after its encoder and policies are already running.
            start()
        }

        (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as Logger).addAppender(appender)
        dir.resolve("noar.log")
    }.getOrNull()
}
