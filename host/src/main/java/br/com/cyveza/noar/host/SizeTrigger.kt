package br.com.cyveza.noar.host

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.TriggeringPolicyBase
import java.io.File

/** Dispara a rotação quando o log atinge [max] bytes. */
internal class SizeTrigger(private val max: Long) : TriggeringPolicyBase<ILoggingEvent>() {
    /**
     * Compares the active file's current size, so rotation fires on the first event at or past
     * max.
     */
    override fun isTriggeringEvent(activeFile: File, event: ILoggingEvent): Boolean = activeFile.length() >= max
}
