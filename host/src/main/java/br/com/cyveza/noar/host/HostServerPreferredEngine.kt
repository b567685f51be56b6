package br.com.cyveza.noar.host

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond

/** Troca o motor preferido nas configurações; responde 400 se o pedido for inválido. */
internal suspend fun ApplicationCall.hostServerPreferredEngine(host: HostServer) {
	// A malformed body, a failed deserialization or a null engine all collapse to null here, so
	// every bad request gets the same 400.
	val e = runCatching { receive<HostServer.EngineReq>().engine }.getOrNull()
	if (e == null) {
		respond(HttpStatusCode.BadRequest)
		return
	}
	// Only the stored settings change; the running engine stays as it is until the host reopens.
	host.updateSettings { it.copy(preferredEngine = e) }
	host.log.info("Motor preferido: $e (vale ao reabrir o host)")
	// The value is saved even when it equals the current preference, and nothing checks it against
	// the detected engines.
	respond(HttpStatusCode.NoContent)
}
