package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.PairingCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Código de pareamento mostrado ao usuário; vale até [expiresAt] (ms). */
data class PairCode(val value: String, val expiresAt: Long)

/**
 * Códigos curtos de pareamento: um de cada vez, válido por [validMs] e usado uma vez só.
 * [code] volta a null quando o código é usado ou expira.
 */
class Pairing(
    private val validMs: Long = 120_000,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Resultado de [redeem]. */
    enum class Redeem { OK, INVALID, EXPIRED }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _code = MutableStateFlow<PairCode?>(null)
    val code: StateFlow<PairCode?> = _code.asStateFlow()

    // O último código emitido, mantido depois de expirar para responder EXPIRED em vez de INVALID.
    private var last: PairCode? = null
    private var expiry: Job? = null

    /** Gera um código novo, que substitui o anterior. */
    @Synchronized
    fun newCode() {
        // expiresAt is absolute: with the default 120_000 ms, a code issued at t=1_000 expires at
        // 121_000.
        val c = PairCode(PairingCrypto.newPairCode(), now() + validMs)
        last = c
        _code.value = c
        expiry?.cancel()
        expiry = scope.launch {
            delay(validMs)
            // compareAndSet clears only this exact code, so a timer from an older code can never
            // clear a newer one.
            _code.compareAndSet(c, null)
        }
    }

    /** Usa [value]: OK consome o código; um código que não é o atual é INVALID, um vencido EXPIRED. */
    @Synchronized
    fun redeem(value: String): Redeem {
        val c = last
        return when {
            c == null || c.value != value -> Redeem.INVALID
            // The comparison is strict, so a code still works at exactly expiresAt. An expired
            // code stays in last and keeps answering EXPIRED until newCode replaces it.
            now() > c.expiresAt -> Redeem.EXPIRED
            else -> {
                last = null
                expiry?.cancel()
                _code.value = null
                Redeem.OK
            }
        }
    }
}
