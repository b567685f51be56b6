/*
 * Suspends the caller until the given waiter deferred completes.
 */
package br.com.cyveza.noar.engine.obs

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWaiter(waiter: CompletableDeferred<Unit>) {
    waiter.await()
}
