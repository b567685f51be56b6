package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineKind

/** Alvo resolvido pra UM socket específico. */
data class EngineSelection(
    val kind: EngineKind,
    /** Engine simulado (`fake-*`) em vez do real. */
    val fake: Boolean,
    /** Alvo pedido explicitamente pelo socket, NÃO vindo da preferência. */
    val forced: Boolean,
)
