/*
 * Records how a connection ended: close code, reason and optional failure cause.
 */
package br.com.cyveza.noar.engine.obs

internal class ObsClose(val code: Int, val reason: String, val failure: Throwable?)
