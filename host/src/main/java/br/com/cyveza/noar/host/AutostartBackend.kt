package br.com.cyveza.noar.host

import java.io.IOException

/**
 * Registro de auto-start por SISTEMA OPERACIONAL — estratégia substituível. [enable] aponta pro
 * [exe]; [disable] remove.
 */
interface AutostartBackend {
    /**
     * The exe is passed in so a backend can report enabled only when the entry points at this
     * executable.
     */
    fun isEnabled(exe: String): Boolean
    fun enable(exe: String): Boolean

    /**
     * Only disable declares IOException, but Autostart wraps every backend call in runCatching
     * anyway.
     */
    @Throws(IOException::class)
    fun disable(): Boolean
}
