package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.Message

/** Uma sessão de tablet conhecida pelo host. */
interface TabletSession {
    /**
     * This is the identity the host uses to tell tablet sessions apart.
     */
    val deviceId: String
    val deviceName: String
    /** Envia uma mensagem de controle ao tablet. */
    fun send(msg: Message)

    /** Envia bytes binários ao tablet. */
    fun sendBinary(bytes: ByteArray)

    /** Envia telemetria de meters ao tablet. */
    fun sendMeters(msg: Message.Meters)
}
