package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.fake.FakeEngine
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond

/**
 * Dispara uma simulação no motor fake. Responde 400 se não houver motor
 * ou se a ação pedida não for válida.
 */
internal suspend fun ApplicationCall.hostServerSimulate(host: HostServer) {
	// An unknown action name makes valueOf throw, which becomes null and a 400, just like an
	// unreadable body.
	val action = runCatching { FakeEngine.Simulation.valueOf(receive<HostServer.SimReq>().action) }.getOrNull()
	// When host.engine is null, every simulation request gets 400, whatever the action.
	val fake = host.engine
	// The body is read before the engine check, so it is consumed even when the engine is absent.
	if (fake == null || action == null) {
		respond(HttpStatusCode.BadRequest)
		return
	}
	// Only a valid Simulation constant reaches here, and valueOf matched its name
	// case-sensitively.
	fake.simulate(action)
	respond(HttpStatusCode.NoContent)
}
