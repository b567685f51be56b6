/*
 * Holds connection host, port and optional token, defaulting to a local address.
 */
package br.com.cyveza.noar.engine.streamlabs

data class StreamlabsSettings(
    val host: String = "127.0.0.1",
    val port: Int = 28194,
    val token: String? = null,
) {
    /**
     * Masks a non-null token as asterisks instead of the generated data-class output.
     */
    override fun toString(): String =
        "StreamlabsSettings(host=$host, port=$port, " +
            "token=${if (token != null) "***" else "null"})"
}
